/*
 * Serializable chat message holding its timestamp, text, sender uid and two flags, all fixed at
 * construction since no setters exist.
 */
package com.welmevan.fap.model;

import java.io.Serializable;
import java.util.GregorianCalendar;

public class Message implements Serializable {
    private GregorianCalendar date;
    private String message;
    private String uidSender;
    /**
     * mine and read are independent booleans supplied by the caller. Nothing here derives mine
     * from uidSender or updates read later.
     */
    private boolean mine;
    private boolean read;

    public Message(GregorianCalendar date, String message, String uidSender, boolean mine, boolean read) {
        this.date = date;
        this.message = message;
        this.uidSender = uidSender;
        this.mine = mine;
        this.read = read;
    }

    public GregorianCalendar getDate() {
        return date;
    }

    public String getMessage() {
        return message;
    }

    public String getUidSender() {
        return uidSender;
    }

    public boolean isMine() {
        return mine;
    }

    public boolean isRead() {
        return read;
    }
}
