// Stand-in for com.bogdwellers.pinchtozoom.ImageViewerCorrector (no registry serves that
// library), written from the app's callers: only setMaxScale, plus what ImageMatrixTouchHandler
// needs to keep the zoom between the base scale and maxScale times it.
package com.bogdwellers.pinchtozoom;

public class ImageViewerCorrector {

    private float maxScale = Float.MAX_VALUE;
    private float baseScale = 1f;

    public void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }

    void setBaseScale(float baseScale) {
        this.baseScale = baseScale;
    }

    /**
     * Returns the factor to apply instead of factor so that scale stays between the base scale
     * and maxScale times it.
     */
    float correctFactor(float scale, float factor) {
        float target = Math.max(baseScale, Math.min(scale * factor, baseScale * maxScale));
        return target / scale;
    }
}
