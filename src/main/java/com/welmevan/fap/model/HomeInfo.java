/*
 * Bundles the content for a two-block layout. Each block pairs one News item with two Events and a
 * big and a small image URL, and a single banner string sits between the blocks. Values are set
 * once in the constructor and are afterwards only read through getters.
 */
package com.welmevan.fap.model;

public class HomeInfo {
    private String nid;

    /**
     * These are the first block's fields. The constructor takes this block's five values before
     * banner and the second block's five after it, so argument order maps directly onto these
     * fields.
     */
    private News news1;
    private Event event1, event2;
    private String imgBig1, imgSmall1;

    private String banner;

    private News news2;
    private Event event3, event4;
    private String imgBig2, imgSmall2;

    public HomeInfo(String nid, News news1, Event event1, Event event2, String imgBig1, String imgSmall1, String banner, News news2, Event event3, Event event4, String imgBig2, String imgSmall2) {
        this.nid = nid;
        this.news1 = news1;
        this.event1 = event1;
        this.event2 = event2;
        this.imgBig1 = imgBig1;
        this.imgSmall1 = imgSmall1;
        this.banner = banner;
        this.news2 = news2;
        this.event3 = event3;
        this.event4 = event4;
        this.imgBig2 = imgBig2;
        this.imgSmall2 = imgSmall2;
    }

    public News getNews1() {
        return news1;
    }

    public Event getEvent1() {
        return event1;
    }

    public Event getEvent2() {
        return event2;
    }

    public String getImgBig1() {
        return imgBig1;
    }

    public String getImgSmall1() {
        return imgSmall1;
    }

    public String getBanner() {
        return banner;
    }

    public News getNews2() {
        return news2;
    }

    public Event getEvent3() {
        return event3;
    }

    public Event getEvent4() {
        return event4;
    }

    public String getImgBig2() {
        return imgBig2;
    }

    public String getImgSmall2() {
        return imgSmall2;
    }
}
