/*
 * Groups matches under one date. addMatch appends them in call order without checking a match's
 * own date against that date.
 */
package com.welmevan.fap.model;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public class MatchList {
    private GregorianCalendar date;
    private ArrayList<Match> matches;

    public MatchList(GregorianCalendar date) {
        this.date = date;
        matches = new ArrayList<>();
    }

    public void addMatch(Match match){
        matches.add(match);
    }

    public GregorianCalendar getDate() {
        return date;
    }

    /**
     * Returns the live list, so callers can add or remove matches directly without going through
     * addMatch.
     */
    public ArrayList<Match> getMatches() {
        return matches;
    }
}
