/*
 * Builds an object from a Parcel and a class loader, or builds an array of a given size.
 */
package parcel;

import android.os.Parcel;

public interface ParcelCreator {

    Object createFromParcel(Parcel parcel, ClassLoader classLoader);

    Object[] newArray(int count);
}
