/*
 * Adapts a ParcelCreator into Android's Parcelable.ClassLoaderCreator so that it can serve as a
 * Parcelable CREATOR; every call is forwarded unchanged to the delegate.
 */
package parcel;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class ParcelableCreators {

    public static Parcelable.Creator creatorOf(ParcelCreator creator) {
        return new DelegatingCreator(creator);
    }

    static class DelegatingCreator implements Parcelable.ClassLoaderCreator {
        private final ParcelCreator delegate;

        DelegatingCreator(ParcelCreator delegate) {
            this.delegate = delegate;
        }

        /**
         * This overload has no loader and passes null, so the delegate must accept a null class
         * loader.
         */
        @Override
        public Object createFromParcel(Parcel parcel) {
            return delegate.createFromParcel(parcel, null);
        }

        @Override
        public Object[] newArray(int count) {
            return delegate.newArray(count);
        }

        @Override
        public Object createFromParcel(Parcel parcel, ClassLoader classLoader) {
            return delegate.createFromParcel(parcel, classLoader);
        }
    }
}
