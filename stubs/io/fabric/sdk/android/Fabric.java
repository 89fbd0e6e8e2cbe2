/*
 * Starts nothing and ignores its arguments, where Fabric.with initializes the kits it is given.
 */
package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the Fabric crash-reporting SDK, which no registry serves. It starts nothing and
 * sends nothing.
 */
public class Fabric {

    public static void with(Context context, Object... kits) {
    }
}
