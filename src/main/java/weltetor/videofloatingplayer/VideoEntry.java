/*
 * Plain holder for one stored video: title, url, thumbnail and mode.
 */
package weltetor.videofloatingplayer;

import android.graphics.Bitmap;

public class VideoEntry {
    String title;
    String url;
    Bitmap thumbnail;
    int mode;
}
