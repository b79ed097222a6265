/*
 * Checks the News and Calendar tabs of the main screen and the Cache behind them. Tab tests set a
 * database, open the tab through its bottom bar with openTab, and read the tab's ListView adapter.
 * A tap starts WebActivity, which is then built from that intent to see what it loads. The last
 * two tests call Event and Cache directly.
 */
package com.renvavik.android

import android.view.View
import android.webkit.WebView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.renvavik.android.activities.BottomBar
import com.renvavik.android.activities.MainActivity
import com.renvavik.android.activities.WebActivity
import com.renvavik.android.fragments.CalendarFragment
import com.renvavik.android.fragments.NewsFragment
import com.renvavik.android.models.Article
import com.renvavik.android.models.Event
import com.renvavik.android.utils.Cache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date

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

    /**
     * Each tab fragment holds its own view with id listView, so the lookup starts from the
     * fragment's view.
     */
    private fun MainActivity.list(fragment: Int) = findViewById<View>(fragment).findViewById<ListView>(R.id.listView)

    private fun ListView.titles() = (0 until adapter.count).map { (adapter.getItem(it) as Article).title }

    private fun ListView.tap(position: Int) {
        // Passes a freshly built row view, since the list's rows may not exist as laid-out
        // children.
        performItemClick(adapter.getView(position, null, this), position, position.toLong())
    }

    @Test
    fun newsTabListsTheArticlesKeepsThemForTheNextStartAndOpensOneOnATap() {
        useDatabase(news)
        val activity = openTab(1)
        val list = activity.list(R.id.newsFragment)
        assertEquals(listOf("Welcome", "New Videos"), list.titles())

        list.tap(1)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(WebActivity::class.java.name, started.component?.className)
        // Building WebActivity from the started intent shows what the intent carries. An article
        // gives the title and its HTML content, loaded as data rather than as a URL.
        val page = Robolectric.buildActivity(WebActivity::class.java, started).setup().get()
        assertEquals("New Videos", page.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals("<p>Second</p>", shadowOf(page.findViewById<WebView>(R.id.webView)).lastLoadDataWithBaseURL.data)

        // The next start shows the cached articles, then what the database has now.
        useDatabase("""{"news": [{"title": "Changed", "date": "2024-07-01", "shortDescription": "", "content": ""}]}""")
        assertEquals(listOf("Changed"), openTab(1).list(R.id.newsFragment).titles())

        // With the database unreadable, the cached list still shows and the no-internet view stays
        // hidden.
        breakDatabase()
        val offline = openTab(1)
        assertEquals(listOf("Changed"), offline.list(R.id.newsFragment).titles())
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
        // Only the event whose expiry has not yet passed is listed, and the other one is dropped.
        useDatabase("""{"events": [
            {"name": "Summer Camp", "location": "Sample DZ", "date": "July 2040", "url": "http://127.0.0.1:1/camp.html", "expiry": "31/07/40"},
            {"name": "Winter Boogie", "location": "Other DZ", "date": "January 2020", "url": "http://127.0.0.1:1/boogie.html", "expiry": "31/01/20"}]}""")
        val activity = openTab(2)
        val list = activity.list(R.id.calendarFragment)
        assertEquals(listOf("Summer Camp"), (0 until list.adapter.count).map { (list.adapter.getItem(it) as Event).name })

        list.tap(0)
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(WebActivity::class.java.name, started.component?.className)
        val page = Robolectric.buildActivity(WebActivity::class.java, started).setup().get()
        assertEquals("Summer Camp", page.findViewById<Toolbar>(R.id.toolbar).title)
        // An event loads its url, unlike an article, which loads its content as data.
        assertEquals("http://127.0.0.1:1/camp.html", shadowOf(page.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test
    fun anEventExpiresAfterItsDayAndABlankOrMalformedExpiryNeverDoes() {
        // Event takes name, location, date, url and expiry in the order of the JSON fields, and
        // only the expiry matters here.
        fun expired(expiry: String) = Event("Camp", "DZ", "", "", expiry).isExpired
        // Formats yesterday in the same dd/MM/yy form the JSON expiry uses, so an expiry of
        // yesterday must count as expired.
        val yesterday = SimpleDateFormat("dd/MM/yy").format(Date(System.currentTimeMillis() - 86_400_000))
        // A far expiry, a blank one and one not in dd/MM/yy form all count as not expired.
        assertEquals(listOf(true, false, false, false), listOf(yesterday, "31/07/40", "", "July 2040").map { expired(it) })
    }

    @Test
    fun cacheSettersReportWhetherAnythingChangedAndKeepTheChange() {
        // Starts from an empty database, so the cache holds nothing from earlier tests.
        useDatabase("{}")
        val context = RuntimeEnvironment.getApplication()
        val cache = Cache.get(context)
        val article = Article("Welcome", "2024-05-01", "<p>First</p>", "Hello")
        // setNews returns true only when the list differs from the stored one. An equal copy gives
        // false, and changed content gives true.
        assertTrue(cache.setNews(context, arrayListOf(article)))
        assertFalse(cache.setNews(context, arrayListOf(article.copy())))
        assertTrue(cache.setNews(context, arrayListOf(article.copy(content = "<p>Edited</p>"))))

        val event = Event("Camp", "DZ", "July 2040", "http://127.0.0.1:1/camp.html", "31/07/40")
        assertTrue(cache.setCalendar(context, arrayListOf(event)))
        assertFalse(cache.setCalendar(context, arrayListOf(event.copy())))
        // Adding a second event also counts as a change.
        assertTrue(cache.setCalendar(context, arrayListOf(event, event.copy(name = "Boogie"))))
        // An empty sections list against an empty store reports no change.
        assertFalse(cache.setSections(context, arrayListOf()))

        useDatabase("{}") // forgets the Cache in memory: the next get reads what was saved
        // After the reset, values come back from storage: the last news content and the two-event
        // calendar were both kept.
        assertEquals("<p>Edited</p>", Cache.get(context).news.single().content)
        assertEquals(listOf("Camp", "Boogie"), Cache.get(context).calendar.map { it.name })
    }
}
