/*
 * Serializable record of one sports fixture between a home side and an outsider side. For each
 * side it holds a name, image URL, colour string and points. It also holds sport, competition and
 * journey labels alongside their numeric ids. All values are fixed by the constructor, since there
 * are no setters. Serialization works because every field is a String, a primitive or a
 * GregorianCalendar, so any new field must also be Serializable or be marked transient.
 */
package com.welmevan.fap.model;

import java.io.Serializable;
import java.util.GregorianCalendar;

public class Match implements Serializable {

    private String sport;
    /**
     * This numeric id is stored separately from the sport label, and nothing here checks that the
     * two agree. The same holds for competition/competitionTid and journey/journeyTid.
     */
    private int sportTid;
    private boolean finished;

    private String teamOutsiderName;
    private String teamOutsiderImageUrl;

    private String teamHomeName;
    private String teamHomeImageUrl;

    private String location;

    private String competition;
    private int competitionTid;

    private GregorianCalendar matchDate;
    private String journey;
    private int journeyTid;

    /**
     * Points are plain ints with no unset marker, so the scores alone cannot tell an unplayed
     * match from a 0-0 result.
     */
    private int teamOutsiderPoints;
    private int teamHomePoints;

    private GregorianCalendar updatedDate;

    /**
     * Colour values are kept as raw strings, and this class does no parsing or format check on
     * them.
     */
    private String teamOutsiderColorHex;
    private String teamHomeColorHex;

    public Match(String sport, int sportTid, boolean finished, String teamOutsiderName, String teamOutsiderImageUrl, String teamHomeName, String teamHomeImageUrl, String location, String competition, int competitionTid, GregorianCalendar matchDate, String journey, int journeyTid, int teamOutsiderPoints, int teamHomePoints, GregorianCalendar updatedDate, String teamOutsiderColorHex, String teamHomeColorHex) {
        this.sport = sport;
        this.sportTid = sportTid;
        this.finished = finished;
        this.teamOutsiderName = teamOutsiderName;
        this.teamOutsiderImageUrl = teamOutsiderImageUrl;
        this.teamHomeName = teamHomeName;
        this.teamHomeImageUrl = teamHomeImageUrl;
        this.location = location;
        this.competition = competition;
        this.competitionTid = competitionTid;
        this.matchDate = matchDate;
        this.journey = journey;
        this.journeyTid = journeyTid;
        this.teamOutsiderPoints = teamOutsiderPoints;
        this.teamHomePoints = teamHomePoints;
        this.updatedDate = updatedDate;
        this.teamOutsiderColorHex = teamOutsiderColorHex;
        this.teamHomeColorHex = teamHomeColorHex;
    }

    public String getSport() {
        return sport;
    }

    public int getSportTid() {
        return sportTid;
    }

    public boolean getFinished() {
        return finished;
    }

    public String getTeamOutsiderName() {
        return teamOutsiderName;
    }

    public String getTeamOutsiderImageUrl() {
        return teamOutsiderImageUrl;
    }

    public String getTeamHomeName() {
        return teamHomeName;
    }

    public String getTeamHomeImageUrl() {
        return teamHomeImageUrl;
    }

    public String getLocation() {
        return location;
    }

    public String getCompetition() {
        return competition;
    }

    public int getCompetitionTid() {
        return competitionTid;
    }

    /**
     * Returns the stored calendar itself, not a copy, so changes the caller makes to it alter this
     * match's date.
     */
    public GregorianCalendar getMatchDate() {
        return matchDate;
    }

    public String getJourney() {
        return journey;
    }

    public int getJourneyTid() {
        return journeyTid;
    }

    public int getTeamOutsiderPoints() {
        return teamOutsiderPoints;
    }

    public int getTeamHomePoints() {
        return teamHomePoints;
    }

    public GregorianCalendar getUpdatedDate() {
        return updatedDate;
    }

    public String getTeamOutsiderColorHex() {
        return teamOutsiderColorHex;
    }

    public String getTeamHomeColorHex() {
        return teamHomeColorHex;
    }
}
