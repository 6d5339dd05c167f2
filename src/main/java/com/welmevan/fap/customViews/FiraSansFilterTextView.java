/*
 * Text view that picks its font from the XML android:textStyle attribute. Bold maps to the medium
 * font, and any other value maps to the regular font. All constructors call applyCustomFont after
 * super. The code-only constructor passes null attributes, which falls back to the regular font.
 */
package com.welmevan.fap.customViews;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.welmevan.fap.utils.Typefaces;

public class FiraSansFilterTextView extends AppCompatTextView {

    public FiraSansFilterTextView(Context context) {
        super(context);
        applyCustomFont(context, null);
    }

    public FiraSansFilterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(context, attrs);
    }

    public FiraSansFilterTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyCustomFont(context, attrs);
    }

    private void applyCustomFont(Context context, AttributeSet attrs){
        // The raw integer is compared as is. A bold|italic value (3) does not equal BOLD (1), so
        // it gets the regular font.
        int textStyle = attrs != null ? attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "textStyle", Typeface.NORMAL) : Typeface.NORMAL;
        if (textStyle == Typeface.BOLD) {
            this.setTypeface(Typefaces.get(getContext(), "firasans_medium.ttf"));
        } else {
            this.setTypeface(Typefaces.get(getContext(), "firasans_regular.ttf"));
        }

    }
}
