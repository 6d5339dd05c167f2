/*
 * Plain holder that pairs a calendar day with a boolean flag and a color string; it has no
 * setters, so each value stays as passed to the constructor.
 */
package com.welmevan.fap.calendarDecorators;

import com.prolificinteractive.materialcalendarview.CalendarDay;

public class MyAuxEvent {
    private CalendarDay day;
    private boolean isBackGround;
    private String color;

    public MyAuxEvent(CalendarDay day, boolean isBackGround, String color) {
        this.day = day;
        this.isBackGround = isBackGround;
        this.color = color;
    }

    public CalendarDay getDay() {
        return day;
    }

    public boolean isBackGround() {
        return isBackGround;
    }

    public String getColor() {
        return color;
    }
}
