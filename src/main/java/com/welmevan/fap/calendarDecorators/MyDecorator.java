/*
 * Marks a chosen set of calendar days with a tinted layered drawable and white text. Callers fill
 * the set through addDate, and shouldDecorate matches days by membership in that set. decorate
 * loads a layer-list resource and can inset one of its layers. It tints any square or circle layer
 * with the stored color, then installs the result as either the background or the selection
 * drawable.
 */
package com.welmevan.fap.calendarDecorators;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.style.ForegroundColorSpan;

import androidx.core.content.ContextCompat;

import com.welmevan.fap.R;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

import java.util.HashSet;

public class MyDecorator implements DayViewDecorator{

    /**
     * Membership relies on CalendarDay equality, so adding the same day twice has no effect.
     */
    private HashSet<CalendarDay> dates;
    private Context context;
    private int resourceID;
    /**
     * A value of -1 turns off the layer inset; any other value is used as a layer index into the
     * drawable.
     */
    private int squareIndex;
    private int leftSquare;
    private int rightSquare;
    private int color;
    private boolean backGround;
    private int top;
    private int bottom;

    public MyDecorator(Context context, int resourceID, int squareIndex, int leftSquare, int rightSquare, int color, boolean backGround, int top, int bottom) {
        this.context = context;
        this.resourceID = resourceID;
        this.squareIndex = squareIndex;
        this.leftSquare = leftSquare;
        this.rightSquare = rightSquare;
        this.color = color;
        dates = new HashSet<>();
        this.backGround = backGround;
        this.top = top;
        this.bottom = bottom;
    }

    public void addDate(CalendarDay date) {
        dates.add(date);
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        return dates.contains(day);
    }

    @Override
    public void decorate(DayViewFacade view) {

        // mutate gives this drawable its own state, so the inset and tint below do not change
        // other drawables loaded from the same resource. The resource must be a layer-list, or the
        // cast fails.
        LayerDrawable drawable = (LayerDrawable)ContextCompat.getDrawable(context, resourceID).mutate();

        if (squareIndex != -1) {
            // The inset order is left = leftSquare, then top, then right = rightSquare, then
            // bottom, with all values in pixels.
            drawable.setLayerInset(this.squareIndex, leftSquare, top, rightSquare, bottom);
        }

        Drawable innerSquare = drawable.findDrawableByLayerId(R.id.shape_square);
        // A layer is tinted only if the resource has that id. A layer-list with neither id keeps
        // its own colors.
        if (innerSquare != null) ((GradientDrawable)innerSquare).setColor(color);
        Drawable innerCircle = drawable.findDrawableByLayerId(R.id.shape_circle);
        if (innerCircle != null) ((GradientDrawable)innerCircle).setColor(color);

        if (backGround) {
            view.setBackgroundDrawable(drawable);
        } else {
            view.setSelectionDrawable(drawable);
        }

        view.addSpan(new ForegroundColorSpan(Color.WHITE));
    }

}
