/*
 * Linear layout that is measured with its height constraint on both axes, so its width follows its
 * height.
 */
package com.welmevan.fap.customViews;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

public class SquareLinearLayout extends LinearLayout {
    public SquareLinearLayout(Context context) {
        super(context);
    }

    public SquareLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The four-argument LinearLayout constructor exists only from API 21, so this overload carries
     * that requirement.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public SquareLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * With an exact 200-pixel height spec, the width is also measured as exactly 200, whatever
     * width the parent offers. With a non-exact height spec, the result is square only if the
     * children measure the same on both axes.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height spec is used for both dimensions to keep the layout square
        super.onMeasure(heightMeasureSpec, heightMeasureSpec);
    }
}
