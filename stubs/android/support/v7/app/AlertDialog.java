/*
 * Stand-in for the support library's AlertDialog: its builder is the alert dialog builder d.a
 * under its kept name.
 */
package android.support.v7.app;

import android.content.Context;

public class AlertDialog {
    public static class Builder extends d.a {
        public Builder(Context context) {
            super(context);
        }
    }
}
