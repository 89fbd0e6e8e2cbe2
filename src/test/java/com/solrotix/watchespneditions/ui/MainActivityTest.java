/*
 * Drives MainActivity through Robolectric against a local HTTP server that answers the app's
 * bootstrap_url with stubs/bootstrap.json, whose status and body each test may change before
 * starting the activity. Every start waits through Start.awaitMainThread for the background fetch
 * to post back, so assertions see the finished screen: the WebView inside webViewHolder, the
 * subNavBar tabs and any dialog shown under the tag dialog. The tests cover startup, offline and
 * failed fetches, deeplinks, tabs and back, pause, fullscreen video, permissions and link routing.
 */
package com.solrotix.watchespneditions.ui;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solrotix.watchespneditions.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the screen does, through MainActivity as Android starts it, against the bootstrap stand-in
 * (stubs/bootstrap.json) served where the app's bootstrap_url points.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The URL the app loads at startup for the served bootstrap, as the first test asserts; SCORES
     * and VIDEO are what the second and third tabs load.
     */
    private static final String SITE = "http://127.0.0.1:8765/";
    private static final String SCORES = SITE + "scores";
    private static final String VIDEO = SITE + "video";
    /**
     * Deeplink prefix; open() appends an action and query such as showPlayer?id=42 and sends the
     * result in a VIEW intent.
     */
    private static final String LINK = "editions://x-callback-url/";
    /**
     * A Play Store URL that the WebView client hands to another app instead of loading it in the
     * page.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=app";

    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    /**
     * Volatile because the server thread reads status and body on each request while tests change
     * them; a change applies to the next fetch, so tests make it before start().
     */
    private volatile int status = 200;
    private volatile String body;

    @Before
    public void serveBootstrap() throws Exception {
        // A relative path, so the tests must run with the module folder as working directory.
        body = new String(Files.readAllBytes(Paths.get("stubs/bootstrap.json")), StandardCharsets.UTF_8);
        URL url = new URL(context.getString(R.string.bootstrap_url));
        // Binds the host and port of bootstrap_url so the app's own fetch reaches this server; a
        // URL without an explicit port would give -1 and make InetSocketAddress throw.
        server = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        server.createContext(url.getPath(), exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The body goes out with any status; for 500 the app still fails because
            // HttpURLConnection throws when its input stream is read.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // A test may already have stopped and cleared the server to make the fetch fail.
        if (server != null) {
            // Stops without delay so the next test can bind the same port.
            server.stop(0);
        }
    }

    private ActivityController<MainActivity> start(Intent intent) throws InterruptedException {
        // setup() drives the activity to resumed; awaitMainThread then waits for the bootstrap
        // fetch to post its result so the screen is complete.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        Start.awaitMainThread();
        return controller;
    }

    private MainActivity start() throws InterruptedException {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
    }

    private MainActivity open(String deeplink) throws InterruptedException {
        return start(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK + deeplink))).get();
    }

    private static WebView webView(MainActivity activity) {
        // The WebView is the first child of webViewHolder; getChildAt gives null when the holder
        // is empty, as in the offline test.
        return (WebView)((ViewGroup)activity.findViewById(R.id.webViewHolder)).getChildAt(0);
    }

    private static String loaded(MainActivity activity) {
        // The shadow records loadUrl calls and fetches nothing, so this is the last URL the app
        // asked for.
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    private static TabLayout tabs(MainActivity activity) {
        return activity.findViewById(R.id.subNavBar);
    }

    private static AlertDialog dialog(MainActivity activity) {
        // Finds the DialogFragment the app shows under the tag dialog; if there is none this ends
        // in NullPointerException.
        return (AlertDialog)((DialogFragment)activity.getFragmentManager().findFragmentByTag("dialog")).getDialog();
    }

    @Test
    public void startOnlineShowsTheSiteUnderOneTabPerItem() throws Exception {
        MainActivity activity = start();

        assertEquals("Editions Latam", activity.getSupportActionBar().getTitle());
        assertEquals(SITE, loaded(activity));
        TabLayout tabs = tabs(activity);
        assertEquals(3, tabs.getTabCount());
        assertEquals(Arrays.asList("Home", "Scores", "Video"),
                Arrays.asList(tabs.getTabAt(0).getText(), tabs.getTabAt(1).getText(), tabs.getTabAt(2).getText()));
        assertEquals(200, tabs.getTabAt(0).getIcon().getIntrinsicWidth());
    }

    @Test
    public void anItemWithNoIconGetsNoTabAndTheOthersKeepTheirLinks() throws Exception {
        // After the scores item is renamed only two tabs remain, and the second must load VIDEO,
        // so a dropped item may not shift another item's link onto the wrong tab.
        body = body.replace("\"name\": \"scores\"", "\"name\": \"nothing\"");
        MainActivity activity = start();

        TabLayout tabs = tabs(activity);
        assertEquals(2, tabs.getTabCount());
        tabs.getTabAt(1).select();
        assertEquals(VIDEO, loaded(activity));
    }

    @Test
    public void startOfflineShowsNoNetworkAndRetryRerunsTheStartup() throws Exception {
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager network = shadowOf(manager);
        NetworkInfo online = manager.getActiveNetworkInfo();
        // A null active network makes NetworkUtils.hasInternet false; the original info is kept so
        // the device can go back online before Retry.
        network.setActiveNetworkInfo(null);
        MainActivity activity = start();

        assertEquals(context.getString(R.string.error_no_network), shadowOf(dialog(activity)).getMessage());
        // No WebView is added while offline.
        assertNull(webView(activity));

        network.setActiveNetworkInfo(online);
        // Retry reruns the startup, including a new fetch, so the test waits for the main thread
        // again before checking.
        dialog(activity).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.awaitMainThread();
        assertEquals(SITE, loaded(activity));
    }

    @Test
    public void aBootstrapThatCannotBeHadShowsErrorLoadingAndRetryFetchesItAgain() throws Exception {
        String errorLoading = context.getString(R.string.error_loading);
        // Three ways the fetch can fail, all ending in error_loading: a 500 status, a cut-off JSON
        // body, and no server at all.
        status = 500;
        MainActivity activity = start();
        assertEquals(errorLoading, shadowOf(dialog(activity)).getMessage());
        status = 200;
        dialog(activity).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Start.awaitMainThread();
        assertEquals(SITE, loaded(activity));

        // Cut-off JSON makes Gson throw while parsing.
        body = "{ \"edition\": ";
        assertEquals(errorLoading, shadowOf(dialog(start())).getMessage());

        server.stop(0);
        // Clearing the field keeps stopServer from stopping the server twice.
        server = null;
        assertEquals(errorLoading, shadowOf(dialog(start())).getMessage());
    }

    @Test
    public void showPlayerDeeplinkLoadsThePlayer() throws Exception {
        // showPlayer maps its query onto the site's watch/player page: id alone or channel alone
        // is passed on, id wins when both are given, and any other action leaves the site's start
        // page.
        assertEquals(SITE + "watch/player?id=42", loaded(open("showPlayer?id=42")));
        assertEquals(SITE + "watch/player?channel=7", loaded(open("showPlayer?channel=7")));
        assertEquals(SITE + "watch/player?id=42", loaded(open("showPlayer?channel=7&id=42")));
        assertEquals(SITE, loaded(open("showSomething?id=42")));
    }

    @Test
    public void openBrowserDeeplinkOpensTheUrlOutsideTheApp() throws Exception {
        // The target URL is encoded once more for the query, so its %2B travels as %252B; the
        // started intent carrying %2B shows the app decodes the parameter exactly once.
        MainActivity activity = open("openBrowser?url=" + URLEncoder.encode("https://example.org/news?q=a%2Bb", "UTF-8"));

        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/news?q=a%2Bb", browser.getDataString());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        // Opening the browser does not change what the WebView shows.
        assertEquals(SITE, loaded(activity));

        // An ftp target starts nothing, and neither does an https one once the bootstrap sets
        // allowOpenBrowser to false, which the next open() fetches.
        assertNull(shadowOf(open("openBrowser?url=ftp%3A%2F%2Fexample.org%2F")).getNextStartedActivity());
        body = body.replace("\"allowOpenBrowser\": true", "\"allowOpenBrowser\": false");
        assertNull(shadowOf(open("openBrowser?url=https%3A%2F%2Fexample.org%2F")).getNextStartedActivity());
    }

    @Test
    public void selectingATabLoadsItsLinkAndReselectingReloadsIt() throws Exception {
        MainActivity activity = start();
        TabLayout.Tab scores = tabs(activity).getTabAt(1);

        scores.select();
        assertEquals(SCORES, loaded(activity));
        // A direct loadUrl acts as navigation inside the page, after which reselecting the tab
        // must load its link again.
        webView(activity).loadUrl(SCORES + "/live");
        scores.select();
        assertEquals(SCORES, loaded(activity));
    }

    @Test
    public void backGoesBackAndSelectsTheTabWithoutLoadingIt() throws Exception {
        MainActivity activity = start();
        TabLayout tabs = tabs(activity);
        WebView webView = webView(activity);
        ShadowWebView history = shadowOf(webView);
        tabs.getTabAt(1).select();
        // History entries are pushed onto the shadow by hand: SITE, SCORES, then SCORES/live.
        history.pushEntryToHistory(SITE);
        history.pushEntryToHistory(SCORES);
        webView.loadUrl(SCORES + "/live");
        history.pushEntryToHistory(SCORES + "/live");

        // Back onto the page of the tab that is already selected.
        activity.onBackPressed();
        // Going back selects the tab for the page it lands on without calling loadUrl, so the last
        // loaded URL stays SCORES/live.
        assertEquals(SCORES + "/live", history.getLastLoadedUrl());
        tabs.getTabAt(2).select();
        assertEquals(VIDEO, history.getLastLoadedUrl());
        history.pushEntryToHistory(VIDEO);

        activity.onBackPressed();
        // Back from VIDEO lands on a scores page, so tab 1 is selected again, still without a new
        // loadUrl.
        assertTrue(tabs.getTabAt(1).isSelected());
        assertEquals(VIDEO, history.getLastLoadedUrl());
        activity.onBackPressed();
        // Every back press went to WebView.goBack and none finished the activity; only the home
        // item does.
        assertEquals(3, history.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseStopsThePagesVideos() throws Exception {
        // Starts with MAIN and no launcher category, and keeps the controller so pause() can be
        // driven.
        ActivityController<MainActivity> controller = start(new Intent(Intent.ACTION_MAIN));

        controller.pause();
        // onPause hands script to the page as a javascript: URL, which is what the shadow records
        // last.
        assertTrue(loaded(controller.get()).startsWith("javascript:"));
    }

    @Test
    public void fullscreenVideoCoversTheContentUntilHidden() throws Exception {
        MainActivity activity = start();
        WebView webView = webView(activity);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        View video = new View(activity);
        int[] hidden = new int[2];

        // Showing a custom view puts it into the content frame, hides the action bar and the
        // WebView and keeps the screen on; hidden counts the calls of each view's callback.
        chrome.onShowCustomView(video, () -> hidden[0]++);
        assertSame(activity.findViewById(android.R.id.content), video.getParent());
        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(View.GONE, webView.getVisibility());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

        // A second show while one is up is refused by calling its callback at once, leaving the
        // first view's count at 0.
        chrome.onShowCustomView(new View(activity), () -> hidden[1]++);
        assertEquals(Arrays.asList(0, 1), Arrays.asList(hidden[0], hidden[1]));

        chrome.onHideCustomView();
        // Advances the main looper by a second so work the hide step posts can run before the
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(video.getParent());
        // Hiding removes the view, calls the first callback once and restores the bar, the WebView
        // and the window flags.
        assertEquals(1, hidden[0]);
        assertTrue(activity.getSupportActionBar().isShowing());
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        List<String> answers = new ArrayList<>();
        chrome.onPermissionRequest(permission(answers, PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        chrome.onPermissionRequest(permission(answers, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID,
                PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        // Video capture alone is denied; from the mixed request only PROTECTED_MEDIA_ID is granted
        // and the capture resources are left out.
        assertEquals(Arrays.asList("denied", "granted " + Arrays.asList(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID)), answers);
    }

    /**
     * A PermissionRequest that logs its answer into answers as denied, or as granted plus the
     * granted list, so order and content can be compared.
     */
    private static PermissionRequest permission(final List<String> answers, final String... resources) {
        return new PermissionRequest() {
            @Override
            public Uri getOrigin() {
                return Uri.parse(SITE);
            }

            @Override
            public String[] getResources() {
                return resources;
            }

            @Override
            public void grant(String[] granted) {
                answers.add("granted " + Arrays.asList(granted));
            }

            @Override
            public void deny() {
                answers.add("denied");
            }
        };
    }

    @Test
    public void linksInThePageAreRoutedAndShowProgress() throws Exception {
        MainActivity activity = start();
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // STORE is taken over and started as an outside activity.
        assertTrue(client.shouldOverrideUrlLoading(webView, STORE));
        assertEquals(STORE, shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(webView, LINK + "openBrowser?url=https%3A%2F%2Fexample.org%2F"));
        Intent chrome = shadowOf(activity).getNextStartedActivity();
        // An openBrowser deeplink clicked in the page becomes a VIEW intent aimed at the Chrome
        // package with the decoded URL.
        assertEquals("com.android.chrome", chrome.getPackage());
        assertEquals("https://example.org/", chrome.getDataString());
        // A link to that host is taken over yet starts nothing, while an in-site link such as
        // SCORES returns false so the WebView loads it itself.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://www.solrotix.com/"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(client.shouldOverrideUrlLoading(webView, SCORES));

        View progress = activity.findViewById(R.id.progressBar);
        // The progress bar shows from onPageStarted until onPageFinished, then goes INVISIBLE
        // rather than GONE, keeping its space.
        client.onPageStarted(webView, SCORES, null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        client.onPageFinished(webView, SCORES);
        assertEquals(View.INVISIBLE, progress.getVisibility());
    }

    @Test
    public void linksThatNoAppOpensShowAToastOrFallBackToAnyBrowser() throws Exception {
        MainActivity activity = start();
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // With checkActivities on, startActivity throws ActivityNotFoundException when nothing
        // resolves the intent, so only the registered browser can take a VIEW of the example.org
        // page.
        shadowOf(activity.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/")), browser);

        client.shouldOverrideUrlLoading(webView, STORE);
        // No app handles STORE, so the app shows error_app_not_installed as a toast instead.
        assertEquals(context.getString(R.string.error_app_not_installed), ShadowToast.getTextOfLatestToast());
        client.shouldOverrideUrlLoading(webView, LINK + "openBrowser?url=https%3A%2F%2Fexample.org%2F");
        // The Chrome intent finds no activity, so the app tries again without a package and the
        // registered browser takes it.
        assertNull(shadowOf(activity).getNextStartedActivity().getPackage());
    }
}
