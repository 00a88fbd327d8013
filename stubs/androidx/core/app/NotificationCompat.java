// Stand-in for androidx.core's NotificationCompat (outside code): a Builder and BigTextStyle that
// build a platform Notification.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class NotificationCompat {
    private static final int MAX_CHARSEQUENCE_LENGTH = 5 * 1024;

    private NotificationCompat() {
    }

    static CharSequence limitCharSequenceLength(CharSequence text) {
        if (text != null && text.length() > MAX_CHARSEQUENCE_LENGTH) {
            return text.subSequence(0, MAX_CHARSEQUENCE_LENGTH);
        }
        return text;
    }

    public static class BigTextStyle {
        private CharSequence bigText;

        public BigTextStyle bigText(CharSequence text) {
            bigText = limitCharSequenceLength(text);
            return this;
        }
    }

    public static class Builder {
        private final Notification.Builder builder;
        private final List<Notification.Action> actions = new ArrayList<>();
        private int flags;

        public Builder(Context context, String channelId) {
            // The platform constructor with a channel id needs API 26; androidx's Builder also
            // builds on older releases.
            builder = new Notification.Builder(context, channelId);
        }

        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(limitCharSequenceLength(title));
            return this;
        }

        public Builder setContentText(CharSequence text) {
            builder.setContentText(limitCharSequenceLength(text));
            return this;
        }

        public Builder setStyle(BigTextStyle style) {
            // A null style throws here, where androidx accepts it, and the text is copied at this
            // call, so later bigText calls are ignored; androidx reads the style at build.
            builder.setStyle(new Notification.BigTextStyle().bigText(style.bigText));
            return this;
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            flags = ongoing ? (flags | Notification.FLAG_ONGOING_EVENT) : (flags & ~Notification.FLAG_ONGOING_EVENT);
            return this;
        }

        public Builder setOnlyAlertOnce(boolean onlyAlertOnce) {
            builder.setOnlyAlertOnce(onlyAlertOnce);
            return this;
        }

        public Builder setPriority(int priority) {
            builder.setPriority(priority);
            return this;
        }

        public Builder setCategory(String category) {
            builder.setCategory(category);
            return this;
        }

        public Builder addAction(int icon, CharSequence title, PendingIntent intent) {
            actions.add(new Notification.Action.Builder(icon, limitCharSequenceLength(title), intent).build());
            return this;
        }

        public Notification build() {
            for (Notification.Action action : actions) {
                builder.addAction(action);
            }
            Notification notification = builder.build();
            notification.flags |= flags;
            return notification;
        }
    }
}
