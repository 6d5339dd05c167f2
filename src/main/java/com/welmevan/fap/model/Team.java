/*
 * Holds one standings row exactly as constructed; nothing is checked or derived, so points need
 * not match wins and draws, nor games the sum of wins, draws and losses.
 */
package com.welmevan.fap.model;

/**
 * One row of a competition's standings table.
 */
public class Team {
    private String colorHex;
    private String name;
    private int games;
    private int wins;
    private int draws;
    private int losses;
    private int scoredGoals;
    private int sufferedGoals;
    private int points;
    private int position;

    /**
     * Eight of the ten arguments are ints in a fixed order, so swapping two of them still compiles
     * and silently puts wrong values in the table.
     */
    public Team(String colorHex, String name, int games, int wins, int draws, int losses, int scoredGoals, int sufferedGoals, int points, int position) {
        this.colorHex = colorHex;
        this.name = name;
        this.games = games;
        this.wins = wins;
        this.draws = draws;
        this.losses = losses;
        this.scoredGoals = scoredGoals;
        this.sufferedGoals = sufferedGoals;
        this.points = points;
        this.position = position;
    }

    public String getColorHex() {
        return colorHex;
    }

    public String getName() {
        return name;
    }

    public int getGames() {
        return games;
    }

    public int getWins() {
        return wins;
    }

    public int getDraws() {
        return draws;
    }

    public int getLosses() {
        return losses;
    }

    public int getScoredGoals() {
        return scoredGoals;
    }

    public int getSufferedGoals() {
        return sufferedGoals;
    }

    public int getPoints() {
        return points;
    }

    public int getPosition() {
        return position;
    }
}
