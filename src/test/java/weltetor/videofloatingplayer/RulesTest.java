/*
 * Robolectric tests that pin down the app's rules, not its screens: how VideoStorage turns URLs
 * into file keys and saves, loads and removes entries under the .BGvideo folder; how OnlinePlayer
 * and ExternalReceiver turn typed text into URLs; how VideoListAdapter formats durations and file
 * sizes; which hosts CheckBackgroundable refuses; and how FloatingPlayer keeps a position on
 * screen. Each test builds its own objects. The storage test runs in order, since each step counts
 * files and entries left by the one before it.
 */
package weltetor.videofloatingplayer;

import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import weltetor.videofloatingplayerlib.CheckBackgroundable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static weltetor.videofloatingplayer.Host.app;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void fileKeys() {
        VideoStorage storage = new VideoStorage();
        // Each character becomes its decimal character code with no padding, so h, t, t, p give
        // 104, 116, 116, 112. In the next case ':' adds 58 and each slash adds 32 as a space,
        // giving 18 digits; the 'e' (101) is then cut to "10" to make 20.
        assertEquals("104116116112", storage.toFileKey("http"));
        //slashes count as spaces, and the key keeps 20 digits of the first ten characters
        assertEquals("10411611611258323210", storage.toFileKey("http://example.com/"));
        // An empty URL gives an empty key rather than an error.
        assertEquals("", storage.toFileKey(""));
    }

    @Test
    public void entriesSaveLoadAndRemove() throws Exception {
        VideoStorage storage = new VideoStorage();
        // A 3x3 bitmap is enough to check later, by its width, that the thumbnail survives a save
        // and a load.
        Bitmap icon = Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888);
        assertTrue(storage.saveEntry(1, "First", "https://example.com/", icon));
        //the same URL again gets a file of its own
        assertTrue(storage.saveEntry(1, "Second", "https://example.com/", icon));
        // Both saves are counted, so the second one did not overwrite the first.
        assertEquals(2, storage.listVideoFiles().length);
        //entries of another mode are not loaded
        try (FileWriter other = new FileWriter(new File(Environment.getExternalStorageDirectory(), ".BGvideo/other.bgvb"))) {
            // The file is written by hand in KEY: value lines; its MODE of 2 is what must keep it
            // out of the loaded entries.
            other.write("MODE: 2\nTITLE: Other\nURL: https://other.example/");
        }

        // The order of loaded entries is not fixed, so the "First" entry is picked by its title.
        Vector<VideoEntry> entries = storage.loadEntries();
        assertEquals(2, entries.size());
        VideoEntry entry = entries.get(0).title.equals("First") ? entries.get(0) : entries.get(1);
        assertEquals(1, entry.mode);
        assertEquals("https://example.com/", entry.url);
        assertEquals(3, entry.thumbnail.getWidth());
        // The URL of the mode-2 file is not found either, so hasUrl ignores other modes just as
        // loadEntries does.
        assertTrue(storage.hasUrl("https://example.com/"));
        assertFalse(storage.hasUrl("https://other.example/"));

        // removeByUrl reports false when nothing matches, and true once it has removed an entry.
        assertFalse(storage.removeByUrl("https://nowhere.example/"));
        assertTrue(storage.removeByUrl("https://example.com/"));
        // Before the removal there were three files: the two saves and the mode-2 file. Two files
        // and one loadable entry remain, so a single duplicate is deleted, not both.
        assertEquals(2, storage.listVideoFiles().length);
        assertEquals(1, storage.loadEntries().size());

        //many pages of one site, with slashes in their titles, each get files of their own, and in time
        ExecutorService saver = Executors.newSingleThreadExecutor();
        for (int i = 0; i < 8; i++) {
            final int part = i;
            Future<Boolean> saved = saver.submit(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return storage.saveEntry(1, "Part " + part + "/8", "https://example.com/" + part, icon);
                }
            });
            // get throws a TimeoutException after 10 seconds, which fails the test if a save
            // hangs.
            assertTrue(saved.get(10, TimeUnit.SECONDS));
        }
        saver.shutdown();
        // The count is 9: the one entry left after the removal plus the 8 parts, with the mode-2
        // file still excluded.
        assertEquals(9, storage.loadEntries().size());
    }

    @Test
    public void urlsAreNormalised() {
        String[][] cases = {
            {"example.com", "https://example.com"},
            {"http://example.com/a", "http://example.com/a"},
            {"https://example.com/a", "https://example.com/a"},
            {" floating  cats ", "https://www.google.com/search?as_q=floating++cats"},
        };
        for (String[] c : cases) {
            // Both classes must give the same result for every case, so a change to one normaliser
            // needs the same change in the other.
            assertEquals(c[1], new OnlinePlayer().normalizeUrl(c[0]));
            assertEquals(c[1], new ExternalReceiver().normalizeUrl(c[0]));
        }
    }

    @Test
    public void durationsAndSizes() throws Exception {
        // formatDuration reads milliseconds from a string, so an adapter with no paths is enough
        // to test it.
        VideoListAdapter adapter = new VideoListAdapter(app(), new Vector<String>());
        // 3725000 ms is 3725 s, which is 1 h 2 min 5 s. Hours are not padded, as 10:00:00 below
        // also shows, while minutes and seconds take two digits.
        assertEquals("1:02:05", adapter.formatDuration("3725000"));
        assertEquals("10:00:00", adapter.formatDuration("36000000"));
        // 65999 ms is cut down to 65 s, not rounded, so the result is 01:05 with no hours part.
        assertEquals("01:05", adapter.formatDuration("65999"));

        // The lengths are 500 bytes, 3 << 20 = 3145728 bytes and 5 << 30 bytes. They are expected
        // to show with two decimals in 1024-based units.
        long[] lengths = {500, 3L << 20, 5L << 30};
        String[] shown = {"500.00 bytes", "3.00 MB", "5.00 GB"};
        Vector<String> paths = new Vector<>();
        for (long length : lengths) {
            File file = new File(Environment.getExternalStorageDirectory(), length + ".mp4");
            try (RandomAccessFile sparse = new RandomAccessFile(file, "rw")) {
                // setLength gives the file its length without writing any content.
                sparse.setLength(length);
            }
            paths.add(file.getAbsolutePath());
        }
        adapter = new VideoListAdapter(app(), paths);
        for (int i = 0; i < 3; i++) {
            // Each row is built fresh (convertView is null), and its fileSize text must match the
            // expected label.
            TextView size = adapter.getView(i, null, new ListView(app())).findViewById(R.id.fileSize);
            assertEquals(shown[i], size.getText().toString());
        }
    }

    @Test
    public void backgroundablePages() {
        // The refused hosts are expected in exactly this order, asked of a checker built on
        // about:blank.
        assertArrayEquals(new String[]{"youtube.com", "youtu.be", "facebook.com", "dailymotion.com", "vimeo.com"}, new CheckBackgroundable("about:blank").getInvalidHosts());
        String[] invalid = {"https://youtube.com/watch", "https://M.YouTube.com/watch?v=1", "http://youtu.be/x", "https://www.facebook.com/video"};
        for (String url : invalid)
            assertFalse(url, new CheckBackgroundable(url).isValidBackgroundSite());
        // A listed name inside a longer host does not count, so notyoutube.com and
        // youtube.com.example.org pass. Text with no host, such as about:blank or data: URLs,
        // passes too.
        String[] valid = {"https://example.com/", "https://notyoutube.com/", "https://youtube.com.example.org/", "about:blank", "not a url", "data:text/html,hi"};
        for (String url : valid)
            assertTrue(url, new CheckBackgroundable(url).isValidBackgroundSite());
    }

    @Test
    public void clampingToTheScreen() {
        FloatingPlayer player = new FloatingPlayer(app(), 1);
        // The player may move half of the free space to either side of centre. maxY also subtracts
        // the height of the controls.
        int maxX = (player.screenWidth - player.webView.getWidth()) / 2;
        int maxY = (player.screenHeight - player.webView.getHeight() - player.controlsContainer.getHeight()) / 2;
        // A point in range comes back unchanged. Past a bound, each axis is clamped on its own to
        // that bound, keeping its sign (-5000 gives -maxX).
        assertArrayEquals(new int[]{10, -20}, player.clampToScreen(10, -20));
        assertArrayEquals(new int[]{maxX, maxY}, player.clampToScreen(maxX, maxY));
        assertArrayEquals(new int[]{-maxX, maxY}, player.clampToScreen(-5000, 5000));
        assertArrayEquals(new int[]{maxX, -maxY}, player.clampToScreen(5000, -5000));
    }
}
