/*
 * Editable text field that sets the regular font. Each of the three constructors calls
 * applyCustomFont after super, so fields built in code and fields inflated from XML get the same
 * face.
 */
package com.welmevan.fap.customViews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.welmevan.fap.utils.Typefaces;

public class FiraSansRegularEditText extends AppCompatEditText {


    public FiraSansRegularEditText(Context context) {
        super(context);
        applyCustomFont();
    }

    public FiraSansRegularEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont();
    }

    public FiraSansRegularEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyCustomFont();
    }

    private void applyCustomFont(){
        // Because this runs after super, it replaces any typeface set through XML attributes.
        this.setTypeface(Typefaces.get(getContext(), "firasans_regular.ttf"));
    }
}
