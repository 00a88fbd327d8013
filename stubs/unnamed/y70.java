// Stand-in for androidx.core's NotificationCompat.BigTextStyle (outside code): f is the big text.
package unnamed;

public final class y70 {
    public CharSequence f;

    public y70(int unused) {
    }
}
