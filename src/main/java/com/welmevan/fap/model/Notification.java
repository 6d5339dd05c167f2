/*
 * Serializable notification that carries an optional payload as an untyped node. getNews and
 * getEvent return that node only when the type string names the matching kind and the node has
 * that class. getImageUrl builds on them, falling back from the notification's own URL to the
 * payload's.
 */
package com.welmevan.fap.model;

import java.io.Serializable;
import java.util.GregorianCalendar;

public class Notification implements Serializable {
    private String nid;
    private String title;
    private String description;
    private GregorianCalendar date;
    private String imageUrl;

    private String type;
    private Object node;

    public static final String TYPE_MANUAL = "";
    public static final String TYPE_NEWS = "news";
    public static final String TYPE_EVENT = "event_calendar";

    public Notification(String nid, String title, String description, GregorianCalendar date, String imageUrl, String type, Object node) {
        this.nid = nid;
        this.title = title;
        this.description = description;
        this.date = date;
        this.imageUrl = imageUrl;
        this.type = type;
        this.node = node;
    }

    public String getNid() {
        return nid;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public GregorianCalendar getDate() {
        return date;
    }

    public String getImageUrl() {

        // The fallback order is the notification's own non-empty URL, then the event's, then the
        // news item's. For example, type TYPE_NEWS with no own URL and a News node returns that
        // news URL. The result is null when nothing matches.
        if (this.imageUrl != null && !this.imageUrl.isEmpty()) {
            return this.imageUrl;
        } else if (getEvent() != null) {
            return getEvent().getImageUrl();
        } else if (getNews() != null) {
            return getNews().getImageUrl();
        }

        return null;
    }

    public String getType() {
        return type;
    }

    public News getNews() {
        // type must be non-null, since equals is called on it. The instanceof test already rejects
        // a null node, so the separate null check adds nothing.
        if (type.equals(TYPE_NEWS) && (node != null) && (node instanceof News)) {
            return (News) node;
        } else {
            return null;
        }
    }

    public Event getEvent() {
        if (type.equals(TYPE_EVENT) && (node != null) && (node instanceof Event)) {
            return (Event) node;
        } else {
            return null;
        }
    }
}
