/*
 * Handles full-screen video and media permission requests for the web view. When the page asks for
 * a custom view, the video view is laid over the activity content, the web view and action bar are
 * hidden, the status bar is hidden and the screen is kept on; hiding reverses each step and
 * notifies the page through the stored callback. mVideoView marks whether full screen is active,
 * so a second show request is refused at once and a hide without a show does nothing.
 */
package com.solrotix.watchespneditions.ui.views;

import android.graphics.Color;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

public class EditionsWebChromeClient extends WebChromeClient {
    private View mWebView;
    private AppCompatActivity mActivity;
    private View mDecorView;
    private View mVideoView;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;

    private final int fullScreenOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
    private final int nonFullScreenOptions = View.SYSTEM_UI_FLAG_VISIBLE;
    private final int lockFullScreenSleep = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
    private final FrameLayout.LayoutParams FULLSCREEN_LAYOUT_PARAMS = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);

    public EditionsWebChromeClient(AppCompatActivity activity, EditionsWebView webView) {
        mWebView = webView;
        mActivity = activity;
        // The decor view is captured once, at construction, and receives the system UI flags on
        // show and hide.
        mDecorView = mActivity.getWindow().getDecorView();
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Display our custom fullscreen view.
        if (mVideoView != null) {
            // A video is already playing.
            callback.onCustomViewHidden();
            return;
        } else {
            // The callback is kept so onHideCustomView can tell the page the view was dismissed;
            // the black background fills any area the video does not cover.
            mVideoView = view;
            mCustomViewCallback = callback;
            mVideoView.setBackgroundColor(Color.BLACK);
            getRootView().addView(view, FULLSCREEN_LAYOUT_PARAMS);
        }

        mActivity.getWindow().addFlags(lockFullScreenSleep);
        mActivity.getSupportActionBar().hide();
        mDecorView.setSystemUiVisibility(fullScreenOptions);
        mWebView.setVisibility(View.GONE);
    }

    @Override
    public void onHideCustomView() {
        // Hide our custom fullscreen view.
        if (mVideoView == null) {
            return;
        }
        mVideoView.setVisibility(View.GONE);
        // Remove our fullscreen view from the activity's content view.
        getRootView().removeView(mVideoView);
        // Set our fullscreen view instance to null.
        mVideoView = null;
        // The stored callback is notified only once the view is detached and mVideoView cleared.
        mCustomViewCallback.onCustomViewHidden();

        // SYSTEM_UI_FLAG_VISIBLE (0) clears all system UI flags, not only FULLSCREEN.
        mDecorView.setSystemUiVisibility(nonFullScreenOptions);
        mActivity.getWindow().clearFlags(lockFullScreenSleep);
        mActivity.getSupportActionBar().show();
        mWebView.setVisibility(View.VISIBLE);
    }

    // Grants protected media (DRM) alone when it is among the requested resources.
    @Override
    public void onPermissionRequest(final PermissionRequest request) {
        // Requests without protected media fall to the base handling.
        final String[] requestedResources = request.getResources();
        for (int i = 0; i < requestedResources.length; i++) {
            if (PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID.equals(requestedResources[i])) {
                request.grant(new String[] {PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID});
                return;
            }
        }
        super.onPermissionRequest(request);
    }

    private ViewGroup getRootView() {
        // android.R.id.content is the frame holding the activity layout, so the video is laid over
        // all of it.
        return mActivity.findViewById(android.R.id.content);
    }
}
