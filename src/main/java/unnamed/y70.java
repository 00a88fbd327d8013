// The app's obfuscated copy of androidx.core's NotificationCompat.BigTextStyle: f is the big text.
package unnamed;

public final class y70 {
    public CharSequence f;

    public y70(int unused) {
    }
}
