package com.welmevan.fap.customViews;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The same circle as CircleView, used by ChangePasswordActivity: centred, as large as the view
 * allows.
 */
public class CircleView2 extends CircleView {

    /**
     * Adds nothing, so it draws exactly like CircleView.
     */
    public CircleView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
