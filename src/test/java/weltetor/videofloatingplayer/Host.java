/*
 * Prepares the simulated device that the app's tests run on. app() and idle() reach the
 * Robolectric application and the main looper. The other static helpers fill shadow state that the
 * app reads: storage and overlay permissions, video files with their metadata, a media store
 * provider listing them, and the activity manager's running services. Tests call these setters
 * before they build the activity or service that reads them. They can call them again later to
 * change what the app sees.
 */
package weltetor.videofloatingplayer;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in a run, given to Robolectric's shadows: permissions, the media store and its
 * files' metadata, and the running services.
 */
class Host {
    /**
     * Robolectric's application for the current test; tests use it for preferences, system
     * services, strings and the intents that were started.
     */
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper's tasks that are due now; delayed messages stay queued, so tests that
     * need time to pass call idleFor instead.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    //asynchronous tasks run at once; their results still wait for the main looper
    static void runTasksAtOnce() {
        // Swaps the executor behind Robolectric's paused AsyncTask shadow; without this,
        // background work would not have run when an activity's setup returns.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable task) {
                // Runs on the calling thread, so the task's background work finishes inside
                // execute, before the call that started it returns.
                task.run();
            }
        });
    }

    /**
     * Both storage permissions go to the application shadow, so the tests that need the video list
     * or a player start past the permission page.
     */
    static void grantPermissions() {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Overlay drawing is a setting, not a runtime permission, so it goes through the settings
        // shadow; a test can turn it off again later.
        ShadowSettings.setCanDrawOverlays(true);
    }

    //a video file of the given size on external storage, with the metadata that the media framework would read
    static File video(String name, int bytes, String width, String height, String durationMs) throws IOException {
        // The file goes at the root of the shadow external storage, and its absolute path is the
        // key that both the metadata and the media store cursor use.
        File file = new File(Environment.getExternalStorageDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Only the length matters: 1536 zero bytes give a file that the list shows as 1536 /
            // 1024 = 1.50 KB.
            out.write(new byte[bytes]);
        }
        // The retriever shadow finds these strings only when the app opens this exact absolute
        // path; width, height and duration are strings, as the real retriever returns them.
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, width);
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, height);
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, durationMs);
        return file;
    }

    //the media store lists the videos whose files still exist
    static void mediaStore(final File... videos) {
        // Any query the app sends through its content resolver to the media store authority
        // reaches this provider; the URI and selection are ignored.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
                // Each row holds one value, the path, so the app's projection must have exactly
                // one column; MatrixCursor.addRow throws when the counts differ.
                MatrixCursor cursor = new MatrixCursor(projection);
                // exists() is checked on every query, not at registration, so a deleted file drops
                // out the next time the app lists videos.
                for (File video : videos)
                    if (video.exists())
                        cursor.addRow(new Object[]{video.getAbsolutePath()});
                return cursor;
            }

            @Override
            public String getType(Uri uri) {
                // The provider keeps no state beyond the file array, so type lookups, inserts,
                // deletes and updates change nothing.
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] selectionArgs) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
                return 0;
            }
        });
    }

    /**
     * Replaces the running service list with one entry per class given; calling it with none
     * empties the list, as tests do before closing a player.
     */
    static void runningServices(Class<?>... services) {
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (Class<?> service : services) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            // Only the component name is set, built from the application's package and the service
            // class.
            info.service = new ComponentName(app(), service);
            infos.add(info);
        }
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
    }
}
