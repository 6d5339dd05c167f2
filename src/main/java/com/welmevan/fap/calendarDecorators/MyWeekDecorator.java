/*
 * Formats the calendar's weekday header labels. It looks up the default locale's short weekday
 * name, cuts it to at most three characters, and spans it with the medium font loaded once in the
 * constructor.
 */
package com.welmevan.fap.calendarDecorators;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;

import com.welmevan.fap.utils.Typefaces;
import com.prolificinteractive.materialcalendarview.format.WeekDayFormatter;

import java.text.DateFormatSymbols;

public class MyWeekDecorator implements WeekDayFormatter {

    private Typeface firaSansMedium;

    public MyWeekDecorator(Context context) {
        this.firaSansMedium = Typefaces.get(context, "firasans_medium.ttf");
    }

    @Override
    public CharSequence format(int dayOfWeek) {
        // The short-weekday array is indexed by the Calendar day constants, so 1 gives Sunday.
        // Index 0 holds an empty string.
        String weekDay = DateFormatSymbols.getInstance().getShortWeekdays()[dayOfWeek];

        // Names of three characters or fewer are kept whole. A five-character name keeps its first
        // three characters.
        SpannableString weekDayS = new SpannableString(weekDay.substring(0, (weekDay.length() <= 3)?weekDay.length():3));
        weekDayS.setSpan(new CustomTypefaceSpan("my_font", this.firaSansMedium), 0, weekDayS.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return weekDayS;
    }

}
