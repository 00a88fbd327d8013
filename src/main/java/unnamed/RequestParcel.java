/*
 * A parcelable request carrying one string payload.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

/** A request sent to a remote service. */
public final class RequestParcel implements Parcelable {
    public final String payload;

    public RequestParcel(String payload) {
        this.payload = payload;
    }

    @Override
    public int describeContents() {
        // 0 says the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only payload is written; writeString also accepts null.
        dest.writeString(payload);
    }
}
