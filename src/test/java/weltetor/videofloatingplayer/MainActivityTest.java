/*
 * Drives MainActivity through Robolectric. Each test prepares the host with Host's helpers and
 * starts the activity with start(). It then taps views, dialog buttons and drawer rows, and checks
 * preferences, started intents, toasts, dialogs and view visibility. The static helpers dialog,
 * message, click, tapDrawer and firstRow are reused by the player tests, which open the players
 * the way a user would. Most taps are followed by idle(), so that work posted to the main looper
 * has run before the asserts.
 */
package weltetor.videofloatingplayer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static weltetor.videofloatingplayer.Host.app;
import static weltetor.videofloatingplayer.Host.idle;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Builds the activity and takes it through create, start and resume; idle() then runs what
     * startup posted, so dialogs, toasts and list rows exist before a test looks.
     */
    MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * The latest AlertDialog any screen has shown in this test; comparing it before and after a
     * step shows whether a new one appeared.
     */
    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * button is a DialogInterface constant such as BUTTON_POSITIVE; getButton returns null for a
     * button the dialog lacks, and the click then throws.
     */
    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    //tap the navigation drawer's row: 0 online video, 1 help, 2 changelog, 3 about, 4 thanks, 5 rate
    static void tapDrawer(MainActivity activity, int row) {
        ((ViewGroup) activity.findViewById(R.id.nav_view)).getChildAt(row).performClick();
        // Runs whatever the row's handler posted, such as a dialog or a started activity, before
        // the caller checks it.
        idle();
    }

    //the video list's first row
    static View firstRow(MainActivity activity) {
        // getChildAt counts only laid-out rows, so this returns null when the list has no rows.
        return ((ListView) activity.findViewById(R.id.videoList)).getChildAt(0);
    }

    /**
     * Each call removes the intent it returns from the shadow's queue, so checks must read started
     * activities in the order they started.
     */
    Intent nextActivity() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /**
     * Nothing is prepared on the host, so both storage permissions and the overlay permission are
     * missing and the preferences start empty.
     */
    @Test
    public void firstRunSavesDefaultsAndAsksForPermissions() {
        MainActivity activity = start();
        SharedPreferences preferences = app().getSharedPreferences("preferences", Context.MODE_PRIVATE);
        // Each getBoolean default is the opposite of the expected value, so each assertion passes
        // only if the value was actually stored.
        assertFalse(preferences.getBoolean("firstRun", true));
        assertTrue(preferences.getBoolean("autoClose", false));
        assertTrue(preferences.getBoolean("autoHideControls", false));
        assertFalse(preferences.getBoolean("alwaysInScreen", true));

        //hello dialog, whose Help button opens the help page
        assertEquals(app().getString(R.string.helloUser), shadowOf(dialog()).getTitle());
        // The hello dialog's neutral button is its Help button.
        click(dialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(HelpPage.class.getName(), nextActivity().getComponent().getClassName());

        //the permission page names what is missing
        assertEquals(View.VISIBLE, activity.findViewById(R.id.permissionView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.storagePerm).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.overlayPerm).getVisibility());
        activity.findViewById(R.id.askForPermissions).performClick();
        idle();
        // The storage request lists READ before WRITE; overlay drawing is not part of it and is
        // handled by the dialog checked next.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, asked[0]);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[1]);
        assertEquals(app().getString(R.string.drawOverOtherApps), shadowOf(dialog()).getTitle());
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // This is the value of Settings.ACTION_MANAGE_OVERLAY_PERMISSION, written out as a string.
        assertEquals("android.settings.action.MANAGE_OVERLAY_PERMISSION", nextActivity().getAction());

        //a second start shows no hello dialog
        AlertDialog hello = dialog();
        // This second start sees firstRun already false, so if the latest dialog is still the same
        // object, no hello dialog was shown.
        start();
        assertEquals(hello, dialog());
    }

    @Test
    public void listsVideosAfterUnpackingTheLibrary() throws Exception {
        Host.grantPermissions();
        // Unpacking the library runs in an AsyncTask; running it at once lets start() return with
        // the jar written and its toast shown.
        Host.runTasksAtOnce();
        // 1536 bytes and 3725000 ms give the size and duration that the list and the info dialog
        // check.
        File video = Host.video("clip.mp4", 1536, "1280", "720", "3725000");
        Host.mediaStore(video);
        MainActivity activity = start();

        //in the app's own files, where no other app can put code
        assertTrue(new File(app().getFilesDir(), "BGvideoLib.jar").length() > 0);
        // The shared storage location must stay empty; the jar goes only to the files directory
        // checked above.
        assertFalse(new File(Environment.getExternalStorageDirectory(), ".BGvideo/BGvideoLib.jar").exists());
        assertEquals(app().getString(R.string.libraryUnpacked), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.afterPermissionGranted).getVisibility());
        View row = firstRow(activity);
        assertEquals("clip.mp4", ((TextView) row.findViewById(R.id.videoName)).getText().toString());
        // The resolution joins width and height with " X ".
        assertEquals("1280 X 720", ((TextView) row.findViewById(R.id.resolution)).getText().toString());
        assertEquals("1.50 KB", ((TextView) row.findViewById(R.id.fileSize)).getText().toString());
        assertTrue(((ImageView) row.findViewById(R.id.videoThumbnail)).getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void infoDialog() throws Exception {
        Host.grantPermissions();
        File video = Host.video("clip.mp4", 1536, "1280", "720", "3725000");
        Host.mediaStore(video);
        MainActivity activity = start();
        firstRow(activity).findViewById(R.id.info).performClick();
        idle();
        String info = message(dialog());
        assertTrue(info, info.contains("Name: clip.mp4"));
        assertTrue(info, info.contains("Size: 1.50 KB"));
        assertTrue(info, info.contains("Resolution: 1280 X 720"));
        assertTrue(info, info.contains("Last modified: "));
        assertTrue(info, info.contains("Path: " + video.getAbsolutePath()));
        assertTrue(info, info.contains("Extension: mp4"));
        // 3725000 ms is 3725 s, that is 1 h, 2 min and 5 s, shown as 1:02:05.
        assertTrue(info, info.contains("Duration: 1:02:05"));
    }

    @Test
    public void unpackFailureToasts() throws Exception {
        Host.grantPermissions();
        Host.mediaStore();
        // A plain file sits where the app's files directory would be created, so the library
        // cannot be written there and the failure toast appears.
        new File(app().getDataDir(), "files").createNewFile();
        start();
        assertEquals(app().getString(R.string.libraryNotUnpacked), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapWithoutOverlayPermissionOpensItsSettings() throws Exception {
        Host.grantPermissions();
        Host.mediaStore(Host.video("clip.mp4", 10, "640", "480", "1000"));
        MainActivity activity = start();
        // The permission is withdrawn only after the list has loaded, so the row exists and the
        // tap reaches the overlay check.
        ShadowSettings.setCanDrawOverlays(false);
        firstRow(activity).performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, nextActivity().getAction());
        // No service start was recorded: the tap opened the settings instead of playing.
        assertEquals(null, shadowOf(app()).getNextStartedService());
    }

    @Test
    public void noVideoView() {
        Host.grantPermissions();
        // With no files, the provider's query returns an empty cursor.
        Host.mediaStore();
        MainActivity activity = start();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noVideoView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.afterPermissionGranted).getVisibility());
    }

    //the media scanner finishes each scan
    @Implements(MediaScannerConnection.class)
    public static class ShadowScanner {
        /**
         * Calls the callback at once with a null URI for each path, so code that waits for the
         * scan goes on within the same click.
         */
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes, MediaScannerConnection.OnScanCompletedListener callback) {
            for (String path : paths)
                callback.onScanCompleted(path, null);
        }
    }

    @Test
    @Config(shadows = ShadowScanner.class)
    public void deleteAsksDeletesAndRefreshes() throws Exception {
        Host.grantPermissions();
        File video = Host.video("gone.mp4", 10, "640", "480", "1000");
        Host.mediaStore(video);
        MainActivity activity = start();
        firstRow(activity).findViewById(R.id.delete).performClick();
        idle();
        // The confirmation message ends with a space and the file name.
        assertTrue(message(dialog()).endsWith(" gone.mp4"));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(video.exists());
        // The file is gone, so the media store cursor is empty and the screen falls back to the no
        // video view.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noVideoView).getVisibility());
    }

    @Test
    public void failedDeleteToasts() throws Exception {
        Host.grantPermissions();
        // A directory named like a video and holding a file makes File.delete return false, so the
        // deletion fails.
        File folder = new File(Environment.getExternalStorageDirectory(), "folder.mp4");
        folder.mkdirs();
        new File(folder, "inside").createNewFile();
        Host.mediaStore(folder);
        MainActivity activity = start();
        firstRow(activity).findViewById(R.id.delete).performClick();
        idle();
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(app().getString(R.string.fileDeletionFailed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void drawerItems() {
        MainActivity activity = start();
        Toolbar toolbar = activity.findViewById(R.id.main_toolbar);
        DrawerLayout drawer = activity.findViewById(R.id.drawer);
        ArrayList<View> navigationButton = new ArrayList<>();
        // The toolbar's navigation button has no id, so it is found by its content description,
        // the drawer-open string.
        toolbar.findViewsWithText(navigationButton, app().getString(R.string.navigation_drawer_open), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        navigationButton.get(0).performClick();
        assertTrue(drawer.isDrawerOpen(Gravity.START));

        //online video only with the permissions
        tapDrawer(activity, 0);
        // No permissions were granted in this test, so the first row toasts and closes the drawer
        // instead of opening the online screen.
        assertEquals(app().getString(R.string.grantPermissionsFirst), ShadowToast.getTextOfLatestToast());
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        tapDrawer(activity, 1);
        assertEquals(HelpPage.class.getName(), nextActivity().getComponent().getClassName());
        tapDrawer(activity, 2);
        assertEquals(app().getString(R.string.changelog), shadowOf(dialog()).getTitle());
        // The changelog text starts with the first version's entry.
        assertTrue(message(dialog()).startsWith(app().getString(R.string.version_1_0)));
        tapDrawer(activity, 3);
        assertEquals(app().getString(R.string.about), shadowOf(dialog()).getTitle());
        tapDrawer(activity, 4);
        assertTrue(message(dialog()).startsWith(app().getString(R.string.thanksToAll)));
        tapDrawer(activity, 5);
        // The rate row's dialog is recognised by the text of its negative button.
        assertEquals("Cancel", dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void backClosesTheDrawerThenAsksForRating() {
        MainActivity activity = start();
        DrawerLayout drawer = activity.findViewById(R.id.drawer);
        drawer.openDrawer(Gravity.START);
        // The first back only closes the open drawer; the activity keeps running.
        activity.onBackPressed();
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertFalse(activity.isFinishing());

        // With the drawer closed and askForRating not yet stored, back asks for a rating instead
        // of leaving.
        activity.onBackPressed();
        assertEquals("Your opinion is valuable", shadowOf(dialog()).getTitle());
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The positive button opens the store page for the package id in the URL and stores
        // askForRating as false.
        assertEquals("market://details?id=com.example.videofloatingplayer", nextActivity().getDataString());
        assertFalse(app().getSharedPreferences("preferences", Context.MODE_PRIVATE).getBoolean("askForRating", true));

        //no more asking: back leaves
        activity.onBackPressed();
        // askForRating is now false, so back finishes the activity straight away.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ratingLaterAndNeverShow() {
        MainActivity later = start();
        later.onBackPressed();
        // The negative button finishes the activity but leaves askForRating unset, so the next
        // start asks again.
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(later.isFinishing());
        assertTrue(app().getSharedPreferences("preferences", Context.MODE_PRIVATE).getBoolean("askForRating", true));

        MainActivity never = start();
        never.onBackPressed();
        // The neutral button finishes the activity and stores askForRating as false.
        click(dialog(), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(never.isFinishing());
        assertFalse(app().getSharedPreferences("preferences", Context.MODE_PRIVATE).getBoolean("askForRating", true));
    }
}
