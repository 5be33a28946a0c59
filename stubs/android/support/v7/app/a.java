/*
 * Stand-in for the support library's action bar under its shrunk name, handing each call to the
 * framework's action bar.
 */
package android.support.v7.app;

import android.app.ActionBar;

public class a {
    private final ActionBar actionBar;

    a(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    //show the up arrow
    public void a(boolean showHomeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    //enable the home button
    public void b(boolean enabled) {
        actionBar.setHomeButtonEnabled(enabled);
    }
}
