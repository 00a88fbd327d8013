// The app's obfuscated copy of androidx.core's NotificationCompat.Builder, as the app's decompiled
// code names its members: e/f title and text, g the content intent, k priority, x category, H only
// alert once, G the notification whose icon is set, b() an action, e() a flag, h() the big-text
// style, c() build. It builds a platform Notification.
package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class z70 {
    private static final int MAX_CHARSEQUENCE_LENGTH = 5 * 1024;
    private final Context context;
    private final String channelId;
    private final List<Notification.Action> actions = new ArrayList<>();
    private y70 style;
    public CharSequence e;
    public CharSequence f;
    public PendingIntent g;
    public int k;
    public String x;
    public boolean H;
    public final Notification G = new Notification();

    public z70(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    public static CharSequence d(CharSequence text) {
        if (text != null && text.length() > MAX_CHARSEQUENCE_LENGTH) {
            return text.subSequence(0, MAX_CHARSEQUENCE_LENGTH);
        }
        return text;
    }

    public void h(y70 style) {
        this.style = style;
    }

    public void e(int flag, boolean value) {
        G.flags = value ? (G.flags | flag) : (G.flags & ~flag);
    }

    public void b(int icon, PendingIntent intent, CharSequence title) {
        actions.add(new Notification.Action.Builder(icon, d(title), intent).build());
    }

    public Notification c() {
        Notification.Builder builder = new Notification.Builder(context, channelId)
                .setContentTitle(e)
                .setContentText(f)
                .setContentIntent(g)
                .setSmallIcon(G.icon)
                .setPriority(k)
                .setCategory(x)
                .setOnlyAlertOnce(H);
        if (style != null) {
            builder.setStyle(new Notification.BigTextStyle().bigText(style.f));
        }
        for (Notification.Action action : actions) {
            builder.addAction(action);
        }
        Notification notification = builder.build();
        notification.flags |= G.flags;
        return notification;
    }
}
