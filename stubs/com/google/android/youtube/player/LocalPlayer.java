/*
 * Stand-in for the YouTube player service behind com.google.android.youtube.player.YouTubePlayer (the
 * YouTube Android Player API isn't served). No video is decoded: the player keeps the loaded video id,
 * whether it plays, its position (which runs on with the uptime clock while it plays) and a fixed
 * duration, and tells its listeners on the main thread when it loads, plays, pauses, is sought and ends.
 */
package com.google.android.youtube.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

class LocalPlayer implements YouTubePlayer {
    /** Nothing is decoded, so every video is taken to last three minutes. */
    static final int DURATION_MILLIS = 180_000;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable end = this::end;
    private PlaybackEventListener playbackEventListener;
    private PlayerStateChangeListener playerStateChangeListener;
    private PlayerStyle style = PlayerStyle.DEFAULT;
    private boolean fullscreen;
    private String videoId;
    private boolean playing;
    /** The position when play last started, was paused or sought. */
    private int positionMillis;
    private long playingSince;

    @Override
    public void loadVideo(String videoId) {
        stop();
        this.videoId = videoId;
        positionMillis = 0;
        main.post(() -> {
            if (playerStateChangeListener != null) playerStateChangeListener.onLoading();
            if (playerStateChangeListener != null) playerStateChangeListener.onLoaded(videoId);
        });
        play();
        main.post(() -> {
            if (playerStateChangeListener != null) playerStateChangeListener.onVideoStarted();
        });
    }

    @Override
    public void play() {
        if (videoId == null || playing) return;
        if (positionMillis >= DURATION_MILLIS) positionMillis = 0;
        playing = true;
        playingSince = SystemClock.uptimeMillis();
        main.postDelayed(end, DURATION_MILLIS - positionMillis);
        main.post(() -> {
            if (playbackEventListener != null) playbackEventListener.onPlaying();
        });
    }

    @Override
    public void pause() {
        if (!playing) return;
        stop();
        main.post(() -> {
            if (playbackEventListener != null) playbackEventListener.onPaused();
        });
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public void seekToMillis(int milliSeconds) {
        if (videoId == null) return;
        positionMillis = Math.max(0, Math.min(milliSeconds, DURATION_MILLIS));
        if (playing) {
            playingSince = SystemClock.uptimeMillis();
            main.removeCallbacks(end);
            main.postDelayed(end, DURATION_MILLIS - positionMillis);
        }
        int position = positionMillis;
        main.post(() -> {
            if (playbackEventListener != null) playbackEventListener.onSeekTo(position);
        });
    }

    @Override
    public int getCurrentTimeMillis() {
        if (!playing) return positionMillis;
        return (int) Math.min(DURATION_MILLIS, positionMillis + SystemClock.uptimeMillis() - playingSince);
    }

    /** 0 until a video is loaded. */
    @Override
    public int getDurationMillis() {
        return videoId == null ? 0 : DURATION_MILLIS;
    }

    @Override
    public void setPlayerStyle(PlayerStyle style) {
        this.style = style;
    }

    @Override
    public void setPlaybackEventListener(PlaybackEventListener listener) {
        playbackEventListener = listener;
    }

    @Override
    public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
        playerStateChangeListener = listener;
    }

    @Override
    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    /** Keeps the position and stops the clock. */
    private void stop() {
        positionMillis = getCurrentTimeMillis();
        playing = false;
        main.removeCallbacks(end);
    }

    private void end() {
        stop();
        if (playerStateChangeListener != null) playerStateChangeListener.onVideoEnded();
        if (playbackEventListener != null) playbackEventListener.onStopped();
    }
}
