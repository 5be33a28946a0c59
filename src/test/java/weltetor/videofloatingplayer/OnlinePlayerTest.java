/*
 * Tests the online player. openFromTheDrawer opens the OnlinePlayer screen from MainActivity's
 * drawer. play() types a URL, taps play and builds the OnlineOverlay service from the intent that
 * was started. The floating browser's web view is reached through Robolectric's ShadowWebView. Its
 * stored clients are called directly to act out page starts, titles, icons, progress, history and
 * errors. Further tests cover the running controls bar, favourites saved as files under .BGvideo,
 * which pages may go to the background, and keeping a dragged browser on screen.
 */
package weltetor.videofloatingplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static weltetor.videofloatingplayer.Host.app;
import static weltetor.videofloatingplayer.Host.idle;

@RunWith(RobolectricTestRunner.class)
public class OnlinePlayerTest {
    /**
     * The OnlinePlayer activity opened anew before each test.
     */
    OnlinePlayer screen;

    @Before
    public void openFromTheDrawer() {
        Host.grantPermissions();
        // Asynchronous tasks that the screens start finish before their setup returns.
        Host.runTasksAtOnce();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Permissions are granted, so the drawer's first row starts the online screen instead of
        // toasting.
        MainActivityTest.tapDrawer(main, 0);
        Intent intent = shadowOf(app()).getNextStartedActivity();
        // The screen is built from the recorded intent, so it gets the extras that the drawer
        // sent.
        screen = Robolectric.buildActivity(OnlinePlayer.class, intent).setup().get();
        idle();
    }

    /**
     * Removes and returns the next recorded service intent, or null when none was started.
     */
    Intent nextService() {
        return shadowOf(app()).getNextStartedService();
    }

    //play what the URL field holds: the host runs the service that it starts
    OnlineOverlay play(String input) {
        ((EditText) screen.findViewById(R.id.urlEditText)).setText(input);
        screen.findViewById(R.id.playFromUrlButton).performClick();
        idle();
        // The overlay gets the started intent as start id 1, the same as in the offline tests.
        OnlineOverlay overlay = Robolectric.buildService(OnlineOverlay.class, nextService()).create().startCommand(0, 1).get();
        idle();
        return overlay;
    }

    static ShadowWebView web(OnlineOverlay overlay) {
        return shadowOf(overlay.browser.webView);
    }

    //the web view starts a page
    static void pageStarted(OnlineOverlay overlay, String url) {
        // Calls the client the overlay installed, as the web view does when a load begins; the
        // favicon is null.
        web(overlay).getWebViewClient().onPageStarted(overlay.browser.webView, url, null);
        idle();
    }

    @Test
    public void playsAUrlInTheFloatingBrowser() {
        ((EditText) screen.findViewById(R.id.urlEditText)).setText("  ");
        // Whitespace alone counts as an empty URL, so nothing is started.
        screen.findViewById(R.id.playFromUrlButton).performClick();
        assertNull(nextService());

        OnlineOverlay overlay = play("example.com");
        assertEquals("https://example.com", web(overlay).getLastLoadedUrl());
        assertTrue(overlay.browser.rootLayout.isAttachedToWindow());

        //while it runs, the bar controls it (a favourite change makes the screen look again)
        Host.runningServices(OnlineOverlay.class);
        // The favourite broadcast makes the screen look again at which services are running.
        screen.sendBroadcast(new Intent("BGvideo favourite broadcast"));
        idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.alreadyPlayingOnlineControlsBar).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.newUrlBar).getVisibility());
        int[] buttons = {R.id.showOnlineOverlay, R.id.recenterOnlineOverlay, R.id.backgroundOnlineOverlay, R.id.closeOnlineOverlay};
        // The action code each bar button puts in its intent: show 2, recenter 3, background 4 and
        // close 0.
        int[] actions = {2, 3, 4, 0};
        for (int i = 0; i < 4; i++) {
            screen.findViewById(buttons[i]).performClick();
            assertEquals(actions[i], nextService().getIntExtra("action", -1));
        }
        overlay.browser.windowParams.x = 40;
        // Action 3 recenters the window to x 0.
        overlay.onStartCommand(new Intent().putExtra("action", 3), 0, 2);
        assertEquals(0, overlay.browser.windowParams.x);
        Host.runningServices();
        // With no running services listed, close detaches the browser and the screen shows the new
        // URL bar again.
        overlay.onStartCommand(new Intent().putExtra("action", 0), 0, 3);
        idle();
        assertFalse(overlay.browser.rootLayout.isAttachedToWindow());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.newUrlBar).getVisibility());
    }

    @Test
    public void listsTheHostsThatCannotPlayInTheBackground() {
        assertEquals(View.VISIBLE, screen.findViewById(R.id.invalidHostsLinearLayout).getVisibility());
        ListView hosts = screen.findViewById(R.id.invalidHostsListview);
        // youtube.com comes first, matching the first entry of the library's INVALID_HOSTS.
        assertEquals("youtube.com", hosts.getAdapter().getItem(0));
    }

    @Test
    public void favouritesListOpenAndRemove() {
        Bitmap icon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // saveEntry returns true once the entry is written; the broadcast makes the screen reload
        // its favourites.
        assertTrue(new VideoStorage().saveEntry(1, "Example", "https://example.com/", icon));
        screen.sendBroadcast(new Intent("BGvideo favourite broadcast"));
        idle();
        ListView favourites = screen.findViewById(R.id.favouriteList);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.favouritesCardView).getVisibility());
        View row = favourites.getChildAt(0);
        assertEquals("Example", ((TextView) row.findViewById(R.id.favourite_item_title)).getText().toString());

        row.performClick();
        idle();
        Intent started = nextService();
        assertEquals(OnlineOverlay.class.getName(), started.getComponent().getClassName());
        // Tapping the row starts the online overlay with the stored URL as its url extra.
        assertEquals("https://example.com/", started.getStringExtra("url"));

        row.findViewById(R.id.remove_favourite).performClick();
        idle();
        MainActivityTest.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(app().getString(R.string.favouriteRemoved), ShadowToast.getTextOfLatestToast());
        // Its only entry is removed, so the favourites card is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.favouritesCardView).getVisibility());
    }

    static Notification notification() {
        // The online player's notification has id 1.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    //a pixel of the favourite button above its word: the filled icon is solid there, the outlined one clear
    static int favouriteCentre(OnlineOverlay overlay) {
        Bitmap icon = ((BitmapDrawable) overlay.favouriteButton.getDrawable()).getBitmap();
        // For a 48 by 48 icon this reads pixel (24, 12).
        return icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 4);
    }

    @Test
    public void floatingBrowserFollowsThePage() {
        OnlineOverlay overlay = play("https://example.com/a");
        WebView webView = overlay.browser.webView;
        pageStarted(overlay, "https://example.com/a");
        // The URL of the started page becomes the browser's current url.
        assertEquals("https://example.com/a", overlay.browser.url);
        assertEquals(app().getString(R.string.notificationHeadOnline), notification().extras.getString(Notification.EXTRA_TITLE));
        // The page is not a favourite yet, so the centre is transparent.
        assertEquals(0, Color.alpha(favouriteCentre(overlay)));

        WebChromeClient chrome = web(overlay).getWebChromeClient();
        chrome.onReceivedTitle(webView, "Example page");
        idle();
        assertEquals("Example page", notification().extras.getString(Notification.EXTRA_TEXT));
        Bitmap favicon = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        chrome.onReceivedIcon(webView, favicon);
        assertEquals(favicon, overlay.browser.icon);
        chrome.onProgressChanged(webView, 40);
        // Progress below 100 shows the bar, and 100 hides it.
        assertEquals(View.VISIBLE, overlay.browser.progressBar.getVisibility());
        chrome.onProgressChanged(webView, 100);
        assertEquals(View.GONE, overlay.browser.progressBar.getVisibility());

        //back and forward as the history allows
        WebViewClient client = web(overlay).getWebViewClient();
        // canGoBack is true and canGoForward false, so after the page finishes the back button
        // shows and forward stays INVISIBLE, keeping its place.
        web(overlay).setCanGoBack(true);
        client.onPageFinished(webView, "https://example.com/a");
        idle();
        assertEquals(View.VISIBLE, overlay.backButton.getVisibility());
        assertEquals(View.INVISIBLE, overlay.forwardButton.getVisibility());
        overlay.backButton.performClick();
        assertEquals(1, web(overlay).getGoBackInvocations());
        webView.loadUrl("https://example.com/b");
        overlay.refreshButton.performClick();
        // Refresh reloads the browser's own url, still /a, not the web view's last loaded URL.
        assertEquals("https://example.com/a", web(overlay).getLastLoadedUrl());
        //after a link, refresh loads the page that it led to
        pageStarted(overlay, "https://example.com/b");
        overlay.refreshButton.performClick();
        assertEquals("https://example.com/b", web(overlay).getLastLoadedUrl());

        client.onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", "https://nowhere.example/");
        // The error page is loaded as data: the description, a space, then the failing URL.
        assertEquals("net::ERR_NAME_NOT_RESOLVED https://nowhere.example/", web(overlay).getLastLoadData().data);
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/c"));
        // An https link stays in the web view; the market link returns true and is handed to an
        // activity.
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=x"));
        Intent handedOn = shadowOf(app()).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=x"), handedOn.getData());
        //started from the service, it needs a task of its own
        assertTrue((handedOn.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    //the favourite dialog's fields
    static EditText field(int id) {
        return ShadowAlertDialog.getLatestAlertDialog().findViewById(id);
    }

    @Test
    public void addAndRemoveAFavourite() {
        OnlineOverlay overlay = play("https://example.com/");
        pageStarted(overlay, "https://example.com/");
        overlay.favouriteButton.performClick();
        idle();
        //the title that only repeats the URL is cleared, and an empty title is refused
        assertEquals("", field(R.id.pageTitle).getText().toString());
        assertEquals("https://example.com/", field(R.id.pageUrl).getText().toString());
        MainActivityTest.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        // With an empty title, the positive button toasts and saves nothing.
        assertEquals(app().getString(R.string.enterTitleFirst), ShadowToast.getTextOfLatestToast());

        overlay.favouriteButton.performClick();
        idle();
        field(R.id.pageTitle).setText("Example");
        // A typed URL replaces the page's URL, and the files below are named after it.
        field(R.id.pageUrl).setText("a.com");
        MainActivityTest.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(app().getString(R.string.favouriteAdded), ShadowToast.getTextOfLatestToast());
        File folder = new File(Environment.getExternalStorageDirectory(), ".BGvideo");
        // The favourite is stored as a .bgvb file and a .bgvi file with the same name in .BGvideo
        // on external storage.
        assertTrue(new File(folder, "974699111109.bgvb").exists());
        assertTrue(new File(folder, "974699111109.bgvi").exists());

        //on a page that is a favourite: the filled icon and the remove dialog
        pageStarted(overlay, "a.com");
        // On the saved URL the icon is the filled one, with an opaque centre.
        assertEquals(255, Color.alpha(favouriteCentre(overlay)));
        overlay.favouriteButton.performClick();
        idle();
        assertEquals(app().getString(R.string.sureToRemoveFavourite), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        MainActivityTest.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(app().getString(R.string.favouriteRemoved), ShadowToast.getTextOfLatestToast());
        // Removing the favourite deletes its .bgvb file, and the icon goes back to the outlined
        // one.
        assertFalse(new File(folder, "974699111109.bgvb").exists());
        assertEquals(0, Color.alpha(favouriteCentre(overlay)));
    }

    @Test
    public void backgroundOnlyForPagesThatCanPlayThere() {
        OnlineOverlay overlay = play("https://m.youtube.com/watch?v=1");
        pageStarted(overlay, "https://m.youtube.com/watch?v=1");
        // m.youtube.com ends with .youtube.com, one of the hosts that cannot play in the
        // background, so offline stays false and backgrounding is refused.
        assertFalse(overlay.browser.offline);
        overlay.browser.backgroundUrlButton.performClick();
        assertEquals(app().getString(R.string.hidingNotAllowed), ShadowToast.getTextOfLatestToast());
        assertFalse(overlay.browser.hidden);
        // The minimum width is 4/5 of the toolbar here, e.g. 240 for a 300 wide toolbar.
        assertEquals(4 * overlay.browser.toolbarWidth / 5, overlay.browser.minWidth);

        pageStarted(overlay, "https://example.com/video");
        assertTrue(overlay.browser.offline);
        overlay.browser.backgroundUrlButton.performClick();
        assertTrue(overlay.browser.hidden);
        // On another host, backgrounding is allowed and the minimum width is 2/3 of the toolbar,
        // e.g. 200 for 300.
        assertEquals(2 * overlay.browser.toolbarWidth / 3, overlay.browser.minWidth);
    }

    //the online player's window is kept on screen
    @Test
    public void dragKeepsTheBrowserOnScreen() {
        OnlineOverlay overlay = play("https://example.com/");
        OfflinePlayerTest.drag(overlay.browser.toolbar, -1000, 0);
        // A 1000 pixel drag to the left stops at minus half of the screen width less the video
        // width, with no preference set.
        assertEquals(-(overlay.browser.screenWidth - overlay.browser.webView.getWidth()) / 2, overlay.browser.windowParams.x);
    }
}
