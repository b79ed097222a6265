package com.renvavik.android

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renvavik.android.activities.MainActivity
import com.renvavik.android.fragments.VideosFragment
import com.renvavik.android.timer.TimerFragment
import com.renvavik.android.timer.TimerUtils
import com.renvavik.android.utils.CustomKeyboardView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import androidx.appcompat.app.AlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File

/** MediaPlayer.create finds no media under Robolectric unless the app's sounds are registered. */
fun registerSounds() {
    for (id in listOf(R.raw.sound1, R.raw.sound2)) ShadowMediaPlayer.addMediaInfo(
        DataSource.toDataSource("android.resource://com.rhythm401.android/$id"), ShadowMediaPlayer.MediaInfo(500, 0))
}

/** Starts MainActivity on a database with the timer and generator sections and taps the named one. */
fun openSection(name: String): MainActivity {
    useDatabase("""{"sections_401": [{"name": "Timer", "thumbnail": "category-timer", "type": "timer"},
        {"name": "Dive Generator", "thumbnail": "category-generator", "type": "generator"}]}""")
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    settle()
    val grid = activity.findViewById<GridView>(R.id.gridView)
    val position = (0 until grid.adapter.count).first { (grid.adapter.getItem(it) as com.renvavik.android.models.Section).name == name }
    grid.performItemClick(grid.getChildAt(position), position, 0)
    settle(1000)
    return activity
}

fun View.press() {
    val now = SystemClock.uptimeMillis()
    dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
    dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1f, 1f, 0))
}

/** Taps the key labelled label on the app's custom keyboard. */
fun Activity.key(label: String) {
    fun find(v: View): View? = if (v is TextView && v.text.toString() == label) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    find(findViewById<CustomKeyboardView>(R.id.keyboardview))!!.performClick()
}

fun Activity.toolbarTitle() = findViewById<TextView>(R.id.toolbarTitle).text.toString()

/** The chooser's target intent of the share the activity started last. */
fun Activity.sharedIntent(): Intent {
    val chooser = shadowOf(this).nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
}

@RunWith(RobolectricTestRunner::class)
class TimerTest {

    @Test
    fun timesADiveFromTheTimerSection() {
        registerSounds()
        val activity = openSection("Timer")
        val videos = activity.findViewById<VideosFragment>(R.id.videoFragment)
        val timer = videos.fragmentsStack.last() as TimerFragment

        timer.diveTitle.performClick()
        settle(500)
        for (k in listOf("6", "A")) activity.key(k)
        assertEquals("6-A", timer.diveTitle.text.toString())
        timer.workingTime.setText("0.3")

        timer.startButton.press()
        settle(1000)
        assertTrue(activity.toolbarTitle(), activity.toolbarTitle().matches(Regex("\\d+ : \\d\\d")))
        timer.pointButton.press()
        settle(500)
        timer.pointButton.press()
        timer.stopButton.press()
        settle()
        println(timer.getText())
        println("sound1 " + shadowOf(timer.secondMediaPlayer).state + " sound2 " + shadowOf(timer.mediaPlayer).state)
        val rows = timer.points
        rows.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY)); rows.layout(0, 0, 1000, 1000)
        println("rows " + rows.childCount + " " + (0 until rows.childCount).map { i -> (rows.getChildAt(i) as ViewGroup).let { g -> (0 until g.childCount).map { (g.getChildAt(it) as TextView).text } } })
        println("share vis " + timer.shareBtn.visibility + " reset " + timer.resetButton.visibility + " title " + activity.toolbarTitle())
        timer.shareBtn.performClick()
        settle(500)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        settle(500)
        val text = activity.sharedIntent()
        println("text share: " + text + " " + text.getStringExtra(Intent.EXTRA_TEXT))
        timer.shareBtn.performClick()
        settle(500)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick()
        settle(500)
        val file = activity.sharedIntent()
        val uri = file.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!
        println("file share: " + file + " " + uri + " " + file.flags)
        println(activity.contentResolver.openInputStream(uri)!!.reader().readText())
        activity.findViewById<View>(R.id.action_help).performClick()
        settle(1000)
        println("stack " + videos.fragmentsStack)
        println(File(activity.cacheDir, "Dive Timer instructions.pdf").length())
        activity.onBackPressed(); settle(1000)
        println("stack " + videos.fragmentsStack + " help vis " + activity.findViewById<View>(R.id.action_help).visibility)
        timer.resetButton.press()
        settle(1000)
        println("after reset: " + timer.points.adapter!!.itemCount + " " + activity.toolbarTitle() + " start " + timer.startButton.visibility)
    }
}
