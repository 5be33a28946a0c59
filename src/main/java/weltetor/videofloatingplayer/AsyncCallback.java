/*
 * Single-method callback interface that hands back an array of results.
 */
package weltetor.videofloatingplayer;

public interface AsyncCallback {
    void onComplete(Object[] output);
}
