/*
 * Delivers a fetched configuration with its context, or reports failure.
 */
package com.solrotix.watchespneditions.bootstrap;

import android.content.Context;

public interface BootstrapCallback {
    void onSuccess(Context context, Bootstrap bootstrap);
    void onFailure();
}
