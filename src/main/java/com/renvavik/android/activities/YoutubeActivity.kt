/*
 * Plays one video full screen with the YouTube player's own controls hidden, and supplies its own
 * play/pause button, red seek bar, remaining-time label, info button and share button. onCreate
 * reads the intent extras, wires the views and starts player initialization.
 * onInitializationSuccess then stores the player, loads the video and attaches the listeners. The
 * playback listener starts and stops a Handler loop that refreshes the seek bar and time every 100
 * ms while playing, and a tap released inside the player view also toggles playback.
 */
package com.renvavik.android.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import com.google.android.youtube.player.YouTubeBaseActivity
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer
import com.google.android.youtube.player.YouTubePlayer.ErrorReason
import com.google.android.youtube.player.YouTubePlayer.PlaybackEventListener
import com.google.android.youtube.player.YouTubePlayer.PlayerStateChangeListener
import com.google.android.youtube.player.YouTubePlayer.PlayerStyle
import com.google.android.youtube.player.YouTubePlayerView
import com.renvavik.android.R
import com.renvavik.android.utils.AdvertManager
import com.renvavik.android.utils.Prefs

/**
 * Registers itself as the player view's initialization callback, and as the click listener for
 * btnPlay only.
 */
class YoutubeActivity : YouTubeBaseActivity(), YouTubePlayer.OnInitializedListener, View.OnClickListener {

    // Flag to check full screen mode
    var isFullScreen = false

    // Recovery dialog return code
     val RECOVERY_DIALOG_REQUEST = 1
     /**
      * Shows the play icon while paused or stopped and the pause icon while playing; onClick, the
      * share button and the playback listener all set it.
      */
     lateinit var btnPlay: ImageButton
     lateinit var buttonFullScreen: ImageButton

    lateinit var btnInfo: ImageView

    lateinit var shareButton: ImageView

    lateinit var mSeekBar: SeekBar
    lateinit var mPlayTimeTextView: TextView
    var playerView: YouTubePlayerView? = null
    /**
     * Stays null until onInitializationSuccess, so every use checks for null first.
     */
    private var mPlayer: YouTubePlayer? = null
    /**
     * Read from a string resource in onCreate and reused when onActivityResult retries
     * initialization.
     */
    var DEVELOPER_KEY = ""
    lateinit var controlsContainer: RelativeLayout
    var videoId: String? = null

    /**
     * Created in onCreate on the main thread, so the runnables posted to it run on the UI thread.
     */
    private var mHandler: Handler? = null

    var titleString: String? = null

    var sectionName: String? = null

    var categoryName: String? = null

    var advert: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        setContentView(R.layout.activity_youtube)
        btnInfo = findViewById(R.id.btn_info)
        // Opens PlayerInfoActivity on top of this one without pausing playback.
        btnInfo.setOnClickListener { startActivity(Intent(this@YoutubeActivity, PlayerInfoActivity::class.java)) }
        shareButton = findViewById(R.id.share_button)

        // advert is only kept here and handed to AdvertManager.checkAds when back is pressed.
        if (intent.hasExtra("advert")) {
            this.advert = intent.getStringExtra("advert")
        }


        if (intent.hasExtra("sectionName"))
            this.sectionName = intent.getStringExtra("sectionName")
        if (intent.hasExtra("categoryName"))
            this.categoryName = intent.getStringExtra("categoryName")
        if (intent.hasExtra("title"))
            this.titleString = intent.getStringExtra("title")
        // Acts only when the category, section and title extras are all present; otherwise the tap
        // does nothing. It sends a plain-text link through a chooser titled with the video title
        // and pauses playback.
        shareButton.setOnClickListener {


            var shareIntent = Intent()

            if (categoryName != null && sectionName != null && titleString != null) {

                val link = Prefs.makeVideoLink(this@YoutubeActivity, categoryName!!, sectionName!!, titleString!!)

                shareIntent.action = Intent.ACTION_SEND
                shareIntent.putExtra(Intent.EXTRA_TEXT, link)
                shareIntent.type = "text/plain"
                startActivity(Intent.createChooser(shareIntent, titleString))
                btnPlay.setImageResource(R.drawable.ic_youtube_play)
                mPlayer?.pause()
            }
        }
        mHandler = Handler()

        DEVELOPER_KEY = getString(R.string.developerKey)

        // Without an "id" extra, videoId stays null and onInitializationSuccess loads no video.
        if (intent.hasExtra("id")) {
            videoId = intent.getStringExtra("id")
        }

        // The tag marks whether progress changes come from the user and should seek the player
        mSeekBar = findViewById(R.id.video_seekbar)
        mSeekBar.tag = true
        val parsedColor = Color.parseColor("#FF0000")
        mSeekBar.progressDrawable.setColorFilter(parsedColor, PorterDuff.Mode.SRC_ATOP)
        mSeekBar.thumb.setColorFilter(parsedColor, PorterDuff.Mode.SRC_ATOP)
        mSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // The tag decides, not fromUser, so programmatic updates are skipped. Progress is
                // a percentage of duration: with 200000 ms and progress 25, this seeks to 200000 *
                // 25 / 100 = 50000 ms.
                if (seekBar?.tag == true) {
                    mPlayer?.let {
                        it.seekToMillis(it.durationMillis * progress / 100)
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }

        })
        controlsContainer = findViewById<View>(R.id.controls_wrapper) as RelativeLayout
        btnPlay = findViewById<View>(R.id.pause_video) as ImageButton
        btnPlay.setOnClickListener(this)

        mPlayTimeTextView = findViewById<View>(R.id.play_time) as TextView



        playerView = findViewById<View>(R.id.youtubeView) as YouTubePlayerView
        // Initialization is asynchronous and ends in onInitializationSuccess or
        // onInitializationFailure.
        playerView?.initialize(DEVELOPER_KEY, this)

    }

    /**
     * Sees every touch before the child views. A release inside the player toggles play or pause,
     * and the event is still passed on so normal dispatch continues.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {

        if ((ev?.action == MotionEvent.ACTION_UP) && playerView != null) {
            if (isViewContains(playerView!!, ev.x.toInt(), ev.y.toInt())) {
                if (mPlayer != null) {
                    if (mPlayer!!.isPlaying) {
                        mPlayer?.pause()
                    } else {
                        mPlayer?.play()
                    }
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Rect.contains counts left and top as inside and right and bottom as outside. For a view at
     * (0, 100) sized 1080x600 the rect is (0, 100, 1080, 700), so y = 700 is not contained.
     */
    private fun isViewContains(view: View, rx: Int, ry: Int): Boolean {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        val x = location[0]
        val y = location[1]
        val w = view.width
        val h = view.height

        return Rect(x, y, x + w, y + h).contains(rx, ry)
    }

    /**
     * Keeps re-posting itself through runnableNext; the loop stops only when onPaused or onStopped
     * removes it.
     */
    private var runnable: Runnable = object : Runnable {
        override fun run() {
            runnableNext()
        }
    }

    /**
     * Refreshes the display first, then schedules the next tick 100 ms later.
     */
    fun runnableNext() {
        displayCurrentTime()
        mHandler?.postDelayed(runnable, 100)
    }

    /**
     * In landscape the player sits above the controls, which are pinned to the bottom. In portrait
     * the controls go below the player. Passing 0 to addRule clears that rule, so the old layout
     * rules do not linger.
     */
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        var playerParams = playerView?.layoutParams as RelativeLayout.LayoutParams
        var controlsParams = controlsContainer.layoutParams as RelativeLayout.LayoutParams

        if (newConfig?.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            playerParams.addRule(RelativeLayout.ABOVE, R.id.controls_wrapper)
            controlsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            controlsParams.addRule(RelativeLayout.BELOW, 0)
        } else {
            playerParams.addRule(RelativeLayout.ABOVE, 0)
            controlsParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0)
            controlsParams.addRule(RelativeLayout.BELOW, R.id.youtubeView)
        }
        playerView?.layoutParams = playerParams
        controlsContainer.layoutParams = controlsParams
        // Keeps the player out of its own fullscreen mode after a rotation.
        mPlayer?.setFullscreen(false)
    }

    override fun onInitializationSuccess(
        provider: YouTubePlayer.Provider?,
        player: YouTubePlayer?,
        wasRestored: Boolean
    ) {
        mPlayer = player
        // A restored player already has its video, so loading it again would restart playback.
        if (!wasRestored) {
            videoId?.let {
                player?.loadVideo(it)
            }
        }

        /** Hide the player's own controls  */
        player?.setPlayerStyle(PlayerStyle.CHROMELESS)

        player?.setPlaybackEventListener(mPlaybackEventListener)
        player?.setPlayerStateChangeListener(mPlayerStateChangeListener)

    }

    override fun onBackPressed() {
        AdvertManager.checkAds(advert)
        super.onBackPressed()
    }

    var mPlaybackEventListener: PlaybackEventListener = object : PlaybackEventListener {
        override fun onBuffering(isBuffering: Boolean) {}
        override fun onPaused() {
            btnPlay.setImageResource(R.drawable.ic_youtube_play)
            mHandler?.removeCallbacks(runnable)
        }

        override fun onPlaying() {
            btnPlay.setImageResource(R.drawable.ic_youtube_pause)
            // Starts the periodic refresh, once, and also updates the display at once, so it does
            // not wait 100 ms.
            mHandler?.removeCallbacks(runnable)
            // The removal before posting means repeated onPlaying calls never stack two loops.
            mHandler?.postDelayed(runnable, 100)
            displayCurrentTime()
        }

        // A seek refreshes the display once; the periodic refresh runs only while playing.
        override fun onSeekTo(newPositionMillis: Int) {
            // This one-off lambda is not the runnable, so removeCallbacks(runnable) does not
            // cancel it.
            mHandler?.postDelayed({ displayCurrentTime() }, 100)
        }

        override fun onStopped() {
            btnPlay.setImageResource(R.drawable.ic_youtube_play)
            mHandler?.removeCallbacks(runnable)
        }
    }
    /**
     * Only onVideoStarted acts, refreshing the time as soon as playback begins.
     */
    var mPlayerStateChangeListener: PlayerStateChangeListener = object : PlayerStateChangeListener {
        override fun onAdStarted() {}
        override fun onError(reason: ErrorReason) {}
        override fun onLoaded(videoId: String) {}
        override fun onLoading() {}
        override fun onVideoEnded() {}
        override fun onVideoStarted() {
            displayCurrentTime()
        }

    }

    /**
     * Only user-recoverable errors show a dialog. Any other failure leaves the player view empty.
     */
    override fun onInitializationFailure(provider: YouTubePlayer.Provider?, errorReason: YouTubeInitializationResult?) {
        if (errorReason != null) {
            if (errorReason.isUserRecoverableError) {
                // The request code lets onActivityResult recognise the return from this dialog.
                errorReason.getErrorDialog(this, RECOVERY_DIALOG_REQUEST)?.show()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Retries initialization whatever the result code was.
        if (requestCode == RECOVERY_DIALOG_REQUEST) {
            playerView?.initialize(DEVELOPER_KEY, this)
        }
    }

    /**
     * Sets the icon at once, before the playback listener sets it again.
     */
    override fun onClick(v: View?) {
        if (mPlayer != null) {
            if (mPlayer!!.isPlaying) {
                (v as ImageButton).setImageResource(R.drawable.ic_youtube_play)
                mPlayer?.pause()
            } else {
                (v as ImageButton).setImageResource(R.drawable.ic_youtube_pause)
                mPlayer?.play()
            }
        }
    }

    /**
     * Update the SeekBar progress and the remaining play time of the current video
     */
    @SuppressLint("SetTextI18n")
    private fun displayCurrentTime() {
        if (mPlayer == null) {
            return
        }

        // Example: duration 120000 ms and position 30000 ms give a remaining time of 90000 ms,
        // shown as "01:30", and a progress of 25.
        val duration = mPlayer!!.durationMillis
        val timeLeft = formatTime(duration - mPlayer!!.currentTimeMillis)
        if (mPlayer != null) {
            // Clearing the tag stops onProgressChanged from seeking to the rounded percentage,
            // which would make playback jump back on every tick.
            mSeekBar.tag = false
            // The float division avoids truncation. If both times are still 0, 0/0 gives NaN and
            // Math.round returns 0.
            mSeekBar.progress = Math.round(100f * mPlayer!!.currentTimeMillis / mPlayer!!.durationMillis)
            mSeekBar.tag = true
        }

        mPlayTimeTextView.text = timeLeft
    }

    /**
     * Convert the time to "mm:ss" format, prefixed by hours when there are any.
     */
    private fun formatTime(millis: Int): String {
        // Integer divisions cascade. For 3725000 ms: seconds 3725, minutes 62, hours 1, giving
        // "1:02:05" with the hour unpadded.
        val seconds = millis / 1000
        val minutes = seconds / 60
        val hours = minutes / 60
        return ((if (hours == 0) "" else "$hours:") + String.format(
            "%02d:%02d",
            minutes % 60,
            seconds % 60
        ))
    }

}
