/*
 * Stand-in for the support library's notification compatibility class under its shrunk name: a,
 * a notification action, is the framework's Notification.Action.
 */
package android.support.v4.a;

import android.app.Notification;
import android.app.PendingIntent;

public class ad {
    public static class a extends Notification.Action {
        public a(int icon, CharSequence title, PendingIntent intent) {
            super(icon, title, intent);
        }
    }
}
