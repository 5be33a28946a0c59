/*
 * Tests the floating offline player. playFromTheList starts MainActivity and taps the first
 * video's row. It then builds the OfflineOverlay service from the intent that the tap started and
 * keeps the screen, the service and its FloatingPlayer in fields. The tests drive the player
 * through its own views, the main screen's bar, the notification's intents and the preferences.
 * They then check window parameters, visibility and playback state. Intents for the service are
 * handed to onStartCommand directly, because Robolectric records started services but does not run
 * them.
 */
package weltetor.videofloatingplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static weltetor.videofloatingplayer.Host.app;
import static weltetor.videofloatingplayer.Host.idle;

@RunWith(RobolectricTestRunner.class)
public class OfflinePlayerTest {
    /**
     * The three fields are set anew before each test.
     */
    MainActivity main;
    OfflineOverlay service;
    FloatingPlayer player;

    //start the main screen and tap the video's row; the host runs the service that it starts
    @Before
    public void playFromTheList() throws Exception {
        Host.grantPermissions();
        File video = Host.video("clip.mp4", 100, "1280", "720", "10000");
        Host.mediaStore(video);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Marks the service as running before the tap, so the main screen can find the player
        // running and show its offline controls bar.
        Host.runningServices(OfflineOverlay.class);
        MainActivityTest.firstRow(main).performClick();
        idle();
        Intent started = shadowOf(app()).getNextStartedService();
        // Action 1 is the play request, and filePath carries the absolute path of the file to
        // play.
        assertEquals(1, started.getIntExtra("action", -1));
        assertEquals(video.getAbsolutePath(), started.getStringExtra("filePath"));
        // startCommand(0, 1) delivers the intent as start id 1; later intents go through send()
        // with id 2.
        service = Robolectric.buildService(OfflineOverlay.class, started).create().startCommand(0, 1).get();
        player = service.player;
        idle();
    }

    /**
     * Delivers an intent the way the system would start the running service, then runs what the
     * service posted.
     */
    void send(Intent intent) {
        service.onStartCommand(intent, 0, 2);
        idle();
    }

    //a tap on the main screen's bar reaches the service
    void bar(int button) {
        main.findViewById(button).performClick();
        // The bar's button only starts the service with an intent, and delivering that intent is
        // what makes the player act.
        send(shadowOf(app()).getNextStartedService());
    }

    boolean windowShown() {
        // The player's window counts as shown while its root layout is attached to the window
        // manager.
        return player.rootLayout.isAttachedToWindow();
    }

    Notification notification() {
        // The offline player's notification has id 0; the online tests read id 1.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    @Test
    public void playsTheVideoInItsWindow() {
        assertTrue(windowShown());
        // 10000 ms, the duration given in the file's metadata.
        assertEquals(10000, player.duration);
        assertTrue(player.videoView.isPlaying());
        assertEquals(View.VISIBLE, main.findViewById(R.id.alreadyPlayingOfflineControlsBar).getVisibility());
        assertEquals("clip.mp4", notification().extras.getString(Notification.EXTRA_TEXT));
        assertEquals(3, notification().actions.length);
        // Five simulated seconds into a ten-second video, the seek bar must have reached at least
        // 40.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(player.seekBar.getProgress() >= 40);
    }

    @Test
    public void barAndNotificationControlThePlayer() {
        player.windowParams.x = 50;
        bar(R.id.recenterOfflineOverlay);
        // Recentering sets x back to 0.
        assertEquals(0, player.windowParams.x);
        bar(R.id.backgroundOfflineOverlay);
        assertTrue(player.hidden);
        bar(R.id.showOfflineOverlay);
        assertFalse(player.hidden);

        //the notification: show, close, recenter and play/pause
        assertEquals(2, shadowOf(notification().contentIntent).getSavedIntent().getIntExtra("action", -1));
        assertEquals(3, shadowOf(notification().actions[1].actionIntent).getSavedIntent().getIntExtra("action", -1));
        // The third action toggles play and pause, here pausing the playing video.
        send(shadowOf(notification().actions[2].actionIntent).getSavedIntent());
        assertFalse(player.videoView.isPlaying());
        //paused, the seek bar stands still
        int progress = player.seekBar.getProgress();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(progress, player.seekBar.getProgress());

        // The running service list is emptied before the close, so the main screen hides its bar
        // when it looks again.
        Host.runningServices();
        // The first action closes the player and removes its window.
        send(shadowOf(notification().actions[0].actionIntent).getSavedIntent());
        assertFalse(windowShown());
        assertEquals(View.GONE, main.findViewById(R.id.alreadyPlayingOfflineControlsBar).getVisibility());
    }

    /**
     * Sends down, move and up at (100, 100) and then that point plus (dx, dy), so a view that
     * follows drags moves by exactly dx and dy.
     */
    static void drag(View view, int dx, int dy) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100 + dx, 100 + dy, 0));
        idle();
    }

    SharedPreferences preferences() {
        return app().getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    @Test
    public void aVideoThatCannotBeReadClosesThePlayer() {
        String corrupt = new File(Environment.getExternalStorageDirectory(), "corrupt.mp4").getAbsolutePath();
        // Any read of this path by the metadata retriever throws IllegalArgumentException, as a
        // damaged file would.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(corrupt), new IllegalArgumentException());
        // The same play request that the list sends, but with a path the retriever cannot read.
        send(new Intent().putExtra("action", 1).putExtra("filePath", corrupt).putExtra("isUri", false));
        assertEquals(app().getString(R.string.cantPlay), ShadowToast.getTextOfLatestToast());
        assertFalse(windowShown());
    }

    @Test
    public void aFileWithoutAPictureClosesThePlayer() {
        String song = new File(Environment.getExternalStorageDirectory(), "song.mp3").getAbsolutePath();
        // The file has a duration but no width or height: sound with no picture.
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
        send(new Intent().putExtra("action", 1).putExtra("filePath", song).putExtra("isUri", false));
        assertEquals(app().getString(R.string.cantPlay), ShadowToast.getTextOfLatestToast());
        assertFalse(windowShown());
    }

    @Test
    public void autoClosesAtTheEndWhenSet() {
        // commit writes at once, so the player reads the new value when the completion listener
        // runs.
        preferences().edit().putBoolean("autoClose", false).commit();
        // The completion listener stored in the video view's shadow is called directly, as the end
        // of playback would call it.
        shadowOf(player.videoView).getOnCompletionListener().onCompletion(null);
        idle();
        assertTrue(windowShown());
        preferences().edit().putBoolean("autoClose", true).commit();
        shadowOf(player.videoView).getOnCompletionListener().onCompletion(null);
        idle();
        assertFalse(windowShown());
    }

    @Test
    public void dragResizeAndMove() {
        //off the screen unless "always in screen" is on
        drag(player.toolbar, 1000, 0);
        // With "always in screen" off, x is taken as dragged, so the window may leave the screen.
        assertEquals(1000, player.windowParams.x);
        preferences().edit().putBoolean("alwaysInScreen", true).commit();
        drag(player.toolbar, 1000, -1000);
        // Clamped to the edge: x is half of the screen width minus the video width, e.g. (1080 -
        // 540) / 2 = 270.
        assertEquals((player.screenWidth - player.webView.getWidth()) / 2, player.windowParams.x);
        // y is measured from the centre, so the top limit is minus half of the screen height less
        // the video and controls heights.
        assertEquals(-(player.screenHeight - player.webView.getHeight() - player.controlsContainer.getHeight()) / 2, player.windowParams.y);

        player.resizeToggleButton.performClick();
        // The resize toggle makes the corner handles fully opaque.
        assertEquals(1f, player.resizeBottomRight.getAlpha(), 0);
        int x = player.windowParams.x;
        drag(player.moveHandle, -30, 0);
        // With resizing on, the move handle drags the window by the same offset.
        assertEquals(x - 30, player.windowParams.x);

        //each corner widens the video by the distance dragged outwards, keeping the opposite side
        View[] corners = {player.resizeTopLeft, player.resizeBottomLeft, player.resizeTopRight, player.resizeBottomRight};
        int[] outwards = {-250, -250, 250, 250};
        for (int i = 0; i < 4; i++) {
            x = player.windowParams.x;
            drag(corners[i], outwards[i], 0);
            assertEquals(player.webView.getWidth() + 250, player.webView.getLayoutParams().width);
            // Example: the top-left corner dragged 250 to the left widens the video by 250 and
            // moves x by -125, because the window centre shifts half the change.
            assertEquals(x + outwards[i] / 2, player.windowParams.x);
            // Clearing the requested width means the next corner's check passes only if that drag
            // writes a new width.
            player.webView.getLayoutParams().width = 0;
        }
        //under the minimum size nothing changes
        drag(player.resizeBottomRight, 10, 0);
        // A 10 pixel drag stays under the minimum, so the cleared width is left at 0.
        assertEquals(0, player.webView.getLayoutParams().width);

        player.resizeToggleButton.performClick();
        // Toggling again hides the handles.
        assertEquals(0f, player.resizeBottomRight.getAlpha(), 0);
    }

    //a press of the back key: down, then up
    static void back(FloatingPlayer player) {
        // Sends both the down and the up of one key press to the player's root layout.
        player.rootLayout.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        player.rootLayout.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void hideFullscreenBackAndAutoHide() {
        // Hiding the controls adds a touch blocker window over the player.
        player.hideControlsButton.performClick();
        idle();
        assertEquals(View.INVISIBLE, player.toolbar.getVisibility());
        assertTrue(player.touchBlocker.isAttachedToWindow());
        // A tap on the blocker, a drag of zero, brings the controls back and removes the blocker.
        drag(player.touchBlocker, 0, 0);
        assertEquals(View.VISIBLE, player.toolbar.getVisibility());
        assertFalse(player.touchBlocker.isAttachedToWindow());

        //one press of back leaves fullscreen and no more
        player.fullscreenButton.performClick();
        // Fullscreen removes the toolbar from the layout (GONE), not just hides it.
        assertEquals(View.GONE, player.toolbar.getVisibility());
        back(player);
        assertEquals(View.VISIBLE, player.toolbar.getVisibility());
        assertTrue(player.controlsVisible);

        //back outside fullscreen hides the controls after a moment
        back(player);
        // Outside fullscreen, back only clears controlsVisible at first; the toolbar is still
        // shown.
        assertFalse(player.controlsVisible);
        assertEquals(View.VISIBLE, player.toolbar.getVisibility());
        // After two simulated seconds the delayed hide has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.INVISIBLE, player.toolbar.getVisibility());
    }

    @Test
    public void backgroundAndCloseButtons() {
        player.backgroundUrlButton.performClick();
        assertTrue(player.hidden);
        // Backgrounding keeps the window attached but sets its width to 0.
        assertEquals(0, ((WindowManager.LayoutParams) player.rootLayout.getLayoutParams()).width);
        player.closeButton.performClick();
        idle();
        assertFalse(windowShown());
        // Closing also stops the service itself.
        assertEquals(OfflineOverlay.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
    }

    //the preference screen's "always in screen" and "auto hide" reach the running player
    @Test
    public void preferencesReachThePlayer() {
        // The window is first pushed off screen, so the clamp that the preference change triggers
        // can be seen.
        player.windowParams.x = 1000;
        PreferenceScreen screen = Robolectric.buildActivity(PreferenceScreen.class).setup().get();
        // Row 0 toggles "always in screen" from its stored false to true, and the running player
        // is clamped at once.
        screen.getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals((player.screenWidth - player.webView.getWidth()) / 2, player.windowParams.x);

        back(player);
        // Back starts the delayed hide; row 1 then toggles auto hide off from its stored true, so
        // two seconds later the toolbar is still visible.
        screen.getListView().performItemClick(null, 1, 0);
        idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, player.toolbar.getVisibility());
    }
}
