/*
 * Builds the intent from the link property, starts MainActivity through setup(), then reads the
 * title, loaded URL, tab labels, any showing dialog and every started intent from the shadows.
 * awaitMainThread is shared with MainActivityTest, which calls it after each start and Retry so
 * the background fetch's result is on screen before anything is read.
 */
package com.solrotix.watchespneditions.ui;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.solrotix.watchespneditions.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app here, where Robolectric is Android: launches MainActivity as the launcher would
 * (MAIN), or with a VIEW intent for the deeplink given as -Dlink, lets the bootstrap load, and
 * prints what the screen then shows. Not a test: the README's start command runs it, with the
 * bootstrap stand-in (stubs/bootstrap.json) served at the app's bootstrap_url.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws InterruptedException {
        String link = System.getProperty("link", "");
        // An empty or absent link gives the launcher intent; any other value is parsed as the
        // deeplink URI.
        Intent intent = link.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        awaitMainThread();

        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        ViewGroup holder = activity.findViewById(R.id.webViewHolder);
        // The holder can be empty, as when offline, and then the WebView line is skipped.
        if (holder.getChildCount() > 0) {
            System.out.println("WebView: " + shadowOf((WebView)holder.getChildAt(0)).getLastLoadedUrl());
        }
        TabLayout tabs = activity.findViewById(R.id.subNavBar);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("Tab: " + tabs.getTabAt(i).getText());
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog may already be dismissed, so only a showing one is printed.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getMessage());
        }
        // Drains the queue of started intents, printing each in intent URI form.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            System.out.println("Started outside the app: " + started.toUri(0));
        }
    }

    /**
     * Runs what waits on the main thread, waits until another thread (the bootstrap fetch) posts
     * work to it, then runs that too.
     */
    static void awaitMainThread() throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.idle();
        // Polls every 20 ms for at most 250 rounds, about 5 seconds, and stops as soon as another
        // thread posts to the looper; if nothing comes it just goes on.
        for (int i = 0; i < 250 && looper.isIdle(); i++) {
            Thread.sleep(20);
        }
        // Only work posted by then is run, so a later second post would be missed.
        looper.idle();
    }
}
