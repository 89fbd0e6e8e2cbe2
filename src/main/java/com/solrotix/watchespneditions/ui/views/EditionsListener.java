/*
 * Single retry hook; the activity implements it to reload or restart.
 */
package com.solrotix.watchespneditions.ui.views;

public interface EditionsListener {
    void retry();
}
