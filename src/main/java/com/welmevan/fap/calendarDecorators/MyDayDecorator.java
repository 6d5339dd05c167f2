/*
 * Applies one typeface span to every day cell of the calendar. The regular font is loaded once in
 * the constructor and the same Typeface object is reused for the span.
 */
package com.welmevan.fap.calendarDecorators;

import android.content.Context;
import android.graphics.Typeface;

import com.welmevan.fap.utils.Typefaces;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;

public class MyDayDecorator implements DayViewDecorator {

    private Typeface firaSansRegular;

    public MyDayDecorator(Context context) {
        this.firaSansRegular = Typefaces.get(context, "firasans_regular.ttf");
    }

    @Override
    public boolean shouldDecorate(CalendarDay day) {
        // Returning true unconditionally means the span from decorate applies to all days, not
        // just a chosen subset.
        return true;
    }

    @Override
    public void decorate(DayViewFacade view) {
        view.addSpan(new CustomTypefaceSpan("firaSansRegular", this.firaSansRegular));
    }
}
