package com.syvarel.app.bma.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

public class ImageHelper {

    /**
     * Scales the bitmap so that its longer side is the given size, keeping its aspect.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int size) {
        float scale = (float) size / Math.max(bitmap.getWidth(), bitmap.getHeight());
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Scales as scaleBitmap, then turns the bitmap upright by the EXIF orientation of its file.
     */
    public static Bitmap scaleRotateBitmap(Bitmap bitmap, int size, String path) {
        Bitmap scaled = scaleBitmap(bitmap, size);
        int degrees = 0;
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                degrees = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                degrees = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                degrees = 270;
            }
        } catch (IOException e) {
            // no readable EXIF: keep it as it is
        }
        if (degrees == 0) {
            return scaled;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(scaled, 0, 0, scaled.getWidth(), scaled.getHeight(), matrix, true);
    }
}
