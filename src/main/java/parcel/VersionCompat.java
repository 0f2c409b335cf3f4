/*
 * Reports whether the device runs API level Q, Android 10, or newer.
 */
package parcel;

import android.os.Build;

public abstract class VersionCompat {

    public static boolean isQOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
