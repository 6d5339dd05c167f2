/*
 * Text view in the medium font that is always measured as a square. The font is applied after
 * super in every constructor.
 */
package com.welmevan.fap.customViews;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.welmevan.fap.utils.Typefaces;

public class FiraSansMediumSquareTextView extends AppCompatTextView {

    public FiraSansMediumSquareTextView(Context context) {
        super(context);
        applyCustomFont();
    }

    public FiraSansMediumSquareTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont();
    }

    public FiraSansMediumSquareTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyCustomFont();
    }

    private void applyCustomFont(){
        this.setTypeface(Typefaces.get(getContext(), "firasans_medium.ttf"));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The normal measure runs first, so the text's natural width and height are known before
        // squaring.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();
        // The larger side wins, so the view only grows. For example, 120 by 48 becomes 120 by 120.
        // The result ignores the specs and can exceed what the parent allowed.
        int maxSizeDimen = Math.max(width, height);
        setMeasuredDimension(maxSizeDimen, maxSizeDimen);
    }
}
