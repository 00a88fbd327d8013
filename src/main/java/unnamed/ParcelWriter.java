/*
 * Writes a possibly null parcelable behind an int flag that tells the reader whether a value
 * follows.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/** Writes a nullable parcelable with its presence flag. */
public final class ParcelWriter {
    private ParcelWriter() {
    }

    public static void writeParcelable(Parcel parcel, Parcelable value) {
        if (value == null) {
            // A 0 alone marks null; nothing else is written.
            parcel.writeInt(0);
            return;
        }
        // A 1 comes before the value's own fields, which it writes with flags 0.
        parcel.writeInt(1);
        value.writeToParcel(parcel, 0);
    }
}
