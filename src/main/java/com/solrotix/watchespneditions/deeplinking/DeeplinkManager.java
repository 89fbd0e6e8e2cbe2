/*
 * Turns an incoming deeplink URI into a URL to load, using the configuration's deeplink templates.
 * A player path with an id or channel parameter fills the matching template. A browser path
 * returns its url parameter only when that value has an http or https scheme. Any other input
 * yields null, which callers treat as keeping their default.
 */
package com.solrotix.watchespneditions.deeplinking;

import android.net.Uri;

import com.solrotix.watchespneditions.bootstrap.Bootstrap;

import static com.solrotix.watchespneditions.utils.LogUtils.LOGD;
import static com.solrotix.watchespneditions.utils.LogUtils.LOGE;
import static com.solrotix.watchespneditions.utils.LogUtils.makeLogTag;

public class DeeplinkManager {
    private static DeeplinkManager instance = null;
    private static final String TAG = makeLogTag(DeeplinkManager.class);

    /**
     * Lazily creates the shared instance; the class keeps no per-instance state.
     */
    public static DeeplinkManager getInstance() {
        if (instance == null) {
            instance = new DeeplinkManager();
        }

        return instance;
    }

    public String parseDeeplink(Uri deeplink, Bootstrap bootstrap) {
        String urlPath;

        // Paths are compared exactly, so '/showPlayer/' or a different letter case falls through
        // to null. When both id and channel are present, id wins.
        if (deeplink.getPath().equals("/showPlayer")) {
            if (deeplink.getQueryParameter("id") != null) {
                urlPath = bootstrap.edition.deeplinkUrls.get("id");
                urlPath = createPlayerUrl(urlPath, deeplink.getQueryParameter("id"));
                LOGD(TAG, "Deeplinking to play id " + deeplink.getQueryParameter("id"));
                return urlPath;
            }

            if (deeplink.getQueryParameter("channel") != null) {
                urlPath = bootstrap.edition.deeplinkUrls.get("channel");
                urlPath = createPlayerUrl(urlPath, deeplink.getQueryParameter("channel"));
                LOGD(TAG, "Deeplinking to play channel " + deeplink.getQueryParameter("channel"));
                return urlPath;
            }
        } else if (deeplink.getPath().equals("/openBrowser")) {
            if (deeplink.getQueryParameter("url") != null) {
                LOGD(TAG, "Deeplinking to open browser " + deeplink.getQueryParameter("url"));
                // getQueryParameter has already decoded the value; it is not decoded again.
                String target = deeplink.getQueryParameter("url");
                String scheme = Uri.parse(target).getScheme();
                if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                    return target;
                }
            }
        }

        LOGE(TAG, "Invalid Deeplink: " + deeplink);
        return null;
    }

    /**
     * Substitutes the id into the template with String.format, so a template 'x/%s' with id 42
     * gives 'x/42'.
     */
    private String createPlayerUrl(String urlTemplate, String id) {
        return String.format(urlTemplate, id);
    }
}
