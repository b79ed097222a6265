/*
 * Stand-in for com.google.android.youtube.player.YouTubeInitializationResult (the YouTube Android Player
 * API isn't served). The stand-in player always initializes, so the only result is SUCCESS.
 */
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.Dialog;

public enum YouTubeInitializationResult {
    SUCCESS;

    public boolean isUserRecoverableError() {
        return false;
    }

    /** null: there is nothing for the user to recover from. */
    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return null;
    }
}
