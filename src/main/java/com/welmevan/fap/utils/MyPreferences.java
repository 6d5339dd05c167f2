/*
 * Keeps the signed-in user's profile, session values and tokens, plus the chosen sport filter, in
 * the private preference file "FAP". The constructor fills static fields that every accessor
 * shares, so an instance must be built before any method runs; later instances rebind those fields
 * to the newest context. Each public method maps model fields to fixed keys through typed get/set
 * helpers, and every write is applied at once. A boolean login flag decides whether getUser
 * rebuilds a User or returns null, and setUser(null) turns that flag off.
 */
package com.welmevan.fap.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.welmevan.fap.model.FilterOption;
import com.welmevan.fap.model.User;

import java.util.GregorianCalendar;

public class MyPreferences {

    /**
     * Static, so the value from the most recent constructor call is the one every instance sees.
     */
    private static Context context;
    private static SharedPreferences fap;
    /**
     * A single editor is shared for all writes; each helper commits its own change with apply,
     * which writes to disk asynchronously.
     */
    private static SharedPreferences.Editor edit;

    public static final String USER_LOGGED = "USER_LOGGED";
    public static final String USER_UID = "USER_UID";
    public static final String USER_IS_FACEBBOK = "USER_IS_FACEBBOK";
    public static final String USER_AVATAR = "USER_AVATAR";
    public static final String USER_NAME = "USER_NAME";
    public static final String USER_EMAIL = "USER_EMAIL";
    public static final String USER_INSTITUTION = "USER_INSTITUTION";
    public static final String USER_DATE_OF_BIRTH = "USER_DATE_OF_BIRTH";
    public static final String USER_NIF = "USER_NIF";
    public static final String USER_CC = "USER_CC";
    public static final String USER_PHONE = "USER_PHONE";
    public static final String SESSION_ID = "SESSION_ID";
    public static final String SESSION_NAME = "SESSION_NAME";
    public static final String CSRF_TOKEN = "CSRF_TOKEN";
    public static final String USER_NOTIFICATION_TOKEN = "USER_NOTIFICATION_TOKEN";

    public static final String FILTER_OPTION_CODE = "FILTER_OPTION_CODE";
    public static final String FILTER_OPTION_NAME = "FILTER_OPTION_NAME";
    public static final String FILTER_OPTION_ICON_URL = "FILTER_OPTION_ICON_URL";



    public MyPreferences(Context context) {
        this.context = context;
        fap = context.getSharedPreferences("FAP", Context.MODE_PRIVATE);
        edit = fap.edit();
    }

    //--------------------------OPERATIONS--------------------------//

    private static boolean getBoolean(String key) {
        // A key that was never written reads as false, so a fresh install counts as logged out.
        return fap.getBoolean(key, false);
    }

    private static void setBoolean(String key, boolean value) {
        edit.putBoolean(key, value);
        edit.apply();
    }

    /**
     * Dates are stored as epoch milliseconds, with -1 standing for no date; for example, 86400000
     * comes back as a calendar one day after the epoch, while -1 or a missing key gives null, so a
     * time of exactly -1 ms also reads back as null.
     */
    private static GregorianCalendar getGregorianCalendar(String key){
        long aux = fap.getLong(key, -1);
        GregorianCalendar gc = null;
        if (aux != -1) {
            gc = new GregorianCalendar();
            gc.setTimeInMillis(aux);
        }
        return gc;
    }

    private static void setGregorianCalendar(String key, GregorianCalendar gc){
        edit.putLong(key, (gc != null ? gc.getTimeInMillis(): -1));
        edit.apply();
    }

    private static String getString(String key){
        // A missing key reads as null rather than an empty string.
        return fap.getString(key, null);
    }

    private static void setString(String key, String value){
        edit.putString(key, value);
        edit.apply();
    }

    private static int getInt(String key){
        // A missing key reads as -1.
        return fap.getInt(key, -1);
    }

    private static void setInt(String key, int value){
        edit.putInt(key, value);
        edit.apply();
    }


    public User getUser(){
        // The login flag alone decides the result, so values left by setUser(null) are never
        // returned as a user.
        if (getBoolean(USER_LOGGED)){
            // Arguments follow the order of the User constructor, so a reorder there must be
            // mirrored here.
            return new User(getString(USER_UID), getBoolean(USER_IS_FACEBBOK), getString(USER_AVATAR), getString(USER_NAME), getString(USER_EMAIL), getString(USER_INSTITUTION), getGregorianCalendar(USER_DATE_OF_BIRTH), getString(USER_NIF), getString(USER_CC), getString(USER_PHONE), getString(SESSION_ID), getString(SESSION_NAME), getString(CSRF_TOKEN), getString(USER_NOTIFICATION_TOKEN));
        } else {
            return null;
        }
    }

    public void setUser(User user) {
        // Each field is a separate apply, so the fifteen keys are written one at a time rather
        // than as one atomic change.
        if (user != null){
            setBoolean(USER_LOGGED, true);
            setString(USER_UID, user.getUid());
            setBoolean(USER_IS_FACEBBOK, user.isFacebook());
            setString(USER_AVATAR, user.getPicUrl());
            setString(USER_NAME, user.getName());
            setString(USER_EMAIL, user.getEmail());
            setString(USER_INSTITUTION, user.getInstitution());
            setGregorianCalendar(USER_DATE_OF_BIRTH, user.getDateOfBirth());
            setString(USER_NIF, user.getNif());
            setString(USER_CC, user.getCc());
            setString(USER_PHONE, user.getPhone());
            setString(SESSION_ID, user.getSessionId());
            setString(SESSION_NAME, user.getSessionName());
            setString(CSRF_TOKEN, user.getCSRFToken());
            setString(USER_NOTIFICATION_TOKEN, user.getNotificationsToken());
        } else {
            // The flag is cleared first; the remaining keys are overwritten with empty strings,
            // and the date with -1 through the null calendar.
            setBoolean(USER_LOGGED, false);
            setString(USER_UID, "");
            setBoolean(USER_IS_FACEBBOK, false);
            setString(USER_AVATAR, "");
            setString(USER_NAME, "");
            setString(USER_EMAIL, "");
            setString(USER_INSTITUTION, "");
            setGregorianCalendar(USER_DATE_OF_BIRTH, null);
            setString(USER_NIF, "");
            setString(USER_CC, "");
            setString(USER_PHONE, "");
            setString(SESSION_ID, "");
            setString(SESSION_NAME, "");
            setString(CSRF_TOKEN, "");
            setString(USER_NOTIFICATION_TOKEN, "");
        }
    }

    /**
     * Writes the token regardless of the login flag.
     */
    public void updateNotificationsToken(String token) {
        setString(USER_NOTIFICATION_TOKEN, token);
    }

    /**
     * Copies only profile fields: uid, the Facebook flag, the session values and both tokens keep
     * their stored values. The user must not be null.
     */
    public void updateUser(User user){
        setString(USER_AVATAR, user.getPicUrl());
        setString(USER_NAME, user.getName());
        setString(USER_EMAIL, user.getEmail());
        setString(USER_INSTITUTION, user.getInstitution());
        setGregorianCalendar(USER_DATE_OF_BIRTH, user.getDateOfBirth());
        setString(USER_NIF, user.getNif());
        setString(USER_CC, user.getCc());
        setString(USER_PHONE, user.getPhone());
    }

    public void updateUserCSFRToken(String csfr_token){
        setString(CSRF_TOKEN, csfr_token);
    }


    /**
     * The option must not be null; each of its three fields goes under its own key.
     */
    public void saveSelectedSportFilter(FilterOption option){
        setString(FILTER_OPTION_CODE, option.getCode());
        setString(FILTER_OPTION_NAME, option.getName());
        setString(FILTER_OPTION_ICON_URL, option.getIconUrl());
    }

    public FilterOption getSelectedSportFilter(){
        // With nothing saved, this still returns an option whose three fields are all null.
        return new FilterOption(getString(FILTER_OPTION_CODE), getString(FILTER_OPTION_NAME), getString(FILTER_OPTION_ICON_URL));
    }
}
