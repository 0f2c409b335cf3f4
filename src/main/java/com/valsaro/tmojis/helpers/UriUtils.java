/*
 * Finds how far a photo is rotated, as 0, 90, 180 or 270 degrees. One method reads the Exif
 * orientation tag through a file descriptor, and the other reads the media store's orientation
 * column for a content Uri. Both return 0 when the value cannot be read.
 */
package com.valsaro.tmojis.helpers;

import android.content.Context;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Rotation of a photo, in degrees clockwise, as its camera stored it.
 */
public abstract class UriUtils {

    public static int getOrientationFromDescriptor(FileDescriptor descriptor) {
        try {
            ExifInterface exif = new ExifInterface(new FileInputStream(descriptor));
            // A missing tag reads as ORIENTATION_NORMAL. Flipped and transposed orientations also
            // fall to the default and count as 0.
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            LogHelper.logException(UriUtils.class, "getOrientationFromDescriptor", e);
            // When the Exif data cannot be read, the photo is treated as upright.
            return 0;
        }
    }

    /**
     * Before Android N the media store's orientation column is read.
     */
    public static int getOrientation(Context context, Uri uri) {
        // Only the orientation column is asked for. A null cursor means the query could not be
        // served, and the result is then 0.
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
        if (cursor == null) {
            return 0;
        }
        try {
            // An empty result gives 0. The finally block closes the cursor on every path,
            // including when getInt throws.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }
}
