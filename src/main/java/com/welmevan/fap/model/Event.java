/*
 * Calendar entry that Android can pass between components through a Parcel, with getters but no
 * setters. Alongside the two GregorianCalendar bounds it keeps CalendarDay copies derived from
 * them. Both constructors recompute those copies, so they are never parcelled. The Parcel
 * constructor must read fields in exactly the order writeToParcel writes them. CREATOR is what the
 * framework calls to rebuild instances from that stream.
 */
package com.welmevan.fap.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.prolificinteractive.materialcalendarview.CalendarDay;

import java.util.GregorianCalendar;

public class Event implements Parcelable {
    private String nid;
    private String eventTitle;
    private String categoryTid;
    private String categoryName;
    private String categoryColor;
    private String imageUrl;

    private GregorianCalendar startDate;
    private GregorianCalendar endDate;

    /**
     * Day-level views of startDate and endDate for the calendar library. They are derived only at
     * construction, so later changes made to the calendars returned by getStartDate or getEndDate
     * do not reach them.
     */
    private CalendarDay startDateAux;
    private CalendarDay endDateAux;

    private String postalCode;
    private String locality;
    private String street;
    private String addressComplete;
    private String addressSmall;

    private String description;
    private boolean allowsRegistration;

    public Event(String nid, String eventTitle, String categoryTid, String categoryName, String categoryColor, String imageUrl, GregorianCalendar startDate, GregorianCalendar endDate, String postalCode, String locality, String street, String addressComplete, String addressSmall, String description, boolean allowsRegistration) {
        this.nid = nid;
        this.eventTitle = eventTitle;
        this.categoryTid = categoryTid;
        this.categoryName = categoryName;
        this.categoryColor = categoryColor;
        this.imageUrl = imageUrl;
        this.startDate = startDate;
        this.endDate = endDate;
        this.startDateAux = CalendarDay.from(startDate);
        this.endDateAux = CalendarDay.from(endDate);
        this.postalCode = postalCode;
        this.locality = locality;
        this.street = street;
        this.addressComplete = addressComplete;
        this.addressSmall = addressSmall;
        this.description = description;
        this.allowsRegistration = allowsRegistration;
    }

    /**
     * Rebuilds an event from the sequence writeToParcel produced: six strings, two millisecond
     * longs, six strings, then one byte. Adding, removing or reordering a read here without the
     * same change in writeToParcel shifts every later field.
     */
    protected Event(Parcel in) {
        nid = in.readString();
        eventTitle = in.readString();
        categoryTid = in.readString();
        categoryName = in.readString();
        categoryColor = in.readString();
        imageUrl = in.readString();

        // Only the instant is parcelled, so the rebuilt calendar takes the receiving side's
        // default time zone and locale rather than the sender's.
        startDate = new GregorianCalendar();
        startDate.setTimeInMillis(in.readLong());
        startDateAux = CalendarDay.from(startDate);

        endDate = new GregorianCalendar();
        endDate.setTimeInMillis(in.readLong());
        endDateAux = CalendarDay.from(endDate);

        postalCode = in.readString();
        locality = in.readString();
        street = in.readString();
        addressComplete = in.readString();
        addressSmall = in.readString();
        description = in.readString();
        // Any non-zero byte reads as true, which matches the 1 or 0 written by writeToParcel.
        allowsRegistration = in.readByte() != 0;
    }

    public static final Creator<Event> CREATOR = new Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero means the parcelled data holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(nid);
        dest.writeString(eventTitle);
        dest.writeString(categoryTid);
        dest.writeString(categoryName);
        dest.writeString(categoryColor);
        dest.writeString(imageUrl);
        // Both dates must be non-null here because getTimeInMillis is called on them; each is sent
        // as milliseconds since the epoch.
        dest.writeLong(startDate.getTimeInMillis());
        dest.writeLong(endDate.getTimeInMillis());
        dest.writeString(postalCode);
        dest.writeString(locality);
        dest.writeString(street);
        dest.writeString(addressComplete);
        dest.writeString(addressSmall);
        dest.writeString(description);
        dest.writeByte((byte) (allowsRegistration ? 1 : 0));
    }

    public String getNid() {
        return nid;
    }

    public String getEventTitle() {
        return eventTitle;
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

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Returns the stored calendar itself rather than a copy, so a caller that mutates it changes
     * this event's start date but not getStartDateAux.
     */
    public GregorianCalendar getStartDate() {
        return startDate;
    }

    public GregorianCalendar getEndDate() {
        return endDate;
    }

    public CalendarDay getStartDateAux() {
        return startDateAux;
    }

    public CalendarDay getEndDateAux() {
        return endDateAux;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getLocality() {
        return locality;
    }

    public String getStreet() {
        return street;
    }

    public String getAddressComplete() {
        return addressComplete;
    }

    public String getDescription() {
        return description;
    }

    public String getAddressSmall() {
        return addressSmall;
    }

    public boolean isAllowsRegistration() {
        return allowsRegistration;
    }
}
