/*
 * Plays a video full screen in one of three modes chosen by intent extras: a "path" is played by
 * ExoPlayer from a local file as a progressive source, a "url" as an HLS stream, and a "video"
 * JSON object is shown in a WebView that loads its youtubeUrl. For the two player modes, onCreate
 * wires the custom controls (frame stepping, flip, mute and a speed menu) and createThumbnails
 * fills a strip of preview frames, which onConfigurationChanged rebuilds. touched, showControls
 * and resetAutoHideTimer share controlsShown and autoHideTimer to fade the controls while playing.
 * onBackPressed and onDestroy release the player, the timer and the WebView.
 */
package com.renvavik.android.activities

import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView

import androidx.core.content.ContextCompat

import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.source.hls.HlsMediaSource
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.DefaultTimeBar
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.FileDataSource
import com.google.android.exoplayer2.util.Log
import com.google.android.exoplayer2.util.Util
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.renvavik.android.R
import com.renvavik.android.models.MediaObject
import com.renvavik.android.utils.AdvertManager
import com.renvavik.android.utils.Config
import com.renvavik.android.utils.HSPreviewLoader
import com.renvavik.android.utils.Prefs
import com.renvavik.android.utils.ZoomableExoPlayerView
import com.renvavik.android.utils.dpToPx

import java.util.Calendar
import java.util.Date
import java.util.Timer
import java.util.TimerTask

import kotlin.math.roundToInt

class VideoActivity : BaseActivity(), HSExoPlayerDelegate, Player.EventListener {

    /**
     * Starts true because onCreate shows the controller at once; showControls uses it to ignore
     * requests that would not change anything.
     */
    private var controlsShown: Boolean = true
    private var exoPlayer: SimpleExoPlayer? = null
    /**
     * True while the speed buttons are spread out; updateSpeed and the speed button's click
     * listener read it to decide whether a tap opens or closes the menu.
     */
    private var fabOpen: Boolean = false
    /**
     * Step in milliseconds, since seekTo takes milliseconds, for the previous-frame and next-frame
     * buttons: each press seeks this far back or forward from the current position.
     */
    private val frameDist: Int = 41
    var muted: Boolean = false
    var videoHeight: Long = 0
    var view: View? = null
    var exoPlayerManager : HSPreviewLoader? = null
    var videoWidth: Long = 0
    var videoUrl: String = ""
    var videoPath: String = ""
    var advert: String? = null
    var categoryName: String? = null
    var sectionName: String? = null
    var titleString: String? = null
    var webView: WebView? = null
    var videoView: ZoomableExoPlayerView? = null
    var container: FrameLayout? = null
    var duration: Long = 0
    var thumbnailContainer: LinearLayout? = null
    /**
     * Marks the latest createThumbnails call; a background thumbnail job adds its frames only if
     * this still equals the value it captured, so a job superseded by a rotation drops its frames.
     */
    internal var timestamp: Date = Calendar.getInstance().time
    lateinit var shareButton: FrameLayout

    companion object {
        /**
         * Set true in onCreate and false in onBackPressed and onDestroy, so it is true only while
         * an instance of this screen exists.
         */
        var isActive: Boolean = false
    }

    /**
     * HSExoPlayerDelegate callback; onCreate makes this activity the video view's delegate. With
     * auto-hide on, a touch toggles the controls; otherwise it toggles play and pause and closes
     * the speed menu.
     */
    override fun touched() {
        if(Config.shouldAutoHideVideoControls) {
            showControls(!controlsShown)
        } else {
            exoPlayer?.let { player ->
                player.playWhenReady = !player.playWhenReady
                showFABMenu(false)
            }
        }
    }

    /**
     * Fades the controller, mute, share and the four speed containers to full or zero alpha over
     * 250 ms. Only views that are VISIBLE are animated, so GONE speed buttons stay hidden. Showing
     * the controls also restarts the auto-hide countdown.
     */
    private fun showControls(show: Boolean) {
        if(controlsShown == show) return; // don't process if no change
        controlsShown = show
        val controlView = videoView?.findViewById<PlayerControlView>(R.id.exo_controller)
        val muteButton = findViewById<FrameLayout>(R.id.fabButtonMute)
        val fabButton1_3 = findViewById<FrameLayout>(R.id.fabContainer1_3)
        val fabButton1_2 = findViewById<FrameLayout>(R.id.fabContainer1_2)
        val fabButton3_4 = findViewById<FrameLayout>(R.id.fabContainer3_4)
        val fabButtonDefault = findViewById<FrameLayout>(R.id.fabContainerDefault)

        arrayOf<FrameLayout?>(controlView, muteButton,
                shareButton,
                fabButton1_3,
                fabButton1_2,
                fabButton3_4,
                fabButtonDefault)
                .forEach {
                    if (it?.visibility == View.VISIBLE)
                        it?.animate()?.alpha(if (controlsShown) 1f else 0f)?.setDuration(250)
                }

        if (controlsShown)
            resetAutoHideTimer()
    }

    /**
     * Replaced on every reset by resetAutoHideTimer, since a cancelled Timer cannot be reused;
     * onDestroy cancels the current one.
     */
    var autoHideTimer: Timer = Timer()

    /**
     * Opening puts every speed container at the speed button's window position, fades the main
     * menu out and slides each container upward by its index times 1.2 button heights. For a 56 px
     * button spread is 67.2, so the container at index 2 animates to translationY = y − 135.4.
     * Closing slides them back to y, fades them out and sets them GONE when the animation ends.
     */
    private fun showFABMenu(show: Boolean) {
        val fabMenu = findViewById<FrameLayout>(R.id.fabButtonContainer)
        val fabButton = videoView!!.findViewById<FloatingActionButton>(R.id.exo_speed_fab)
        val fabButton1_3 = findViewById<FrameLayout>(R.id.fabContainer1_3)
        val fabButton1_2 = findViewById<FrameLayout>(R.id.fabContainer1_2)
        val fabButton3_4 = findViewById<FrameLayout>(R.id.fabContainer3_4)
        val fabButtonDefault = findViewById<FrameLayout>(R.id.fabContainerDefault)
        val views = arrayOf(fabButton1_3, fabButton1_2, fabButton3_4, fabButtonDefault)
        val location = IntArray(2)
        fabButton.getLocationInWindow(location)

        if (show) {
            fabOpen = true
            val spread = (fabButton.height.toDouble() * 1.2).toFloat()
            views.forEach { v ->
                v.x = location[0].toFloat()
                v.y = location[1].toFloat()
                fabMenu.animate().alpha(0f).start()
                v.alpha = 0f
                v.visibility = View.VISIBLE
                v.animate().translationY((location[1] - ((views.indexOf(v) * spread) + 1)).toFloat()).alpha(1f).start()
            }
        } else {
            fabOpen = false
            views.forEach { v ->
                v.animate().translationY(location[1].toFloat()).alpha(0f).withEndAction { v.visibility = View.GONE }.start()
            }
            fabMenu.animate().alpha(1f).start()
        }
    }

    /**
     * Playback rates handed to PlaybackParameters; SpeedDefault is normal speed.
     */
    enum class VideoSpeed(val speed : Float) {
        Speed1_3(0.33333334f),
        Speed1_2(0.5f),
        Speed3_4(0.75f),
        SpeedDefault(1f)
    }

    /**
     * Acts in two steps: with the menu closed a call only opens it; with it open, the menu closes,
     * the controller's speed label shows the chosen rate's string and the player's playback
     * parameters take the new rate.
     */
    private fun updateSpeed(speed : VideoActivity.VideoSpeed) {
        if(!fabOpen) {
            showFABMenu(true)
        } else {
            showFABMenu(false)

            val controlView = videoView!!.findViewById<View>(R.id.exo_controller) as PlayerControlView
            val speedLabel = controlView.findViewById<TextView>(R.id.exo_speed_label)
            speedLabel.text = when(speed) {
                VideoActivity.VideoSpeed.Speed1_3 -> this.resources.getString(R.string.speed_1_3)
                VideoActivity.VideoSpeed.Speed1_2 -> this.resources.getString(R.string.speed_1_2)
                VideoActivity.VideoSpeed.Speed3_4 -> this.resources.getString(R.string.speed_3_4)
                VideoActivity.VideoSpeed.SpeedDefault -> this.resources.getString(R.string.defaultspeed)
            }

            exoPlayer.let { player ->
                player?.playbackParameters = PlaybackParameters(speed.speed)
            }
        }
    }

    /**
     * The thumbnail strip is sized from the screen width, which changes on rotation, so it is
     * rebuilt from the local path when there is one, else from the URL, and metadata is read
     * again.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        videoView?.configChanged(newConfig)
        if(videoPath.isNotEmpty()) createThumbnails(videoPath, true)
        else createThumbnails(videoUrl, true)
    }

    private fun resetAutoHideTimer() {
        // Nothing is scheduled when auto-hide is off, no player exists or playback is paused;
        // onIsPlayingChanged starts the countdown once playback begins.
        if(!Config.shouldAutoHideVideoControls || exoPlayer == null || exoPlayer?.isPlaying == false) return
        try {
            autoHideTimer.cancel()
        } catch(e: Exception) {

        }
        // A cancelled Timer cannot be scheduled again, so every reset cancels the old one and
        // creates a fresh Timer. Controls hide 4000 ms after the last reset, and only if playback
        // is still running then. The timer fires on its own thread, so the check and the hiding
        // run on the UI thread.
        autoHideTimer = Timer()
        autoHideTimer.schedule(object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    if (exoPlayer?.isPlaying == true)
                        showControls(false)
                }
            }
        }, 4000)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Marked active before anything else, so even an early finish for an unopenable file is
        // matched by onDestroy setting it false.
        VideoActivity.isActive = true

        // The no-title feature must be requested before setContentView, which follows.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        setContentView(R.layout.activity_video)

        videoView = findViewById(R.id.videoView)
        webView = findViewById(R.id.webView)
        container = findViewById(R.id.viewContainer)
        thumbnailContainer = findViewById(R.id.thumbnailContainer)

        (findViewById<View>(R.id.exo_progress) as DefaultTimeBar).setOnTouchListener { v, e ->
            Log.d("touched!", "touched!")
            resetAutoHideTimer()
            false
        }

        shareButton = findViewById(R.id.fabButtonShare)

        // Each extra is read only when present, so a missing one leaves its field null; the share
        // button needs category, section and title.
        if (intent.hasExtra("advert")) {
            advert = intent.getStringExtra("advert")
        }
        if (intent.hasExtra("sectionName")) {
            sectionName = intent.getStringExtra("sectionName")
        }
        if (intent.hasExtra("categoryName")) {
            categoryName = intent.getStringExtra("categoryName")
        }
        if (intent.hasExtra("title")) {
            titleString = intent.getStringExtra("title")
        }

        // Share is wired in every mode. It does nothing unless all three names are set, then sends
        // a text link from Prefs.makeVideoLink through a chooser titled with the video title and
        // pauses the player.
        shareButton.setOnClickListener(View.OnClickListener {
            resetAutoHideTimer()
            if (categoryName == null || sectionName == null || titleString == null) return@OnClickListener
            val sendIntent = Intent()
            val link = Prefs.makeVideoLink(this@VideoActivity, categoryName!!, sectionName!!, titleString!!)
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.putExtra(Intent.EXTRA_TEXT, link)
            sendIntent.type = "text/plain"
            startActivity(Intent.createChooser(sendIntent, titleString))
            exoPlayer?.playWhenReady = false
        })

        // Player mode: a local path takes precedence over a URL; the WebView is hidden and the
        // thumbnail strip shown.
        if (intent.hasExtra("path") || intent.hasExtra("url")) {
            thumbnailContainer?.visibility = View.VISIBLE
            fabOpen = false

            webView?.visibility = View.GONE

            val bandwidthMeter = DefaultBandwidthMeter()
            val videoTrackSelectionFactory = AdaptiveTrackSelection.Factory()
            val trackSelector = DefaultTrackSelector(videoTrackSelectionFactory)
            // Create the player
            exoPlayer = SimpleExoPlayer.Builder(
                    this).setTrackSelector(trackSelector).setBandwidthMeter(bandwidthMeter).build()

            exoPlayer?.addListener(this)
            val controlView: PlayerControlView

            // Routes the video view's touches to touched().
            videoView!!.delegate = this

            if (intent.hasExtra("path")) {
                videoPath = intent.getStringExtra("path")!!

                // Produces DataSource instances through which media data is loaded.
                val spec = DataSpec(Uri.parse(videoPath))
                val fileDataSource = FileDataSource()

                // The file is opened and closed again before any listener or thumbnail is set up,
                // to check that it opens. If it cannot be opened, the screen closes and onDestroy
                // releases the player.
                try {
                    fileDataSource.open(spec)
                    fileDataSource.close()
                } catch (e: Exception) {
                    finish()
                    return
                }

                // The factory returns this same FileDataSource instance for every request rather
                // than making new ones.
                val factory = DataSource.Factory { fileDataSource }

                val videoSource = ProgressiveMediaSource.Factory(factory)
                        .setExtractorsFactory(DefaultExtractorsFactory())
                        .createMediaSource(spec.uri)

                exoPlayer?.prepare(videoSource)
            } else if (intent.hasExtra("url")) {
                // A URL is always treated as an HLS stream here, loaded through
                // DefaultDataSourceFactory with the app's user agent.
                videoUrl = intent.getStringExtra("url")!!

                val dataSourceFactory = DefaultDataSourceFactory(this, Util.getUserAgent(this, Config.app))
                val factory = HlsMediaSource.Factory(dataSourceFactory)
                val uri = Uri.parse(videoUrl)
                val hlsMediaSource = factory.createMediaSource(uri)

                exoPlayer?.prepare(hlsMediaSource)
            }

                // Playback starts as soon as the player is ready, without a tap.
                exoPlayer?.playWhenReady = true

                controlView = videoView!!.findViewById<PlayerControlView>(R.id.exo_controller)

                // Frame stepping pauses first, so the player stays on the sought position; for
                // example at 10000 ms a previous-frame press seeks to 9959 ms.
                controlView.findViewById<View>(R.id.exo_prevframe).setOnClickListener {
                    resetAutoHideTimer()
                    exoPlayer!!.playWhenReady = false
                    val position = exoPlayer!!.currentPosition - frameDist
                    exoPlayer!!.seekTo(position)
                }

                controlView.findViewById<View>(R.id.exo_nextframe).setOnClickListener {
                    resetAutoHideTimer()
                    exoPlayer!!.playWhenReady = false
                    val position = exoPlayer!!.currentPosition + frameDist
                    exoPlayer!!.seekTo(position)
                }

                controlView.findViewById<View>(R.id.exo_flip).setOnClickListener {
                    resetAutoHideTimer()
                    videoView?.flip()
                }

                // Toggles the muted flag, swaps the icon to match and passes the new state to the
                // video view.
                findViewById<View>(R.id.fabButtonMute).setOnClickListener(View.OnClickListener {
                    resetAutoHideTimer()
                    muted = !muted

                    val image = findViewById<ImageView>(R.id.mute_button_image)
                    image.setImageDrawable(ContextCompat
                            .getDrawable(this@VideoActivity,
                                    if (muted) R.drawable.ic_mute else R.drawable.ic_unmute))
                    videoView?.mute(muted)
                })

                if(videoPath.isNotEmpty()) {
                    createThumbnails(videoPath, true)
                } else {
                    createThumbnails(videoUrl, true)
                }

                // A negative timeout and no hide-on-touch keep ExoPlayer from hiding the
                // controller by itself; hiding is left to showControls and the auto-hide timer.
                videoView!!.controllerShowTimeoutMs = -1
                videoView!!.controllerHideOnTouch = false
                videoView!!.showController()

                // The speed button only opens or closes the menu; a rate is chosen with the four
                // buttons below.
                videoView!!.findViewById<FloatingActionButton>(R.id.exo_speed_fab).setOnClickListener(View.OnClickListener {
                    if (!fabOpen) {
                        showFABMenu(true)
                    } else {
                        showFABMenu(false)
                    }
                })

                findViewById<FloatingActionButton>(R.id.fabButton1_2).setOnClickListener(View.OnClickListener {
                    resetAutoHideTimer()
                    updateSpeed(VideoActivity.VideoSpeed.Speed1_2)
                })
                findViewById<FloatingActionButton>(R.id.fabButton1_3).setOnClickListener(View.OnClickListener {
                    resetAutoHideTimer()
                    updateSpeed(VideoActivity.VideoSpeed.Speed1_3)
                })
                findViewById<FloatingActionButton>(R.id.fabButton3_4).setOnClickListener(View.OnClickListener {
                    resetAutoHideTimer()
                    updateSpeed(VideoActivity.VideoSpeed.Speed3_4)
                })
                findViewById<FloatingActionButton>(R.id.fabButtonDefault).setOnClickListener(View.OnClickListener {
                    resetAutoHideTimer()
                    updateSpeed(VideoActivity.VideoSpeed.SpeedDefault)
                })

                // The player is attached to the view only after all controls are wired.
                videoView!!.player = exoPlayer

            } else if(intent.hasExtra("video")) {
            // WebView mode: the player view is hidden and the page plays the video.
            val videoJson = intent.getStringExtra("video")!!
            val mediaObject = MediaObject.fromJson(videoJson)
            videoView?.visibility = View.GONE

            webView?.settings?.pluginState = WebSettings.PluginState.ON
            webView?.settings?.javaScriptEnabled = true

            webView?.settings?.loadWithOverviewMode = true
            webView?.settings?.useWideViewPort = true

            // The lambda passed to RedirectToAppClient injects script that calls play() on the
            // page's first video element; autoplay is further allowed by disabling the
            // user-gesture requirement below.
            webView?.webViewClient = RedirectToAppClient { webView?.loadUrl("javascript:(function() { document.getElementsByTagName('video')[0].play(); })()") }

            webView?.webChromeClient = WebChromeClient()
            webView?.settings?.mediaPlaybackRequiresUserGesture = false

            // On recreation the WebView state saved in onSaveInstanceState is restored instead of
            // loading the page again.
            if (savedInstanceState != null) webView?.restoreState(savedInstanceState)
            else {
                val youtube = mediaObject.youtubeUrl
                webView?.loadUrl(youtube)
                log("Youtube: " + youtube)
            }
        }
    }

    /**
     * Restarts the countdown only on a change from not playing to playing, so repeated true events
     * do not keep pushing the hide back.
     */
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if(Config.shouldAutoHideVideoControls && isPlaying == true && lastIsPlaying != true) resetAutoHideTimer()
        lastIsPlaying = isPlaying
    }

    /**
     * Starts false, so the first start of playback counts as a change.
     */
    private var lastIsPlaying : Boolean = false

    /**
     * URLs starting with "http" get only a plain background colour. A missing duration or size, or
     * a zero videoHeight, throws, and the catch below releases the retriever, leaving the strip
     * without thumbnails.
     */
    private fun createThumbnails(path: String?, initialSetup: Boolean) {
        // Created before the try so the catch can release it whatever step throws.
        val retriever = MediaMetadataRetriever()
        try {
            if (path != null && path.startsWith("http")) {
                thumbnailContainer?.setBackgroundColor(resources.getColor(R.color.noThumbnailColour))
                retriever.release()
                return
            }

            retriever.setDataSource(path)

            if (initialSetup) {
                // Read only on the first pass; a rebuild with initialSetup false would reuse the
                // stored duration and size.
                duration = java.lang.Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                videoWidth = java.lang.Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH))
                videoHeight = java.lang.Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT))
            }

            val screenWidth = Resources.getSystem().displayMetrics.widthPixels
            val targetHeight = dpToPx(this, 40)

            // Thumbnail width in pixels scales the video's aspect to the strip height, then the
            // screen width is divided by it and rounded up. With screen width 1080, a strip height
            // of 120 px and a 1920×1080 video: 1920·120/1080 = 213 (Long division), 1080/213 ≈
            // 5.07, so 6 thumbnails.
            val numberOfThumbnailsRequired = Math.ceil((screenWidth / (videoWidth * targetHeight / videoHeight).toFloat()).toDouble()).toFloat().roundToInt()

            // Duration is in milliseconds but getFrameAtTime takes microseconds, hence the ×1000.
            // A 60000 ms video with 6 thumbnails gives a 10000000 µs spacing, and the first frame
            // is taken from the middle of its slice at 5000000 µs.
            var thumbnailSpacing = duration * 1000 / numberOfThumbnailsRequired
            var thumbnailTime = thumbnailSpacing/2
            val frame = retriever.getFrameAtTime(thumbnailTime)

            val thumbnailImageView = ImageView(this)
            thumbnailImageView.setImageBitmap(frame)
            thumbnailImageView.adjustViewBounds = true

            // The first frame is grabbed synchronously and replaces any earlier strip, so the
            // strip is never empty while the rest load.
            thumbnailContainer?.removeAllViews()
            thumbnailContainer?.addView(thumbnailImageView)

            // Each thumbnail takes an equal share of the screen width, 1080 / 6 = 180 px in the
            // example.
            val targetWidth = screenWidth / numberOfThumbnailsRequired

            var layoutParams = LinearLayout.LayoutParams(targetWidth, targetHeight)
            layoutParams.gravity = Gravity.CENTER_VERTICAL
            thumbnailImageView.layoutParams = layoutParams

            timestamp = Calendar.getInstance().time
            val stamp = timestamp

            // The remaining frames are grabbed off the UI thread, each one spacing after the last,
            // and the retriever is released there once done.
            Thread {
                val frames: ArrayList<Bitmap> = ArrayList()

                for (i in 1..(numberOfThumbnailsRequired - 1)) {
                    thumbnailTime += thumbnailSpacing
                    frames.add(retriever.getFrameAtTime(thumbnailTime))
                }

                retriever.release()

                // Views can only be added on the UI thread; frames from a job whose stamp no
                // longer matches are dropped, and the list is cleared either way.
                runOnUiThread {
                    if (timestamp == stamp) {
                        for (frame in frames) {
                            layoutParams = LinearLayout.LayoutParams(targetWidth, targetHeight)
                            layoutParams.gravity = Gravity.CENTER_VERTICAL

                            val thumbnailImageView = ImageView(this)

                            thumbnailImageView.layoutParams = layoutParams
                            thumbnailImageView.adjustViewBounds = true
                            thumbnailImageView.setImageBitmap(frame)
                            thumbnailImageView.scaleType = ImageView.ScaleType.FIT_CENTER

                            thumbnailContainer?.addView(thumbnailImageView)
                        }
                    }

                    frames.clear()
                }
            }.start()
        } catch (exception: Exception) {
            retriever.release()
        }
    }

    /**
     * Stops and releases the player through the view, detaches it and stops the preview loader
     * before AdvertManager.checkAds runs with the advert extra, then lets the activity finish.
     */
    override fun onBackPressed() {
        VideoActivity.isActive = false

        videoView?.player?.stop()
        videoView?.player?.release()

        videoView?.setPlayer(null)

        exoPlayerManager?.onStop()
        exoPlayerManager = null

        AdvertManager.checkAds(advert)
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Back has already done this; any other way out does it here.
        VideoActivity.isActive = false
        exoPlayer?.release()
        try {
            autoHideTimer.cancel()
        } catch(e: Exception) {

        }
        try {
            webView?.destroy()
        } catch (e: Exception) {

        }
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * Stores the WebView state so onCreate can restore it without reloading the page.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webView?.saveState(outState)
    }
}
