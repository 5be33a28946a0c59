/*
 * Takes the launcher activity from the package manager rather than naming it, builds it through
 * setup, and then runs the tasks pending on the main looper. It then prints whether the activity
 * resumed, the title and message of any alert dialog that is showing, and each visible non-empty
 * text of the window.
 */
package weltetor.videofloatingplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Host part, the app's start: launches the manifest's launcher activity in Robolectric, takes it
 * to resumed and prints what the screen then shows. The README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws a ClassCastException if the manifest's launcher class is not an
        // Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Running the pending main-looper tasks lets posted work, such as a dialog, appear before
        // anything is printed.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println(launcher.getSimpleName() + (activity.isResumed() ? " resumed" : " not resumed"));
        // This is null when no dialog was ever created, and isShowing skips one that was already
        // dismissed.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing())
            System.out.println("Dialog: " + shadowOf(dialog).getTitle() + "\n  " + shadowOf(dialog).getMessage());
        printTexts(activity.getWindow().getDecorView());
    }

    /**
     * Walks the view tree depth first and prints texts in child order. A view that is not shown
     * cuts off its whole subtree, since isShown also needs every ancestor to be visible.
     */
    static void printTexts(View view) {
        if (!view.isShown())
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("Shows: " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
