package com.renvavik.android

import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.renvavik.android.activities.BottomBar
import com.renvavik.android.activities.MainActivity
import com.renvavik.android.activities.WebActivity
import com.renvavik.android.fragments.CalendarFragment
import com.renvavik.android.fragments.NewsFragment
import com.renvavik.android.models.Article
import com.renvavik.android.models.Event
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NewsCalendarTest {

    private val news = """{"news": [
        {"title": "Welcome", "date": "2024-05-01", "shortDescription": "Hello", "content": "<p>First</p>"},
        {"title": "New Videos", "date": "2024-06-15", "shortDescription": "More", "content": "<p>Second</p>"}]}"""

    /** Starts the main screen and opens the tab at position through its bottom bar. */
    private fun openTab(position: Int): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        activity.findViewById<BottomBar>(R.id.bottomBar).getTabAtPosition(position).performClick()
        settle()
        return activity
    }

    private fun MainActivity.list(fragment: Int) = findViewById<View>(fragment).findViewById<ListView>(R.id.listView)

    private fun ListView.tap(position: Int) {
        performItemClick(adapter.getView(position, null, this), position, position.toLong())
    }

    @Test
    fun newsTabListsTheArticlesKeepsThemForTheNextStartAndOpensOneOnATap() {
        useDatabase(news)
        val activity = openTab(1)
        val list = activity.list(R.id.newsFragment)
        assertEquals(listOf("Welcome", "New Videos"), (0 until list.adapter.count).map { (list.adapter.getItem(it) as Article).title })

        list.tap(1)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(WebActivity::class.java.name, started.component?.className)
        assertEquals("<p>Second</p>", started.getStringExtra("content"))
        assertEquals("New Videos", started.getStringExtra("title"))

        breakDatabase()
        val offline = openTab(1)
        assertEquals(2, offline.list(R.id.newsFragment).adapter.count)
        assertEquals(View.GONE, offline.findViewById<NewsFragment>(R.id.newsFragment).findViewById<TextView>(R.id.noInternet).visibility)
    }

    @Test
    fun aFailedFetchWithNothingCachedShowsTheNoInternetView() {
        breakDatabase()
        val activity = openTab(1)
        assertEquals(View.VISIBLE, activity.findViewById<NewsFragment>(R.id.newsFragment).findViewById<TextView>(R.id.noInternet).visibility)
        assertEquals(0, activity.list(R.id.newsFragment).adapter.count)
    }

    @Test
    fun calendarTabListsTheEventsNotExpiredAndOpensOneOnATap() {
        useDatabase("""{"events": [
            {"name": "Summer Camp", "location": "Sample DZ", "date": "July 2040", "url": "http://127.0.0.1:1/camp.html", "expiry": "31/07/40"},
            {"name": "Winter Boogie", "location": "Other DZ", "date": "January 2020", "url": "http://127.0.0.1:1/boogie.html", "expiry": "31/01/20"}]}""")
        val activity = openTab(2)
        val list = activity.list(R.id.calendarFragment)
        assertEquals(listOf("Summer Camp"), (0 until list.adapter.count).map { (list.adapter.getItem(it) as Event).name })

        list.tap(0)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(WebActivity::class.java.name, started.component?.className)
        assertEquals("http://127.0.0.1:1/camp.html", started.getStringExtra("url"))
    }
}
