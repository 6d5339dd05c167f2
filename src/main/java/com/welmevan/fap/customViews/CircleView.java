package com.welmevan.fap.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws one filled circle. By default it is centred and fits the view; setFixedRadius sets its
 * radius and setDeviationColor moves its centre away from the view's centre.
 */
public class CircleView extends View {

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * -1 means no fixed radius: the circle fits the view. A fixed radius larger than the view is
     * clipped.
     */
    private int fixedRadius = -1;
    private int deviationX = 0, deviationY = 0;

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCircleColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setFixedRadius(int radius) {
        fixedRadius = radius;
        invalidate();
    }

    /**
     * Moves the centre by x to the right and y down.
     */
    public void setDeviationColor(int x, int y) {
        deviationX = x;
        deviationY = y;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A 100 x 60 view with no fixed radius gives radius 30.
        int radius = fixedRadius != -1 ? fixedRadius : Math.min(getWidth(), getHeight()) / 2;
        // For example, width 100 and deviationX 10 put the centre at x = 60.
        canvas.drawCircle(getWidth() / 2f + deviationX, getHeight() / 2f + deviationY, radius, paint);
    }
}
