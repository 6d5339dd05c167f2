/*
 * Text view that sets the semibold font. Each of the three constructors calls applyCustomFont
 * after super, so views built in code and views inflated from XML get the same face.
 */
package com.welmevan.fap.customViews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.welmevan.fap.utils.Typefaces;

public class FiraSansSemiBoldTextView extends AppCompatTextView {

    public FiraSansSemiBoldTextView(Context context) {
        super(context);
        applyCustomFont();
    }

    public FiraSansSemiBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont();
    }

    public FiraSansSemiBoldTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyCustomFont();
    }

    private void applyCustomFont(){
        // Because this runs after super, it replaces any typeface set through XML attributes.
        this.setTypeface(Typefaces.get(getContext(), "firasans_semibold.ttf"));
    }
}
