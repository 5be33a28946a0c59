/*
 * Stand-in for the support library's NotificationCompat: its Action is the framework's
 * Notification.Action.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;

public class NotificationCompat {
    public static class Action extends Notification.Action {
        public Action(int icon, CharSequence title, PendingIntent intent) {
            super(icon, title, intent);
        }
    }
}
