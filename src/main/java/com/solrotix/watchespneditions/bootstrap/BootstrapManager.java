/*
 * Downloads the bootstrap JSON on a new thread, parses it with Gson and posts the outcome to the
 * main looper. There, onSuccess gets the parsed Bootstrap once it is stored for getBootstrap(),
 * and onFailure runs when any step threw or parsing gave null. The stored value is written only on
 * the main thread and only on success, so a failed fetch keeps the one loaded before.
 */
package com.solrotix.watchespneditions.bootstrap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.solrotix.watchespneditions.R;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

import static com.solrotix.watchespneditions.utils.LogUtils.LOGE;
import static com.solrotix.watchespneditions.utils.LogUtils.makeLogTag;

/**
 * Fetches the edition bootstrap from the URL in R.string.bootstrap_url and keeps the last one
 * loaded. The fetch runs on its own thread; the callback runs on the main thread.
 */
public class BootstrapManager {
    private static final String TAG = makeLogTag(BootstrapManager.class);
    /**
     * Null until the first successful fetch.
     */
    private static Bootstrap sBootstrap;

    public static Bootstrap getBootstrap() {
        return sBootstrap;
    }

    public static void fetchBootstrap(final Context context, final BootstrapCallback callback) {
        final String url = context.getString(R.string.bootstrap_url);
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bootstrap bootstrap = null;
                try {
                    // A status of 400 or more makes getInputStream throw, so a 500 response ends
                    // in the catch and then in onFailure.
                    HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
                    try (Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
                        // A body that is not valid JSON makes Gson throw; an empty body gives
                        // null, which the posted runnable also treats as failure.
                        bootstrap = new Gson().fromJson(reader, Bootstrap.class);
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    LOGE(TAG, "Bootstrap fetch from " + url + " failed: " + e);
                }

                final Bootstrap result = bootstrap;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result == null) {
                            callback.onFailure();
                        } else {
                            // Stored before the callback so code in onSuccess that calls
                            // getBootstrap() already sees the new value.
                            sBootstrap = result;
                            callback.onSuccess(context, result);
                        }
                    }
                });
            }
        }).start();
    }
}
