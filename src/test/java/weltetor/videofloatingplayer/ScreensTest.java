/*
 * Robolectric tests of the screens: the preferences screen reached from the main menu, the help
 * page with its up navigation, and ExternalReceiver handling links, shared text and video files
 * from other apps. Each test drives activities through Robolectric's builder. It then reads what
 * they started, broadcast or saved through the application's shadow, using the nextActivity and
 * open helpers.
 */
package weltetor.videofloatingplayer;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static weltetor.videofloatingplayer.Host.app;
import static weltetor.videofloatingplayer.Host.idle;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    Intent nextActivity() {
        // Robolectric removes the intent it returns, so each call sees the next started activity,
        // and null once none are left.
        return shadowOf(app()).getNextStartedActivity();
    }

    @Test
    public void preferencesSaveTheirCheckBoxes() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tapping the menu item only records the PreferenceScreen intent; the screen is then built
        // from that intent.
        shadowOf(main).clickMenuItem(R.id.preferences);
        PreferenceScreen screen = Robolectric.buildActivity(PreferenceScreen.class, nextActivity()).setup().get();
        SharedPreferences preferences = app().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // The four arrays are read by the same index as the order of the checkboxes on screen. A 0
        // in summaries means the summary of that box is not checked.
        String[] keys = {"alwaysInScreen", "autoHideControls", "autoClose", "homeButtonHide"};
        // These are the states expected before any preference has been saved.
        boolean[] before = {false, true, true, false};
        int[] summaries = {R.string.playerAlwaysInsideScreenDescription, R.string.autoHideOffDescription, 0, R.string.homeButtonHideOnDesc};
        for (int i = 0; i < 4; i++) {
            CheckBoxPreference box = (CheckBoxPreference) screen.getPreferenceScreen().getPreference(i);
            assertEquals(before[i], box.isChecked());
            // A click on row i must toggle its box and store the new value under "preferences" at
            // once.
            screen.getListView().performItemClick(null, i, 0);
            assertEquals(!before[i], box.isChecked());
            // Passing the old value as the default makes a key that was never written fail the
            // check.
            assertEquals(!before[i], preferences.getBoolean(keys[i], before[i]));
            if (summaries[i] != 0)
                assertEquals(app().getString(summaries[i]), box.getSummary());
        }
        // The first two broadcasts are expected from toggling alwaysInScreen and then
        // autoHideControls.
        assertEquals("BGvideo bring in screen", shadowOf(app()).getBroadcastIntents().get(0).getAction());
        assertEquals("BGvideo hide controls", shadowOf(app()).getBroadcastIntents().get(1).getAction());

        assertTrue((screen.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Home is handled by the screen itself, which must finish.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void helpPageWithUpNavigation() {
        HelpPage help = Robolectric.buildActivity(HelpPage.class).setup().get();
        ArrayList<View> shown = new ArrayList<>();
        // The help text must appear in exactly one view.
        help.getWindow().getDecorView().findViewsWithText(shown, app().getString(R.string.helpText), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, shown.size());
        //up leads to the main screen
        assertTrue((help.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(MainActivity.class.getName(), help.getParentActivityIntent().getComponent().getClassName());
        // clickMenuItem must return true, meaning the activity handled home.
        assertTrue(shadowOf(help).clickMenuItem(android.R.id.home));
    }

    //a link, shared text or a video from another app
    ExternalReceiver open(Intent intent) {
        // The receiver is taken only through create, not through the full setup.
        ExternalReceiver receiver = Robolectric.buildActivity(ExternalReceiver.class, intent).create().get();
        idle();
        return receiver;
    }

    @Test
    public void openFromOtherApps() {
        // Before Host.grantPermissions, a link must open MainActivity rather than start a player
        // service.
        open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/v")).addCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals(MainActivity.class.getName(), nextActivity().getComponent().getClassName());

        Host.grantPermissions();
        // After permissions are granted, the same link starts OnlineOverlay with the URL in its
        // url extra, and the receiver finishes.
        assertTrue(open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/v")).addCategory(Intent.CATEGORY_BROWSABLE)).isFinishing());
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(OnlineOverlay.class.getName(), service.getComponent().getClassName());
        assertEquals("https://example.com/v", service.getStringExtra("url"));

        open(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "floating cats"));
        // Shared text goes through the same normalising, so "floating cats" becomes a Google
        // search.
        assertEquals("https://www.google.com/search?as_q=floating+cats", shadowOf(app()).getNextStartedService().getStringExtra("url"));

        // A video content URI starts OfflineOverlay. Its filePath keeps the URI as given, its name
        // is the decoded last segment ("my%20clip.mp4" becomes "my clip.mp4"), and isUri is true.
        open(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://media/video/my%20clip.mp4"), "video/*"));
        service = shadowOf(app()).getNextStartedService();
        assertEquals(OfflineOverlay.class.getName(), service.getComponent().getClassName());
        assertEquals("content://media/video/my%20clip.mp4", service.getStringExtra("filePath"));
        assertEquals("my clip.mp4", service.getStringExtra("name"));
        assertTrue(service.getBooleanExtra("isUri", false));
    }
}
