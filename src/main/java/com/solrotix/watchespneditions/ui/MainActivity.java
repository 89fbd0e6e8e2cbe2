/*
 * Hosts the edition's web content in one activity. onCreate installs the custom action bar and
 * passes a VIEW intent's data string to startup, which checks connectivity, creates the web view
 * and fetches the bootstrap. On success the UI-thread callback picks the start URL (site URL or
 * parsed deeplink), attaches the web view and builds icon tabs from the sub-navigation items. Back
 * navigation and the tab listener share mFromBack so that a tab selected during back does not load
 * its link a second time. Retry reruns startup when no web view exists and otherwise reloads the
 * page.
 */
package com.solrotix.watchespneditions.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.WebBackForwardList;
import android.widget.FrameLayout;

import com.amulyakhare.textdrawable.TextDrawable;
import com.crashlytics.android.Crashlytics;
import com.solrotix.watchespneditions.R;
import com.solrotix.watchespneditions.bootstrap.Bootstrap;
import com.solrotix.watchespneditions.bootstrap.BootstrapCallback;
import com.solrotix.watchespneditions.bootstrap.BootstrapManager;
import com.solrotix.watchespneditions.deeplinking.DeeplinkManager;
import com.solrotix.watchespneditions.ui.views.EditionsListener;
import com.solrotix.watchespneditions.ui.views.EditionsTabLayout;
import com.solrotix.watchespneditions.ui.views.EditionsWebChromeClient;
import com.solrotix.watchespneditions.ui.views.EditionsWebView;
import com.solrotix.watchespneditions.ui.views.ErrorMessageDialogFragment;
import com.solrotix.watchespneditions.utils.NetworkUtils;

import io.fabric.sdk.android.Fabric;

import static com.solrotix.watchespneditions.utils.LogUtils.LOGD;
import static com.solrotix.watchespneditions.utils.LogUtils.LOGE;
import static com.solrotix.watchespneditions.utils.LogUtils.makeLogTag;

public class MainActivity extends AppCompatActivity implements EditionsListener {
    private static final String TAG = makeLogTag(MainActivity.class);
    private EditionsWebView mWebView;
    private FrameLayout mWebViewHolder;
    private EditionsTabLayout mSubNavBar;
    /**
     * Set just before onBackPressed selects a tab and cleared by the next onTabSelected; while
     * set, that selection skips loading its link because goBack already navigates there.
     */
    private boolean mFromBack;
    private static final String TAG_DIALOG = "dialog";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_main);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.actionbar);
        String intentUrl = null;
        // Only ACTION_VIEW intents count as deeplinks; a launcher start passes null and the site
        // URL is used.
        if (isDeeplink()) {
            intentUrl = getIntent().getDataString();
        }

        startup(intentUrl);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mWebView != null) {
            // Pauses every video element in the page by running script through loadUrl, so
            // playback stops when the activity leaves the foreground.
            mWebView.loadUrl("javascript: (function () { var vids = document.getElementsByTagName('video'); for( var i = 0; i < vids.length; i++ ){vids.item(i).pause()}})()");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // State is intentionally not saved; each startup performs a full bootstrap.
    }

    @Override
    public void onBackPressed() {
        if (mWebView != null && mWebView.canGoBack()) {
            WebBackForwardList historyList = mWebView.copyBackForwardList();
            // The history entry one before the current index is where goBack will land; canGoBack
            // ensures that index is at least 0.
            String historyUrl = historyList.getItemAtIndex(historyList.getCurrentIndex() - 1).getUrl();
            TabLayout.Tab tab = mSubNavBar.getTabForUrl(historyUrl);
            // If that page's path matches a tab other than the selected one, the tab is
            // highlighted without a reload; for example, going back from tab B's page to tab A's
            // path selects A with mFromBack set.
            if (tab != null && !tab.isSelected()) {
                mFromBack = true;
                tab.select();
            }

            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home/up item behaves like the system back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void startup(final String intentUrl) {
        if (NetworkUtils.hasInternet(this)) {
            // The WebView is only created when online, and dropped again if the bootstrap fails.
            // If it is null later, reloadWebView reruns the whole startup.
            mWebView = new EditionsWebView(this);
            CookieManager.getInstance().setAcceptCookie(true);
            initialize(intentUrl);
        } else {
            LOGE(TAG, "No Network Connection Detected");

            ErrorMessageDialogFragment dialog = ErrorMessageDialogFragment.newInstance(getString(R.string.error_no_network));
            dialog.show(this.getFragmentManager(), TAG_DIALOG);
        }
    }

    private void initialize(final String intentUrl) {
        // Success work is posted with runOnUiThread so views are touched on the UI thread
        // whichever thread delivers the callback.
        BootstrapManager.fetchBootstrap(this, new BootstrapCallback() {
            @Override
            public void onSuccess(final Context context, final Bootstrap bootstrap) {
                LOGD(TAG, "Loaded Bootstrap");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mWebViewHolder = findViewById(R.id.webViewHolder);
                        mWebView.setWebChromeClient(new EditionsWebChromeClient(MainActivity.this, mWebView));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
                        }

                        CookieManager.getInstance().acceptCookie();

                        // Default start URL. A deeplink can replace it, except an openBrowser
                        // link, which leaves it in place and instead launches an external browser
                        // when allowOpenBrowser is null or true. A null from parseDeeplink keeps
                        // the site URL.
                        String url = bootstrap.edition.siteUrl;
                        if (isDeeplink() && intentUrl != null) {
                            Uri deeplink =  Uri.parse(intentUrl);
                            String newUrl = DeeplinkManager.getInstance().parseDeeplink(deeplink, bootstrap);
                            if (newUrl != null) {
                                if ("/openBrowser".equals(deeplink.getPath())) {
                                    if (bootstrap.allowOpenBrowser == null || bootstrap.allowOpenBrowser) {
                                        openInBrowser(newUrl);
                                    }
                                } else {
                                    url = newUrl;
                                }
                            }
                        }

                        // The page load starts before the web view is attached to its holder; the
                        // subnav and title follow, so tabs exist only after a successful
                        // bootstrap.
                        mWebView.loadUrl(url);
                        mWebViewHolder.addView(mWebView);
                        setUpSubNav(bootstrap, context);
                        getSupportActionBar().setTitle(bootstrap.edition.branding.name);
                        getSupportActionBar().setDisplayShowTitleEnabled(true);
                    }
                });
            }

            @Override
            public void onFailure() {
                LOGE(TAG, "Failed to load Bootstrap");
                mWebView = null;

                ErrorMessageDialogFragment dialog = ErrorMessageDialogFragment.newInstance(getString(R.string.error_loading));
                dialog.show(MainActivity.this.getFragmentManager(), TAG_DIALOG);
            }
        });
    }

    private void setUpSubNav(final Bootstrap bootstrap, final Context context) {
        mSubNavBar = findViewById(R.id.subNavBar);

        // A missing subnav or item list leaves the bar with no tabs, but the selection listener is
        // still attached.
        if (bootstrap.subnav != null && bootstrap.subnav.items != null) {
            for (final Bootstrap.NavItem item : bootstrap.subnav.items) {
                // Each item's name selects a string resource 'icon_<name>' holding its glyph; when
                // no such resource exists the id is 0, getString throws, and the catch skips that
                // item, so it gets no tab.
                int id = getStringIdentifier(context, "icon_" + item.name);
                try {
                    String icon = getResources().getString(id);

                    // The icon font from assets draws the glyph in black at size 140 on a 200 by
                    // 200 transparent square.
                    Typeface espnFont = Typeface.createFromAsset(context.getAssets(), "fonts/ESPN-Icon-Font.ttf");
                    TextDrawable drawable = TextDrawable.builder()
                            .beginConfig()
                            .textColor(Color.BLACK)
                            .width(200)
                            .height(200)
                            .fontSize(140)
                            .useFont(espnFont)
                            .endConfig()
                            .buildRect(icon, Color.TRANSPARENT);


                    // The tag stores the item link; tab selection loads it and getTabForUrl
                    // compares its path.
                    TabLayout.Tab tab = mSubNavBar.newTab().setTag(item.link);
                    tab.setIcon(drawable);
                    tab.setText(item.label);
                    mSubNavBar.addTab(tab);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        mSubNavBar.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (!mFromBack) {
                    // The tab's tag is its item's link; items without an icon have no tab.
                    String url = tab.getTag().toString();
                    mWebView.loadUrl(url);
                }
                mFromBack = false;
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Reselecting the current tab reloads its link, regardless of mFromBack.
                String url = tab.getTag().toString();
                mWebView.loadUrl(url);
            }
        });
    }

    /**
     * If there is no WebView because startup ran offline or the bootstrap failed, a retry reruns
     * the full startup, including the bootstrap fetch.
     */
    private void reloadWebView() {
        // With a web view, only connectivity is rechecked: online reloads the current page,
        // offline shows the no-network dialog again.
        if (mWebView != null) {
            if (NetworkUtils.hasInternet(this)) {
                mWebView.reload();
            } else {
                LOGE(TAG, "No Network Connection Detected");

                ErrorMessageDialogFragment dialog = ErrorMessageDialogFragment.newInstance(getString(R.string.error_no_network));
                dialog.show(this.getFragmentManager(), TAG_DIALOG);
            }
        } else {
            startup(null);
        }
    }

    @Override
    public void retry() {
        reloadWebView();
    }

    /**
     * Looks up a string resource id by name in this app's package; returns 0 when no such resource
     * exists.
     */
    public static int getStringIdentifier(Context context, String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }

    private boolean isDeeplink() {
        return Intent.ACTION_VIEW.equals(getIntent().getAction());
    }

    /**
     * The BROWSABLE category limits handlers to those that accept links from a browser; when no
     * handler exists the failure is only logged.
     */
    private void openInBrowser(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LOGE(TAG, "No browser available for " + url);
        }
    }
}
