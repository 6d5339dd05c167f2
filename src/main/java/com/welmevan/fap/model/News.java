/*
 * Serializable news item with an id, title, description, image URL, three category strings (id,
 * name, colour) and a date. All values are set once by the constructor and exposed only through
 * getters. The category fields are the same three String fields that Event keeps.
 */
package com.welmevan.fap.model;

import java.io.Serializable;
import java.util.GregorianCalendar;

public class News implements Serializable {
    private String nid;

    private String title;
    private String description;
    private String imageUrl;

    /**
     * The category id is a String, like nid, whereas Match stores its ids as ints.
     */
    private String categoryTid;
    private String categoryName;
    private String categoryColor;

    private GregorianCalendar date;

    public News(String nid, String title, String description, String imageUrl, String categoryTid, String categoryName, String categoryColor, GregorianCalendar date) {
        this.nid = nid;
        this.title = title;
        this.description = description;
        this.imageUrl = imageUrl;
        this.categoryTid = categoryTid;
        this.categoryName = categoryName;
        this.categoryColor = categoryColor;
        this.date = date;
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

    public String getImageUrl() {
        return imageUrl;
    }

    public String getCategoryTid() {
        return categoryTid;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getCategoryColor() {
        return categoryColor;
    }

    /**
     * Returns the stored calendar itself, not a copy, so caller changes alter this item's date.
     */
    public GregorianCalendar getDate() {
        return date;
    }
}
