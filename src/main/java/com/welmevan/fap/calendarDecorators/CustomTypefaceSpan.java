package com.welmevan.fap.calendarDecorators;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * Applies a Typeface loaded from the assets; a null typeface leaves the paint's own font.
 */
public class CustomTypefaceSpan extends TypefaceSpan {

    private final Typeface newType;

    /**
     * family goes only to TypefaceSpan. Both overrides below use newType, so measuring and drawing
     * use the same font.
     */
    public CustomTypefaceSpan(String family, Typeface type) {
        super(family);
        newType = type;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        if (newType != null)
            ds.setTypeface(newType);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        if (newType != null)
            paint.setTypeface(newType);
    }
}
