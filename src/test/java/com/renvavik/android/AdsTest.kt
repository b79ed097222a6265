/*
 * Robolectric tests of the advert flow: MainActivity fetches adverts into AdvertManager, which
 * later starts AdsActivity to play one. AdvertManager's state is shared and outlives each
 * activity, so forgetAds resets its list, index and last-shown time before each test. The first
 * test follows a video's back press into its advert and checks the file played and the more-info
 * link. It also checks that back closes the advert only once the countdown shows Close. The second
 * test checks which adverts are kept and that subscribers get none. It also checks that leaving a
 * file shows that file's advert on resume and that checkAds waits ADS_INTERVAL between adverts.
 */
package com.renvavik.android

import android.net.Uri
import android.view.View
import android.widget.TextView
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.video.VideoRendererEventListener
import com.google.android.exoplayer2.video.VideoSize
import com.renvavik.android.activities.AdsActivity
import com.renvavik.android.activities.MainActivity
import com.renvavik.android.activities.VideoActivity
import com.renvavik.android.models.MediaObject
import com.renvavik.android.utils.AdvertManager
import com.renvavik.android.utils.Prefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class AdsTest {

    /**
     * One server per test instance, stopped after each test by stop.
     */
    private val server = serveContent()

    /** A loopback server whose video.mp4 is a real, if empty, MP4 (a file type and a ten-second movie header). */
    private fun serveMovie(): HttpServer {
        val folder = Files.createTempDirectory("movie").toFile()
        // Each box starts with its 4-byte length and then its 4-letter type; mvhd's length field,
        // 108, equals the size of its buffer.
        val mvhd = ByteBuffer.allocate(108).putInt(108).put("mvhd".toByteArray()).putInt(0).putInt(0).putInt(0)
            .putInt(1000).putInt(10_000).putInt(0x10000).putShort(0x100)
        val ftyp = ByteBuffer.allocate(16).putInt(16).put("ftypisom".toByteArray()).putInt(0)
        // The moov length of 116 covers its own 8-byte header plus the 108-byte mvhd after it, so
        // the file is ftyp followed by a moov that holds mvhd.
        File(folder, "video.mp4").writeBytes(ftyp.array() + ByteBuffer.allocate(8).putInt(116).put("moov".toByteArray()).array() + mvhd.array())
        return serveContent(folder)
    }

    @Before
    fun forgetAds() {
        AdvertManager.ads.clear()
        AdvertManager.currentAdIndex = -1
        // Resetting the last-shown time keeps the interval check from holding back a test's first
        // advert.
        AdvertManager.lastAdShowedTime = 0
    }

    @After
    fun stop() = server.stop(0)

    /** Waits for the background download of every advert AdvertManager keeps. */
    private fun awaitAds(main: MainActivity) {
        // After 50 rounds it returns without failing, so a test still lacking adverts fails only
        // on its own assertions.
        repeat(50) { if (AdvertManager.ads.isNotEmpty() && AdvertManager.ads.all { it.isReady(main) }) return else settle(200) }
    }

    /** What the video renderer reports once it knows the picture's size (nothing is decoded here). */
    private fun reportVideoSize(ads: AdsActivity) {
        val player = ads.findViewById<PlayerView>(R.id.video_view).player as SimpleExoPlayer
        // The listener field is read by reflection so that onVideoSizeChanged can be called on it
        // directly.
        val listener = SimpleExoPlayer::class.java.getDeclaredField("componentListener").apply { isAccessible = true }.get(player)
        (listener as VideoRendererEventListener).onVideoSizeChanged(VideoSize(320, 240))
    }

    @Test
    fun leavingAVideoShowsItsAdvertWhichClosesOnlyAfterTheCountdown() {
        val movie = serveMovie()
        val main = tapFirstItem(seedJson(movie.base()))
        awaitAds(main)
        // The VideoActivity is built from the intent that MainActivity started when the first item
        // was tapped.
        val video = Robolectric.buildActivity(VideoActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        video.onBackPressed()

        val shown = shadowOf(main).nextStartedActivity
        assertEquals(AdsActivity::class.java.name, shown.component?.className)
        val ads = Robolectric.buildActivity(AdsActivity::class.java, shown).setup().get()
        val advert = AdvertManager.ads.first { it.name == "Sample Advert" }
        val player = ads.findViewById<PlayerView>(R.id.video_view).player as SimpleExoPlayer
        // The advert must play from its downloaded local file, not from the server URL.
        assertEquals(advert.getFile(main).toURI().toString(), player.currentMediaItem!!.playbackProperties!!.uri.toString())

        val more = ads.findViewById<TextView>(R.id.btn_more_info)
        assertEquals("Learn more", more.text.toString())
        more.performClick()
        assertEquals(Uri.parse("${movie.base()}/event.html"), shadowOf(ads).nextStartedActivity.data)

        val timer = ads.findViewById<TextView>(R.id.timer_text)
        assertEquals("Close in\n 5 seconds", timer.text.toString())
        ads.onBackPressed()
        // Back is ignored while the countdown is still running.
        assertFalse(ads.isFinishing)
        reportVideoSize(ads)
        // 5500 outlasts the five-second countdown shown above.
        settle(5500)
        assertEquals("Close", timer.text.toString())
        ads.onBackPressed()
        assertTrue(ads.isFinishing)
        movie.stop(0)
    }

    @Test
    fun onlyAdvertsForThisAppOrNoneAreFetchedAndShownAtMostOnceInEightMinutesToNonSubscribers() {
        // One seeded advert loses its target, and a new "Elsewhere" advert targets 101. Only
        // adverts aimed at this app or at none should be kept, so Elsewhere must be missing from
        // the list below.
        useDatabase(seedJson(server.base()).replace("\"for\": \"101\"", "\"for\": null").replace(
            "\"adverts\": [", """"adverts": [{"name": "Elsewhere", "button": null, "more": null, "download": "${server.base()}/video.mp4", "skip": 1, "for": "101"},"""))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = controller.get()
        awaitAds(main)
        assertEquals(listOf("Sample Advert", "Other App Advert"), AdvertManager.ads.map { it.name })

        // Neither an unknown advert name nor a subscriber may cause anything to start.
        AdvertManager.checkAds("none")
        Prefs(main).setIsSubscribed(true)
        AdvertManager.checkAds("Sample Advert")
        assertNull(shadowOf(main).nextStartedActivity)
        Prefs(main).setIsSubscribed(false)

        // Leaving a file shows the file's advert when the main screen comes back.
        MediaObject.openFile(main, MediaObject.fromJson("""{"type": "png", "title": "Picture", "url": "${server.base()}/picture.png", "download": "", "advert": "Other App Advert"}"""))
        // Discards the viewer intent for the picture, so the next started activity read below is
        // the advert.
        shadowOf(main).nextStartedActivity
        controller.pause().resume()
        val shown = shadowOf(main).nextStartedActivity
        // Index 1 is Other App Advert, by the order asserted above.
        assertEquals(AdvertManager.ads[1].getFile(main).toURI().toString(), shown.getStringExtra(AdsActivity.VIDEO_URL))
        val ads = Robolectric.buildActivity(AdsActivity::class.java, shown).setup().get()
        assertEquals(View.GONE, ads.findViewById<View>(R.id.btn_more_info).visibility)
        settle(1000)
        assertTrue(ads.isFinishing) // the served placeholder is no video: a playback error closes the advert at once

        // An advert was just shown, so this call must start nothing.
        AdvertManager.checkAds(null)
        assertNull(shadowOf(main).nextStartedActivity)
        // Moving the last-shown time back by one interval has the same effect as that interval
        // having passed.
        AdvertManager.lastAdShowedTime -= AdvertManager.ADS_INTERVAL
        AdvertManager.checkAds(null)
        assertEquals(AdsActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }
}
