package com.renvavik.android

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.renvavik.android.activities.MainActivity
import com.renvavik.android.fragments.AppFragment
import com.renvavik.android.fragments.HelpFragment
import com.renvavik.android.fragments.VideosFragment
import com.renvavik.android.models.Section
import com.renvavik.android.timer.Point
import com.renvavik.android.timer.PointsAdapter
import com.renvavik.android.timer.TimerFragment
import com.renvavik.android.timer.TimerUtils
import com.renvavik.android.utils.CustomKeyboardView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File

/* Helpers of TimerTest and GeneratorTest: open a section from the Videos tab and drive it as a user would. */

/** Starts MainActivity on a database with the timer and generator sections and taps the named one on the grid. */
fun openSection(name: String): MainActivity {
    useDatabase("""{"sections_401": [{"name": "Timer", "thumbnail": "category-timer", "type": "timer"},
        {"name": "Dive Generator", "thumbnail": "category-generator", "type": "generator"}]}""")
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    settle()
    val grid = activity.findViewById<GridView>(R.id.gridView)
    val position = (0 until grid.adapter.count).first { (grid.adapter.getItem(it) as Section).name == name }
    grid.performItemClick(grid.getChildAt(position), position, 0)
    settle(1000)
    return activity
}

/** The fragment on top of the Videos tab's stack. */
fun Activity.top(): AppFragment = findViewById<VideosFragment>(R.id.videoFragment).fragmentsStack.last()

fun Activity.toolbarTitle() = findViewById<TextView>(R.id.toolbarTitle).text.toString()

/** Taps the key labelled label on the app's own keyboard. */
fun Activity.key(label: String) {
    fun find(v: View): View? = if (v is TextView && v.text.toString() == label) v
        else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    find(findViewById<CustomKeyboardView>(R.id.keyboardview))!!.performClick()
    settle(100)
}

/** Presses the latest dialog's button. */
fun dialogButton(which: Int) {
    (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
    settle(300)
}

/** The intent the activity offered to share, out of its chooser. */
fun Activity.shared(): Intent {
    val chooser = shadowOf(this).nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    @Suppress("DEPRECATION")
    return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
}

/** Reads what a shared intent sends through the FileProvider. */
fun Activity.sharedStream(intent: Intent): String {
    @Suppress("DEPRECATION")
    val uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
    assertEquals("com.rhythm401.android.provider", uri.authority)
    assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    return contentResolver.openInputStream(uri)!!.reader().readText()
}

/** Taps the toolbar's help button: the help page opens the asset, which the PDF view copies to the cache. */
fun Activity.checkHelp(asset: String) {
    findViewById<View>(R.id.action_help).performClick()
    settle(1000)
    assertTrue(top() is HelpFragment)
    assertArrayEquals(assets.open(asset).readBytes(), File(cacheDir, asset).readBytes())
    findViewById<View>(R.id.imageBack).performClick()
    settle(500)
}

fun RecyclerView.layOut() {
    measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1000, 3000)
}

@RunWith(RobolectricTestRunner::class)
class TimerTest {

    private fun View.press() {
        val now = SystemClock.uptimeMillis()
        dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1f, 1f, 0))
    }

    /** Seconds shown in the running title ("S : hh"), 0 before it shows. */
    private fun Activity.titleSeconds() = Regex("(\\d+) : \\d\\d").matchEntire(toolbarTitle())?.groupValues?.get(1)?.toInt() ?: 0

    @Test
    fun timesADiveFromTheTimerSection() {
        // MediaPlayer.create finds no media under Robolectric unless the app's two sounds are known to it.
        for (id in listOf(R.raw.sound1, R.raw.sound2)) ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource("android.resource://com.rhythm401.android/$id"), ShadowMediaPlayer.MediaInfo(500, 0))
        val activity = openSection("Timer")
        val timer = activity.top() as TimerFragment

        timer.diveTitle.performClick()
        settle(500)
        for (k in listOf("6", "A", "12", "⌫", "Done")) activity.key(k)
        assertEquals("6-A", timer.diveTitle.text.toString())
        // A working time that is no number leaves the timer idle.
        timer.workingTime.setText(".")
        timer.startButton.press()
        assertEquals(View.VISIBLE, timer.startButton.visibility)
        timer.workingTime.setText("1")

        timer.startButton.press()
        timer.pointButton.press()
        val start = System.currentTimeMillis()
        while (activity.titleSeconds() < 2 && System.currentTimeMillis() - start < 30000) settle(100)
        repeat(3) { timer.pointButton.press() }
        timer.stopButton.press()
        settle()

        // Points take the dive's formations in turn (numbers both ways); laps add up to the elapsed time; late ones are grey.
        val rows = timer.points.apply { layOut() }
        val shown = (0 until rows.childCount).map { i -> listOf(R.id.index, R.id.title, R.id.lap, R.id.elapse).map { rows.getChildAt(i).findViewById<TextView>(it).text.toString() } }
        val late = shown[1][3]
        assertEquals(listOf(listOf("1", "6 ⇡", "0.00", "0.00"), listOf("2", "6 ⇣", late, late), listOf("3", "A", "0.00", late), listOf("4", "6 ⇡", "0.00", late)), shown)
        assertEquals(listOf(0xFFFFFFFF.toInt(), 0xFFAAAAAA.toInt()), (0..1).map { (rows.getChildAt(it).background as ColorDrawable).color })
        assertTrue(activity.toolbarTitle(), activity.toolbarTitle().endsWith(late.replace(".", " : ")))
        assertNotEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(timer.secondMediaPlayer).state)

        timer.shareBtn.performClick()
        settle(300)
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        val text = activity.shared().getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text, text.contains("\nDive,6-A\nWorkingTime,1\n"))
        assertTrue(text, text.endsWith("\n1,6 ⇡,0.00,0.00,\n2,6 ⇣,$late,$late,X,\n3,A,0.00,$late,X,\n4,6 ⇡,0.00,$late,X,"))
        timer.shareBtn.performClick()
        settle(300)
        dialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(text, activity.sharedStream(activity.shared()))

        activity.checkHelp("Dive Timer instructions.pdf")
        timer.resetButton.press()
        settle(1000)
        assertEquals(0, timer.points.adapter!!.itemCount)
        assertEquals(activity.getString(R.string.timer_title), activity.toolbarTitle())
        assertEquals(View.VISIBLE, timer.startButton.visibility)
    }

    @Test
    fun formatsTimes() {
        assertEquals(listOf("0.00", "5.07", "27.50", "1:05.00", "10:00.00", "27 : 50", "1:05 : 00"),
            listOf(0, 5070, 27500, 65000, 600000).map { TimerUtils.formatMillis(it) } + listOf(27500, 65000).map { TimerUtils.formatMillis(it, true) })
    }

    @Test
    fun pointsKeepTheirLapsAndFilterByFormation() {
        val adapter = PointsAdapter()
        adapter.addPoint("A", 1000, true)
        adapter.addPoint("", 2500, true)
        adapter.addPoint("A", 4000, false)
        adapter.addPoint("B", 4200, false)
        assertEquals(listOf(Point(1, "A", 1000, 1000, true), Point(2, "?", 1500, 2500, true), Point(3, "A", 1500, 4000, false), Point(4, "B", 200, 4200, false)), adapter.pointsList)

        // A tap filters by the tapped row's formation; the next one brings every point back in order.
        for ((title, kept) in listOf("A" to listOf(1, 3), "B" to listOf(4))) {
            adapter.filter(title)
            assertEquals(kept, adapter.pointsList.map { it.index })
            adapter.filter(title)
            assertEquals(listOf(1, 2, 3, 4), adapter.pointsList.map { it.index })
        }
        // A point added while the filter hides the latest ones follows the last point added.
        adapter.filter("A")
        adapter.addPoint("B", 5000, false)
        adapter.filter("A")
        assertEquals(listOf(1, 2, 3, 4, 5), adapter.pointsList.map { it.index })
        assertEquals(800, adapter.pointsList.last().lapTime)
    }
}
