/*
 * Static helpers for nullable Parcelables; the reading side must read at the same position, in the
 * same order, as the writing side wrote.
 */
package auth;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Writes and reads a nullable Parcelable in a binder parcel: an int flag (0 for null, 1 present)
 * followed by the object.
 */
final class ParcelUtils {
    private ParcelUtils() {
    }

    static void writeParcelable(Parcel parcel, Parcelable value) {
        if (value == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            // Writes with flags 0, the plain write with no extra flags.
            value.writeToParcel(parcel, 0);
        }
    }

    static <T extends Parcelable> T readParcelable(Parcel parcel, Parcelable.Creator<T> creator) {
        // The flag decides: 0 returns null without reading further, and any other value has the
        // creator read the object that follows.
        if (parcel.readInt() == 0) {
            return null;
        }
        return creator.createFromParcel(parcel);
    }
}
