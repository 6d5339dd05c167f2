/*
 * Single callback that reports, as a boolean, whether a picture load ended with the picture
 * loaded.
 */
package com.welmevan.fap.listener;

public interface PictureLoadListener {
    void onEndLoad(boolean loaded);
}
