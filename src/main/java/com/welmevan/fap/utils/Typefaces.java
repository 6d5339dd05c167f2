/*
 * Loads font files from the app's assets and keeps each one in a process-wide map keyed by asset
 * path, so every file is parsed once. The TYPEFACE constants name the files callers pass in.
 */
package com.welmevan.fap.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.Hashtable;

/**
 * Simple class for caching Typefaces
 */
public class Typefaces {
    public static final String TYPEFACE_FIRASANS_REGULAR = "firasans_regular.ttf";
    public static final String TYPEFACE_FIRASANS_LIGHT = "firasans_light.ttf";
    public static final String TYPEFACE_FIRASANS_BOLD = "firasans_bold.ttf";
    public static final String TYPEFACE_FIRASANS_SEMI_BOLD = "firasans_semibold.ttf";
    public static final String TYPEFACE_FIRASANS_MEDIUM = "firasans_medium.ttf";

    private static final String TAG = "Typefaces";

    private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

    public static Typeface get(Context c, String assetPath) {
        // Locks the whole check-then-put, so two threads asking for the same path cannot both
        // create the typeface.
        synchronized (cache) {
            if (!cache.containsKey(assetPath)) {
                try {
                    Typeface t = Typeface.createFromAsset(c.getAssets(), assetPath);
                    cache.put(assetPath, t);
                    Log.e(TAG, "Loaded '" + assetPath);
                } catch (Exception e) {
                    Log.e(TAG, "Could not get typeface '" + assetPath
                            + "' because " + e.getMessage());
                    // Failures are not cached, so a later call for the same path tries to load it
                    // again.
                    return null;
                }
            }
            return cache.get(assetPath);
        }
    }
}
