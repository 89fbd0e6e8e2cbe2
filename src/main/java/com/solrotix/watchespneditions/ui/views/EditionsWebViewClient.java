/*
 * Web view client that shows a progress bar while pages load and intercepts some navigation. URLs
 * with the two listed prefixes are handed to another app through a VIEW intent, openBrowser
 * callback URLs are parsed through DeeplinkManager and opened externally when the bootstrap allows
 * it, and one exact URL is blocked; each of these returns true so the web view does not load it.
 * Everything else loads in place.
 */
package com.solrotix.watchespneditions.ui.views;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.solrotix.watchespneditions.R;
import com.solrotix.watchespneditions.bootstrap.BootstrapManager;
import com.solrotix.watchespneditions.deeplinking.DeeplinkManager;

import static com.solrotix.watchespneditions.utils.LogUtils.LOGD;
import static com.solrotix.watchespneditions.utils.LogUtils.makeLogTag;

public class EditionsWebViewClient extends WebViewClient {
    private static final String TAG = makeLogTag(EditionsWebViewClient.class);
    private ProgressBar mProgressBar;
    private Context context;

    public EditionsWebViewClient(Context context) {
        this.context = context;
        // The context must be an Activity whose layout contains the progress bar; any other
        // context makes the cast throw.
        mProgressBar = ((Activity)context).findViewById(R.id.progressBar);
        mProgressBar.setIndeterminate(true);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        mProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        mProgressBar.setVisibility(View.INVISIBLE);
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Both overloads feed the same string check: the request form on API 24 and later, the
        // string form on older releases.
        return shouldOverrideUrlLoading(request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return shouldOverrideUrlLoading(url);
    }

    private boolean shouldOverrideUrlLoading(String url) {
        LOGD(TAG, "Override Url: " + url);
        // Failure to start the activity, for example when no app handles the link, shows a toast;
        // the URL is consumed either way.
        if (url.startsWith("https://play.google.com/") || url.startsWith("sportscenter://")) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e) {
                Toast.makeText(context, context.getString(R.string.error_app_not_installed), Toast.LENGTH_SHORT).show();
            }

            return true;
        } else if (url.contains("x-callback-url/openBrowser")) {
            // A null flag counts as allowed. When it is false or parseDeeplink returns null, the
            // URL is still consumed and nothing opens.
            if (BootstrapManager.getBootstrap().allowOpenBrowser == null || BootstrapManager.getBootstrap().allowOpenBrowser) {
                Uri deeplink = Uri.parse(url);
                String newUrl = DeeplinkManager.getInstance().parseDeeplink(deeplink, BootstrapManager.getBootstrap());
                if (newUrl != null) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW , Uri.parse(newUrl));
                    // Chrome is tried first. If it is not found, the package is cleared and the
                    // system picks a handler. If none exists, a toast shows.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setPackage("com.android.chrome");
                    try {
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        // Chrome browser presumably not installed so allow user to choose instead
                        intent.setPackage(null);
                        try {
                            context.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            Toast.makeText(context, context.getString(R.string.error_app_not_installed), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }

            return true;
        } else if (url.equals("http://www.solrotix.com/")) {
            // Returning true drops this exact address and the web view stays on its current page.
            return true;
        }

        // false lets the web view load the URL itself.
        return false;
    }
}
