/*
 * Stand-in for the support library's v7 NotificationCompat: its Builder and MediaStyle are the
 * framework's Notification.Builder and Notification.MediaStyle under those names.
 */
package android.support.v7.app;

import android.app.Notification;
import android.content.Context;

public class NotificationCompat extends android.support.v4.app.NotificationCompat {
    public static class Builder extends Notification.Builder {
        public Builder(Context context) {
            super(context);
        }
    }

    public static class MediaStyle extends Notification.MediaStyle {
    }
}
