/*
 * Stand-in for com.google.android.youtube.player.YouTubeBaseActivity (the YouTube Android Player API
 * isn't served): the activity a YouTubePlayerView lives in.
 */
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
