package weltetor.videofloatingplayerlib;

import java.net.URI;
import java.util.Locale;

/**
 * Tells whether a page can keep playing once the floating player goes to the background. Packed
 * into BGvideoLib.jar, which the app loads and calls by reflection.
 */
public class CheckBackgroundable {
    //hosts whose players stop once their page is hidden; their subdomains count as them
    static final String[] INVALID_HOSTS = {"youtube.com", "youtu.be", "facebook.com", "dailymotion.com", "vimeo.com"};

    //host of the page, null for a URL without one
    String host;

    public CheckBackgroundable(String url) {
        try {
            host = new URI(url).getHost();
        } catch (Exception e) {
            host = null;
        }
        if (host != null) {
            host = host.toLowerCase(Locale.ROOT);
        }
    }

    public String[] getInvalidHosts() {
        return INVALID_HOSTS.clone();
    }

    public Boolean isValidBackgroundSite() {
        if (host != null) {
            for (String invalidHost : INVALID_HOSTS) {
                if (host.equals(invalidHost) || host.endsWith("." + invalidHost)) {
                    return false;
                }
            }
        }
        return true;
    }
}
