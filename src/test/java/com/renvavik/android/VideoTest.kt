/*
 * Drives the video screen under Robolectric against a loopback content server that each test
 * instance starts and the @After hook stops. tapFirstItem walks the main screen from the section
 * grid to the first list row's play button. Each test then builds VideoActivity, either from the
 * intent the main screen started or from one made by hand with a "url" extra, and reads the
 * ExoPlayer behind the zoomable view to check its media, speed, position, volume and release. The
 * error case checks that an unusable URL opens a GenericDialog and starts no activity.
 */
package com.renvavik.android

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.GridView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.util.MimeTypes
import com.renvavik.android.activities.MainActivity
import com.renvavik.android.activities.VideoActivity
import com.renvavik.android.fragments.GenericDialog
import com.renvavik.android.utils.ZoomableExoPlayerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Opens the main screen on json, taps the first section and then the play button of its first item. */
internal fun tapFirstItem(json: String): MainActivity {
    // Clears earlier listeners, the cache and FileProvider's folders, so every call starts as a
    // new install on json.
    useDatabase(json)
    val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    settle()
    // No child view is passed, only position 0, so the grid need not have laid out its cells.
    main.findViewById<GridView>(R.id.gridView).performItemClick(null, 0, 0)
    settle(1000)
    val list = main.findViewById<ListView>(R.id.listView)
    // Before layout the list has no children, so the row is built straight from the adapter, whose
    // click listener on the button still runs.
    val row = list.getChildAt(0) ?: list.adapter.getView(0, null, list)
    row.findViewById<Button>(R.id.button).performClick()
    settle(1000)
    return main
}

@RunWith(RobolectricTestRunner::class)
class VideoTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own server on a free port.
     */
    private val server = serveContent()

    @After
    fun stop() = server.stop(0)

    /**
     * The cast fails if the view holds any other Player type.
     */
    private fun player(video: VideoActivity) = video.findViewById<ZoomableExoPlayerView>(R.id.videoView).player as SimpleExoPlayer

    @Test
    fun aStreamedItemPlaysItsUrlAsHlsAndSharesItsLink() {
        // seedJson points the seed's media links at this server, so the first item resolves to
        // /video.mp4 here.
        val main = tapFirstItem(seedJson(server.base()))
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(VideoActivity::class.java.name, intent.component?.className)
        // Robolectric only records the started intent, so the activity is built from it by hand.
        val video = Robolectric.buildActivity(VideoActivity::class.java, intent).setup().get()
        settle(1000)

        val item = player(video).currentMediaItem!!.playbackProperties!!
        assertEquals("${server.base()}/video.mp4", item.uri.toString())
        // The MIME type is set by the app, not taken from the path, so this .mp4 path is still
        // treated as HLS.
        assertEquals(MimeTypes.APPLICATION_M3U8, item.mimeType)
        assertTrue(player(video).playWhenReady)

        video.findViewById<View>(R.id.fabButtonShare).performClick()
        val chooser = shadowOf(video).nextStartedActivity
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("https://tempo401.example/share?p=fundamentals_streamedsamplevideo", share.getStringExtra(Intent.EXTRA_TEXT))
        // Sharing pauses playback.
        assertFalse(player(video).playWhenReady)
    }

    @Test
    fun theControlsSetSpeedStepFramesFlipAndMute() {
        val intent = Intent(RuntimeEnvironment.getApplication(), VideoActivity::class.java)
            .putExtra("url", "${server.base()}/video.mp4")
        val video = Robolectric.buildActivity(VideoActivity::class.java, intent).setup().get()
        settle(500)
        val player = player(video)
        val label = video.findViewById<TextView>(R.id.exo_speed_label)
        // Each entry pairs a speed button with its expected speed and label; the speed menu is
        // reopened before every press.
        mapOf(R.id.fabButton1_3 to (1f / 3 to R.string.speed_1_3), R.id.fabButton1_2 to (0.5f to R.string.speed_1_2),
            R.id.fabButton3_4 to (0.75f to R.string.speed_3_4), R.id.fabButtonDefault to (1f to R.string.defaultspeed)
        ).forEach { (button, expected) ->
            video.findViewById<View>(R.id.exo_speed_fab).performClick()
            video.findViewById<View>(button).performClick()
            settle(300)
            assertEquals(expected.first, player.playbackParameters.speed, 0.0001f)
            assertEquals(video.getString(expected.second), label.text.toString())
        }

        video.findViewById<View>(R.id.exo_nextframe).performClick()
        video.findViewById<View>(R.id.exo_nextframe).performClick()
        video.findViewById<View>(R.id.exo_prevframe).performClick()
        // Two steps forward and one back leave the player paused at this position.
        assertEquals(41L, player.currentPosition)
        assertFalse(player.playWhenReady)

        val videoView = video.findViewById<ZoomableExoPlayerView>(R.id.videoView)
        video.findViewById<View>(R.id.exo_flip).performClick()
        // Flipping mirrors the video surface horizontally.
        assertEquals(-1f, videoView.videoSurfaceView!!.scaleX)

        video.findViewById<View>(R.id.fabButtonMute).performClick()
        assertEquals(0f, player.volume)
        // createdFromResId shows which drawable resource the mute icon was set from.
        assertEquals(R.drawable.ic_mute, shadowOf(video.findViewById<ImageView>(R.id.mute_button_image).drawable).createdFromResId)
        video.findViewById<View>(R.id.fabButtonMute).performClick()
        assertEquals(1f, player.volume)
    }

    @Test
    fun closingTheScreenWithoutBackReleasesThePlayer() {
        val intent = Intent(RuntimeEnvironment.getApplication(), VideoActivity::class.java)
            .putExtra("url", "${server.base()}/video.mp4")
        val controller = Robolectric.buildActivity(VideoActivity::class.java, intent).setup()
        // The thread is taken while the activity lives, so its end can be awaited after destroy.
        val playback = player(controller.get()).playbackLooper.thread
        assertTrue(playback.isAlive)
        controller.pause().stop().destroy()
        // Waits at most two seconds; a thread still running then fails the next assertion.
        playback.join(2000)
        assertFalse(playback.isAlive)
        // The static flag must be cleared by destroy alone, with no back press.
        assertFalse(VideoActivity.isActive)
    }

    @Test
    fun anItemWithAnInvalidUrlShowsTheErrorDialog() {
        // The only item's url cannot be played, so no video screen opens.
        val main = tapFirstItem("""{"sections_401": [{"name": "Basics", "thumbnail": "basics", "categories": [{"name": "Basics", "videos": [
            {"type": "v", "length": "", "url": "not a url", "title": "Broken", "download": "", "formations": null, "ignore_android": 0, "subtitle": "", "circle": "", "paid": false, "advert": null}]}]}]}""")
        assertNull(shadowOf(main).nextStartedActivity)
        // The dialog is found under its tag in the framework fragment manager, not the support
        // one.
        val dialog = main.fragmentManager.findFragmentByTag("GenericDialog") as GenericDialog
        assertEquals(main.getString(R.string.video_play_error_title), dialog.dialog.findViewById<TextView>(R.id.dialogTitle).text.toString())
    }
}
