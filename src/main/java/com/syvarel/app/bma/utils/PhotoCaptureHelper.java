package com.syvarel.app.bma.utils;

import android.app.Activity;

/**
 * Settings for taking a photo: the folder it goes to and its size.
 */
public class PhotoCaptureHelper {

    private final Activity activity;
    private String directoryName;
    private int photoHeight;
    private int photoWidth;

    public PhotoCaptureHelper(Activity activity) {
        this.activity = activity;
    }

    public void setDirectoryName(String directoryName) {
        this.directoryName = directoryName;
    }

    public void setPhotoHeightWidth(int height, int width) {
        this.photoHeight = height;
        this.photoWidth = width;
    }
}
