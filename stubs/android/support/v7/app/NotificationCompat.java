/*
 * Stand-in for the support library's v7 NotificationCompat: its Builder and MediaStyle hand the
 * work to the framework's Notification.Builder and Notification.MediaStyle.
 */
package android.support.v7.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class NotificationCompat extends android.support.v4.app.NotificationCompat {
    public static class Builder {
        private final Notification.Builder builder;

        public Builder(Context context) {
            builder = new Notification.Builder(context);
        }

        public Builder setStyle(MediaStyle style) {
            builder.setStyle(style);
            return this;
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        public Builder addAction(Action action) {
            builder.addAction(action);
            return this;
        }

        public Notification build() {
            return builder.build();
        }
    }

    public static class MediaStyle extends Notification.MediaStyle {
    }
}
