package com.welmevan.fap.model;

/**
 * One choice of a filter list: the code sent to the server and the name the filter rows show.
 */
public class FilterOption {
    private String code;
    private String name;
    private String iconUrl;

    public FilterOption(String code, String name) {
        // With no icon, iconUrl is "", never null.
        this(code, name, "");
    }

    public FilterOption(String code, String name, String iconUrl) {
        this.code = code;
        this.name = name;
        this.iconUrl = iconUrl;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    @Override
    public String toString() {
        // A list adapter that shows toString() therefore displays the name.
        return name;
    }
}
