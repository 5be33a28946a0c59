/*
 * Stand-in for the support library's notification compatibility classes under their shrunk
 * names: b, the notification builder, and h, the media style, handing the work to the
 * framework's Notification.Builder and Notification.MediaStyle.
 */
package android.support.v7.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.support.v4.a.ad;

public class p {
    public static class b {
        private final Notification.Builder builder;

        public b(Context context) {
            builder = new Notification.Builder(context);
        }

        //style
        public b a(h style) {
            builder.setStyle(style);
            return this;
        }

        //small icon
        public b a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        //title
        public b a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        //text
        public b b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        //content intent
        public b a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        //ongoing
        public b a(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        //add an action
        public b a(ad.a action) {
            builder.addAction(action);
            return this;
        }

        //build the notification
        public Notification a() {
            return builder.build();
        }
    }

    public static class h extends Notification.MediaStyle {
        //the actions shown in the compact view
        public h a(int... actions) {
            setShowActionsInCompactView(actions);
            return this;
        }
    }
}
