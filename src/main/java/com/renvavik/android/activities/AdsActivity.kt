/*
 * Shows a full-screen video ad that the user can dismiss only after a countdown. onCreate reads
 * the ad settings from the launching intent's extras, wires the close controls, builds the
 * countdown runnable and then calls initializePlayer to set up ExoPlayer for the video URL. The
 * countdown starts when the player first reports a video size, and each tick on the shared handler
 * decrements duration. The close button, back icon and back key all go through tryCloseActivity,
 * which finishes only when duration is zero. onPause saves the playback position, onResume
 * restores it, and onDestroy releases the player and removes pending ticks.
 */
package com.renvavik.android.activities

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.flurry.android.FlurryAgent
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SeekParameters
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.TrackGroupArray
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.trackselection.TrackSelectionArray
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.EventLogger
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoListener
import com.renvavik.android.R

class AdsActivity : AppCompatActivity() {

    lateinit var timerText : TextView
    lateinit var closeBtn : RelativeLayout
    lateinit var playerView : PlayerView
    lateinit var moreInfoBtn:TextView
    lateinit var progressBar: ProgressBar
    lateinit var rootContainer: RelativeLayout
    /**
     * Countdown tick, built in onCreate and run on handler; it reposts itself every second until
     * duration reaches zero.
     */
    var timerRunnable : Runnable?=null
    lateinit var backButton: ImageView
    var toolbar: Toolbar?=null

    override fun onCreate(savedInstanceState: Bundle?) {

        // Immersive sticky mode hides the navigation bar while the ad plays; onResume sets it
        // again while the countdown is still running.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

        super.onCreate(savedInstanceState)


        setContentView(R.layout.activity_ads)

        timerText = findViewById(R.id.timer_text)
        closeBtn = findViewById(R.id.btn_close)
        playerView=findViewById(R.id.video_view)
        moreInfoBtn = findViewById(R.id.btn_more_info)
        progressBar = findViewById(R.id.progress)
        rootContainer = findViewById(R.id.root_container)

        backButton = findViewById(R.id.imageBack)
        backButton.visibility = View.GONE

        toolbar = findViewById(R.id.toolbar)
        toolbar?.title = ""
        setSupportActionBar(toolbar)
        // The first animation starts from currentColor, which is transparent.
        setToolbarColor(ContextCompat.getColor(this, R.color.colour1))
        // Content stays invisible until onVideoSizeChanged sets alpha to 1, so nothing shows
        // before the video has a size.
        rootContainer.alpha = 0f

        // Absent extras keep their defaults: duration stays 3, buttonText stays "Learn More", and
        // the URLs and name become empty strings.
        if(intent?.extras != null){
            duration = intent!!.extras!!.getInt(DURATION,duration)
            videoUrl = intent!!.extras!!.getString(VIDEO_URL,"")
            moreInfoUrl = intent!!.extras!!.getString(MORE_INFO_URL,"")
            buttonText = intent!!.extras!!.getString(BUTTON_TEXT,buttonText)
            name = intent!!.extras!!.getString(NAME,"")
        }

        // An empty URL hides the button; otherwise a tap logs AD_OPEN_MORE with the ad name and
        // opens the URL with ACTION_VIEW.
        if(moreInfoUrl==""){
            moreInfoBtn.visibility = View.GONE
        }
        else{
            moreInfoBtn.text = buttonText
            moreInfoBtn.setOnClickListener(object :View.OnClickListener{
                override fun onClick(view: View?) {
                    FlurryAgent.logEvent("AD_OPEN_MORE", hashMapOf(
                            "Name" to name
                    ))
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(moreInfoUrl))
                    startActivity(intent)
                }

            })
        }

        if(videoUrl!="") {
            try {
                Uri.parse(videoUrl)
            } catch (e: Exception) {
            }
        }

        // Both controls route through tryCloseActivity, so neither closes the ad before the
        // countdown ends.
        backButton.setOnClickListener(object :View.OnClickListener{
            override fun onClick(view: View?) {
                tryCloseActivity()
            }

        })
        closeBtn.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View?) {
                tryCloseActivity()
            }

        })
        // With the default of 3, the text reads 3, then 2 and 1, and after the third tick it shows
        // "Close" and the back icon appears.
        timerText.text = "Close in\n " + duration + " seconds"
        timerRunnable = object:Runnable{
            override fun run() {
                // The runnable decrements before it checks the value, and it stops reposting once
                // zero is reached.
                duration--
                if(duration==0) {
                    timerText.text = "Close"
                    backButton.visibility = View.VISIBLE
                }
                else{
                    timerText.text = "Close in\n " + duration + " seconds"
                    handler.postDelayed(timerRunnable,1000)
                }
            }

        }
        FlurryAgent.logEvent("AD_SHOW",hashMapOf(
            "Name" to name
        ))
        initializePlayer()
    }

    /**
     * Any other duration ignores the tap or back press; the fade transition is applied after
     * finish.
     */
    fun tryCloseActivity(){
        if(duration==0){
            finish()
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
    }

    /**
     * Holds the target of the last animation, so the next call animates from there.
     */
    var currentColor = Color.TRANSPARENT

    /**
     * Interpolates from currentColor to newColor over 500 ms with ArgbEvaluator and applies each
     * frame to the toolbar and, from Lollipop on, to the status bar.
     */
    fun setToolbarColor(newColor:Int){
        val colorFrom = currentColor
        val colorTo = newColor
        val colorAnimation = ValueAnimator.ofObject(ArgbEvaluator(), colorFrom, colorTo).apply {
            duration = 500
            addUpdateListener {
                var color = it.animatedValue as Int
                toolbar?.setBackgroundColor(color)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    window.statusBarColor = color
                }
            }
        }
        colorAnimation.start()
        currentColor = newColor
    }

    /**
     * Runs timerRunnable; onDestroy removes any tick still pending on it.
     */
    var handler : Handler
    init {
        handler = Handler()

    }
    /**
     * Seconds left before the ad can close; zero is the only value that lets tryCloseActivity
     * finish.
     */
    var duration = 3
    var videoUrl = ""
    var moreInfoUrl = ""
    var buttonText = "Learn More"
    var name = ""
    /**
     * Keys of the intent extras read in onCreate.
     */
    companion object{
        val DURATION = "duration"
        val VIDEO_URL = "video_url"
        val MORE_INFO_URL = "more_info_url"
        val BUTTON_TEXT = "button_text"
        val NAME = "name"
    }
    /**
     * Set on the first size report, so the countdown is posted only once.
     */
    var isPlayerInitialized = false;
    private lateinit var player: SimpleExoPlayer
    private var lastSeenTrackGroupArray: TrackGroupArray? = null
    private var trackSelector: DefaultTrackSelector? = null
    /**
     * Once onResume sets this, later resumes keep the video paused.
     */
    var isVideoStopped = false;
    private val videoTrackSelectionFactory = AdaptiveTrackSelection.Factory();
    private lateinit var mediaDataSourceFactory: DataSource.Factory
    /**
     * Saved in onPause and restored in onResume; it is 0 on first start.
     */
    private var playbackPosition: Long = 0
    private var currentWindow: Int = 0

    /**
     * Builds the track selector, a data source with a user agent, a progressive source for
     * videoUrl and the player, and seeks to the closest sync frame. A playback error finishes the
     * activity directly and bypasses the countdown; state changes are only logged.
     */
    private fun initializePlayer() {
        trackSelector  = DefaultTrackSelector(videoTrackSelectionFactory)
        val userAgent = Util.getUserAgent(this, "mediaPlayerSample")
        mediaDataSourceFactory = DefaultDataSourceFactory(this, userAgent)
        val logger = EventLogger(trackSelector!!)
        var videoSource = ProgressiveMediaSource.Factory(mediaDataSourceFactory).createMediaSource(Uri.parse(videoUrl))
        player = SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector!!).build()
        player.addAnalyticsListener(logger)
        player.setSeekParameters(SeekParameters.CLOSEST_SYNC);
        playerView.hideController();
        player.addListener(object : Player.EventListener{
            override fun onLoadingChanged(isLoading: Boolean) {

            }

            override fun onPositionDiscontinuity(reason: Int) {

            }

            override fun onRepeatModeChanged(repeatMode: Int) {

            }

            override fun onShuffleModeEnabledChanged(shuffleModeEnabled: Boolean) {

            }

            override fun onPlayerError(error: ExoPlaybackException) {
                finish();
            }

            override fun onTimelineChanged(timeline: Timeline, reason: Int) {

            }

            override fun onTracksChanged(trackGroups: TrackGroupArray, trackSelections: TrackSelectionArray) {

            }

            override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {

            }

            override fun onSeekProcessed() {

            }

            override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
                Log.v("state_changed",""+player.duration+"  "+ player.currentPosition )
            }


        })
        player.addVideoListener(object : VideoListener{
            override fun onVideoSizeChanged(width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {
                // Start the close countdown once the first video size is known
                if(!isPlayerInitialized)
                    handler.postDelayed(timerRunnable,1000)
                // Without this flag, each later size change would post another tick chain, and the
                // countdown would run faster.
                isPlayerInitialized = true
                // Reveals the ad and hides the loading spinner.
                rootContainer.alpha = 1f
                progressBar.visibility = View.GONE
            }

            override fun onRenderedFirstFrame() {

            }
        })
        // Prepares without resetting position or state, starts playback when ready and seeks to
        // the saved position.
        player.prepare(videoSource, false, false)
        player.playWhenReady = true
        player.seekTo(playbackPosition)
        playerView.setShutterBackgroundColor(Color.TRANSPARENT)
        playerView.setPlayer(player)
        playerView.requestFocus()
        lastSeenTrackGroupArray = null
    }

    /**
     * Records the position and window for onResume; the play-when-ready call passes back the
     * player's own current value.
     */
    private fun updateStartPosition() {
        playbackPosition = player.getCurrentPosition()

        currentWindow = player.getCurrentWindowIndex()
        player.setPlayWhenReady(player.getPlayWhenReady())

    }

    /**
     * Called only from onDestroy; the player must not be used after this.
     */
    private fun releasePlayer(){
        player.release();
        trackSelector = null;
    }

    override fun onStart() {
        super.onStart()

    }
    /**
     * Immersive mode is set again only while the countdown is still running.
     */
    override fun onResume() {
        if(duration!=0)
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

        super.onResume()

        var play = true;

        // Once the saved position is past the end, the video stays stopped
        if (playbackPosition > player.duration) {
            // Before the media loads, ExoPlayer reports its duration as C.TIME_UNSET, a negative
            // value. The branch is then taken without stopping the video, the position becomes
            // that negative value, and the clamp below resets it to 0.
            if(player.duration > 0) {
                play = false;
                isVideoStopped = true;
            }
            playbackPosition = player.duration;
        }


        // A stopped video stays paused on every later resume.
        if(isVideoStopped)
            play = false;

        if(playbackPosition < 0)
            playbackPosition = 0;
        player.seekTo(playbackPosition)
        player.setPlayWhenReady(play)
    }

    /**
     * Pauses first, then saves the position that onResume will seek back to.
     */
    override fun onPause() {
        super.onPause()

        player.setPlayWhenReady(false);
        updateStartPosition();

    }


    override fun onStop() {
        super.onStop()

    }

    /**
     * Removing the callback keeps a pending tick from touching the views after the activity is
     * destroyed.
     */
    override fun onDestroy() {
        releasePlayer();
        handler.removeCallbacks(timerRunnable)

        super.onDestroy()
    }

    /**
     * The back key follows the same countdown rule as the close controls.
     */
    override fun onBackPressed() {
        tryCloseActivity()
    }
}
