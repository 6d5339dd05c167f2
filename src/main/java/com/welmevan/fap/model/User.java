/*
 * Mutable, Serializable account holder. It combines profile data (name, email, phone, date of
 * birth, institution, nif, cc, picture URL and the isFacebook flag) with session values (session
 * id and name, CSRF token and notifications token). Every field has a getter and a setter, so one
 * instance can be updated in place as the profile or session changes rather than rebuilt.
 */
package com.welmevan.fap.model;

import java.io.Serializable;
import java.util.GregorianCalendar;

public class User implements Serializable {
    private String uid;
    private boolean isFacebook;
    private String picUrl;
    private String name;
    private String email;
    private String phone;
    private GregorianCalendar dateOfBirth;
    private String institution;
    private String nif;
    private String cc;
    private String sessionId;
    private String sessionName;
    /**
     * This token is kept alongside the session id and name. All three are plain strings, and this
     * class does no validation or expiry tracking on them.
     */
    private String CSRFToken;
    private String notificationsToken;

    /**
     * Parameter order differs from field order: institution comes before dateOfBirth, and phone
     * follows cc. Positional calls must therefore follow this signature, and swapping two String
     * arguments still compiles without any error.
     */
    public User(String uid, boolean isFacebook, String picUrl, String name, String email, String institution, GregorianCalendar dateOfBirth, String nif, String cc, String phone, String sessionId, String sessionName, String CSRFToken, String notificationsToken) {
        this.uid = uid;
        this.isFacebook = isFacebook;
        this.picUrl = picUrl;
        this.name = name;
        this.email = email;
        this.institution = institution;
        this.dateOfBirth = dateOfBirth;
        this.nif = nif;
        this.cc = cc;
        this.phone = phone;
        this.sessionId = sessionId;
        this.sessionName = sessionName;
        this.CSRFToken = CSRFToken;
        this.notificationsToken = notificationsToken;
    }

    public String getUid() {
        return uid;
    }

    public boolean isFacebook() {
        return isFacebook;
    }

    public String getPicUrl() {
        return picUrl;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getInstitution() {
        return institution;
    }

    public GregorianCalendar getDateOfBirth() {
        return dateOfBirth;
    }

    public String getNif() {
        return nif;
    }

    public String getCc() {
        return cc;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getSessionName() {
        return sessionName;
    }

    public String getCSRFToken() {
        return CSRFToken;
    }

    public String getNotificationsToken() {
        return notificationsToken;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * The setter is named setFacebook while the getter is isFacebook; both act on the same boolean
     * field.
     */
    public void setFacebook(boolean facebook) {
        isFacebook = facebook;
    }

    public void setPicUrl(String picUrl) {
        this.picUrl = picUrl;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setInstitution(String institution) {
        this.institution = institution;
    }

    public void setDateOfBirth(GregorianCalendar dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public void setNif(String nif) {
        this.nif = nif;
    }

    public void setCc(String cc) {
        this.cc = cc;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }

    public void setCSRFToken(String CSRFToken) {
        this.CSRFToken = CSRFToken;
    }

    public void setNotificationsToken(String notificationsToken) {
        this.notificationsToken = notificationsToken;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
