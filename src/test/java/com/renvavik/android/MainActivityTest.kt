/*
 * Checks with Robolectric that the main screen starts on the Videos tab and fills its grid with
 * the sections of the database it is given, in their order.
 */
package com.renvavik.android

import android.view.View
import android.widget.GridView
import com.renvavik.android.activities.MainActivity
import com.renvavik.android.fragments.VideosFragment
import com.renvavik.android.models.Section
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startsOnTheVideosTabWithTheSectionsOfTheDatabase() {
        // The second section has a type of timer and no categories, and the test still expects it
        // in the grid after the first.
        useDatabase("""{"sections_401": [{"name": "Basics", "thumbnail": "basics", "categories": []}, {"name": "Timer", "thumbnail": "category-timer", "type": "timer"}]}""")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()

        assertEquals(View.VISIBLE, activity.findViewById<VideosFragment>(R.id.videoFragment).visibility)
        val grid = activity.findViewById<GridView>(R.id.gridView)
        assertEquals(listOf("Basics", "Timer"), (0 until grid.adapter.count).map { (grid.adapter.getItem(it) as Section).name })
    }
}
