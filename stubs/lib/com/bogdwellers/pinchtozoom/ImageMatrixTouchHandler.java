// Stand-in for com.bogdwellers.pinchtozoom.ImageMatrixTouchHandler (no registry serves that
// library), written from the app's callers: two pointers pinch-zoom the ImageView's image matrix
// about their focal point, one pointer drags it.
package com.bogdwellers.pinchtozoom;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class ImageMatrixTouchHandler implements View.OnTouchListener {

    private final ImageViewerCorrector corrector = new ImageViewerCorrector();
    private final Matrix matrix = new Matrix();
    private final float[] values = new float[9];
    private boolean baseScaleSet = false;
    private float lastX, lastY, lastSpan;

    public ImageMatrixTouchHandler(Context context) {
    }

    public ImageViewerCorrector getImageMatrixCorrector() {
        return corrector;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        ImageView imageView = (ImageView) v;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The image keeps the place its scale type gave it; from here the matrix drives it.
                matrix.set(imageView.getImageMatrix());
                imageView.setScaleType(ImageView.ScaleType.MATRIX);
                imageView.setImageMatrix(matrix);
                if (!baseScaleSet) {
                    corrector.setBaseScale(scale());
                    baseScaleSet = true;
                }
                remember(event, -1);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                remember(event, -1);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                remember(event, event.getActionIndex());
                break;
            case MotionEvent.ACTION_MOVE:
                PointF focus = focus(event, -1);
                float x = focus.x, y = focus.y;
                if (event.getPointerCount() > 1) {
                    float span = span(event, -1);
                    if (lastSpan > 0) {
                        float factor = corrector.correctFactor(scale(), span / lastSpan);
                        matrix.postScale(factor, factor, x, y);
                    }
                    lastSpan = span;
                }
                matrix.postTranslate(x - lastX, y - lastY);
                imageView.setImageMatrix(matrix);
                lastX = x;
                lastY = y;
                break;
        }
        return true;
    }

    private float scale() {
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    // Reference point and span of the pointers that stay down (skip is the one going up)
    private void remember(MotionEvent event, int skip) {
        PointF focus = focus(event, skip);
        lastX = focus.x;
        lastY = focus.y;
        lastSpan = span(event, skip);
    }

    // Mean position of the pointers that stay down
    private PointF focus(MotionEvent event, int skip) {
        PointF sum = new PointF();
        int count = 0;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i != skip) {
                sum.offset(event.getX(i), event.getY(i));
                count++;
            }
        }
        sum.set(sum.x / count, sum.y / count);
        return sum;
    }

    // Distance between the first two pointers that stay down, 0 with fewer than two
    private float span(MotionEvent event, int skip) {
        int first = -1;
        for (int i = 0; i < event.getPointerCount(); i++) {
            if (i == skip)
                continue;
            if (first == -1) {
                first = i;
            } else {
                return (float) Math.hypot(event.getX(i) - event.getX(first), event.getY(i) - event.getY(first));
            }
        }
        return 0;
    }
}
