/*
 * Robolectric tests that drive the app's video screens. The first starts YoutubeActivity with id,
 * title, section and category extras and reads its private player by reflection. It then works the
 * pause button, a tap on the video, the seek bar and the share and info buttons, checking the
 * player's state, the icons, the shown time and the started intents. The second calls the private
 * formatTime directly. The third checks that VideoActivity loads a video's url into a YouTube
 * embed page in a WebView with JavaScript on.
 */
package com.renvavik.android

import android.content.Intent
import android.os.Handler
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import com.google.android.youtube.player.YouTubePlayer
import com.google.gson.Gson
import com.renvavik.android.activities.PlayerInfoActivity
import com.renvavik.android.activities.VideoActivity
import com.renvavik.android.activities.YoutubeActivity
import com.renvavik.android.models.MediaObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class YoutubeTest {

    private val context = RuntimeEnvironment.getApplication()

    /**
     * Reads the private mPlayer field, so a rename of that field breaks every test that uses this
     * helper.
     */
    private fun player(activity: YoutubeActivity) =
        YoutubeActivity::class.java.getDeclaredField("mPlayer").apply { isAccessible = true }.get(activity) as YouTubePlayer

    @Test
    fun anIdLoadsThatVideoWhichTheControlsPlaySeekShareAndExplain() {
        val intent = Intent(context, YoutubeActivity::class.java).putExtra("id", "dQw4w9WgXcQ")
            .putExtra("title", "Murphy Flake").putExtra("sectionName", "Blocks").putExtra("categoryName", "Rookie Blocks")
        val activity = Robolectric.buildActivity(YoutubeActivity::class.java, intent).setup().get()
        settle(300)
        val player = player(activity)
        // The id is read from a private videoId field of the player's runtime class, because the
        // test cannot read it through the player's interface.
        assertEquals("dQw4w9WgXcQ", player.javaClass.getDeclaredField("videoId").apply { isAccessible = true }.get(player))
        assertTrue(player.isPlaying)

        val button = activity.findViewById<ImageButton>(R.id.pause_video)
        button.performClick()
        settle(200)
        assertFalse(player.isPlaying)
        // The button's icon shows the action a click would take next: play while paused, pause
        // while playing.
        assertEquals(R.drawable.ic_youtube_play, shadowOf(button.drawable).createdFromResId)
        button.performClick()
        settle(200)
        assertTrue(player.isPlaying)
        assertEquals(R.drawable.ic_youtube_pause, shadowOf(button.drawable).createdFromResId)

        val view = activity.findViewById<View>(R.id.youtubeView)
        val at = IntArray(2).also { view.getLocationOnScreen(it) }
        val now = SystemClock.uptimeMillis()
        // Only an ACTION_UP at the centre of youtubeView is dispatched, with no ACTION_DOWN before
        // it, and the test expects that alone to pause playback.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, at[0] + view.width / 2f, at[1] + view.height / 2f, 0))
        assertFalse(player.isPlaying)

        activity.findViewById<SeekBar>(R.id.video_seekbar).progress = 25
        settle(200)
        // Progress 25 must give 45_000 ms, a quarter of a three-minute video.
        assertEquals(45_000, player.currentTimeMillis)
        // The remaining time is shown: 180_000 - 45_000 = 135_000 ms, which is 2 minutes 15
        // seconds.
        assertEquals("02:15", activity.findViewById<TextView>(R.id.play_time).text.toString())
        // Paused, a seek refreshes the time once and starts no periodic refresh.
        fun field(name: String) = YoutubeActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(activity)
        assertFalse((field("mHandler") as Handler).hasCallbacks(field("runnable") as Runnable))

        activity.findViewById<View>(R.id.share_button).performClick()
        // The share intent is wrapped: the started activity carries it in EXTRA_INTENT, so the
        // test unwraps it first.
        val share = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The query joins section, category and title in lower case with spaces removed: Blocks,
        // Rookie Blocks and Murphy Flake give blocks_rookieblocks_murphyflake.
        assertEquals("https://tempo401.example/share?p=blocks_rookieblocks_murphyflake", share.getStringExtra(Intent.EXTRA_TEXT))

        activity.findViewById<View>(R.id.btn_info).performClick()
        assertEquals(PlayerInfoActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun theRemainingTimeShowsHoursOnlyWhenThereAreAny() {
        // No extras are given, because only formatTime is tested here.
        val activity = Robolectric.buildActivity(YoutubeActivity::class.java).setup().get()
        val format = YoutubeActivity::class.java.getDeclaredMethod("formatTime", Int::class.java).apply { isAccessible = true }
        // 3_725_000 ms is 1 h 2 min 5 s; without hours, 125_000 ms gives two-digit minutes and no
        // hour field.
        assertEquals("1:02:05", format.invoke(activity, 3_725_000))
        assertEquals("02:05", format.invoke(activity, 125_000))
    }

    @Test
    fun aVideoExtraOpensTheItemsYoutubeEmbedPage() {
        val item = MediaObject.fromJson("""{"type": "v", "title": "Exit", "url": "abc123", "download": ""}""")
        val intent = Intent(context, VideoActivity::class.java).putExtra("video", Gson().toJson(item))
        val activity = Robolectric.buildActivity(VideoActivity::class.java, intent).setup().get()
        val web = activity.findViewById<WebView>(R.id.webView)
        // The item's url field holds the bare video id, which is appended to the embed path.
        assertEquals("http://www.youtube.com/embed/abc123?version=3&autoplay=1&html5=1", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
    }
}
