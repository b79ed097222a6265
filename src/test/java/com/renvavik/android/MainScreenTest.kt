/*
 * Drives the whole main screen under Robolectric against one small database. It covers the
 * sections grid, the list and expandable list, the tool screens, search, start links, the popups
 * shown on resume, the toolbar actions and the loading timeout. Each test starts from DB, launches
 * through launch or link, and reads back adapters, titles, the Videos tab's fragment stack and the
 * activities the shadow reports as started. Popup tests choose which dialog appears by writing
 * launchCount and lastDialogShown into the default shared preferences before launching.
 */
package com.renvavik.android

import android.app.DialogFragment
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.preference.PreferenceManager
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.GridView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import com.renvavik.android.activities.BottomBar
import com.renvavik.android.activities.MainActivity
import com.renvavik.android.activities.VideoActivity
import com.renvavik.android.activities.WebActivity
import com.renvavik.android.fragments.DiveGeneratorFragment
import com.renvavik.android.fragments.HelpFragment
import com.renvavik.android.fragments.NewsFragment
import com.renvavik.android.fragments.SubscriptionFragment
import com.renvavik.android.fragments.VideosFragment
import com.renvavik.android.models.MediaObject
import com.renvavik.android.models.Section
import com.renvavik.android.timer.TimerFragment
import com.renvavik.android.utils.Config
import com.renvavik.android.utils.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * Builds one video item as JSON. A missing formations becomes a JSON null, and paid is written as
 * a bare true or false.
 */
private fun item(title: String, formations: String? = null, paid: Boolean = false) =
    """{"type": "v", "url": "http://127.0.0.1:1/v.mp4", "title": "$title", "formations": ${formations?.let { "\"$it\"" }},
       "paid": $paid, "length": "", "download": "", "subtitle": "", "circle": "", "ignore_android": 0}"""

/** A small database: a one-category section, a two-category one, the three tool sections, news, events, popups. */
private val DB = """{
  "sections_401": [
    {"name": "Basics", "thumbnail": "basics", "categories": [{"name": "All", "videos": [${item("Sit Fly")}, ${item("Side Slide")}, ${item("Paid One", paid = true)}]}]},
    {"name": "Blocks", "thumbnail": "category-blocks", "categories": [
      {"name": "Rookie Blocks", "videos": [${item("Unipod to Stairstep", "A,B")}, ${item("Murphy Flake Block", "C")}]},
      {"name": "A Blocks", "videos": [${item("Sidebody Doughnut Block", "2")}, ${item("Monopod Block", "4")}]}]},
    {"name": "Timer", "thumbnail": "category-timer", "type": "timer"},
    {"name": "Dive Generator", "thumbnail": "category-generator", "type": "generator"},
    {"name": "Subscribe", "thumbnail": "category-subscribe", "type": "subscribe"}],
  "news": [{"title": "Welcome", "content": "<p>Hi</p>"}, {"title": "New Videos!", "content": "<p>More</p>"}],
  "events": [{"name": "Summer Camp", "url": "http://127.0.0.1:1/e.html", "expiry": "31/07/40"}],
  "whats_new_401": {"5": {"for": "a", "title": "Five"}, "7": {"for": "", "title": "Seven"}, "9": {"for": "i", "title": "Nine"}},
  "tipsB_401": [{"text": "Downloaded tip"}]
}"""

private fun prefs() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

/**
 * Runs MainActivity through setup, with an optional start intent, and settles pending work before
 * returning it.
 */
private fun launch(intent: Intent? = null): MainActivity {
    val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    settle()
    return activity
}

/**
 * Launches with a VIEW intent for a share link carrying the given query, such as
 * s=news&p=newvideos.
 */
private fun link(query: String) = launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://tempo401.example/share?$query")))

/** The titles of the items the shown expandable list holds, by group. */
private fun ExpandableListView.titles() = expandableListAdapter.let { adapter ->
    (0 until adapter.groupCount).map { g -> (0 until adapter.getChildrenCount(g)).map { (adapter.getChild(g, it) as MediaObject).title } }
}

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    @Before
    fun setUp() {
        useDatabase(DB)
        // The timer's sounds: Robolectric's MediaPlayer plays only media it is told about.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
    }

    private fun MainActivity.grid() = findViewById<GridView>(R.id.gridView)
    /**
     * Clicks the grid item at position, passing its laid-out child view, then settles so the
     * opened screen is in place.
     */
    private fun MainActivity.tapSection(position: Int) { grid().performItemClick(grid().getChildAt(position), position, 0); settle() }
    /**
     * fragmentsStack holds the screens pushed over the grid. After back the tests expect it to be
     * empty, with the top text shown.
     */
    private fun MainActivity.stack() = findViewById<VideosFragment>(R.id.videoFragment).fragmentsStack
    /**
     * Reads the private helpAnimationHandler and runnable fields by reflection. It reports whether
     * that runnable is still queued on the handler, which the help tests treat as the help
     * action's ripple running.
     */
    private fun MainActivity.rippling(): Boolean {
        fun field(name: String) = MainActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this)
        return (field("helpAnimationHandler") as Handler).hasCallbacks(field("runnable") as Runnable)
    }
    /**
     * These popups are looked up in the platform fragment manager, while the rate-app dialog uses
     * the support one.
     */
    private fun MainActivity.dialog(tag: String) = fragmentManager.findFragmentByTag(tag) as DialogFragment?

    @Test
    fun startShowsTheSectionsAndSavesThemForTheNextStart() {
        val activity = launch()

        assertEquals(Config.topText, activity.title!!.text)
        val bar = activity.findViewById<BottomBar>(R.id.bottomBar)
        assertEquals(listOf("Videos", "News", "Calendar", "Settings"), (0..3).map { bar.getTabAtPosition(it).text.toString() })
        val names = listOf("Basics", "Blocks", "Timer", "Dive Generator", "Subscribe")
        assertEquals(names, (0 until activity.grid().count).map { (activity.grid().adapter.getItem(it) as Section).name })

        // With the database unreadable, the next start must still list the same sections, so they
        // can only come from what the first start saved.
        breakDatabase()
        // There is no settle here, so the sections must already be in the grid right after setup.
        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(names, (0 until next.grid().count).map { (next.grid().adapter.getItem(it) as Section).name })
    }

    @Test
    fun browseOpensListsAndReturnsToTheGrid() {
        val activity = launch()
        val grid = activity.grid()

        activity.tapSection(0)
        val list = activity.findViewById<ListView>(R.id.listView)
        assertEquals(listOf("Sit Fly", "Side Slide", "Paid One"), (0 until list.count).map { (list.adapter.getItem(it) as MediaObject).title })
        assertEquals("Basics", activity.title!!.text)
        // A paid item asks to subscribe; back returns to the section.
        list.getChildAt(2).findViewById<Button>(R.id.button).performClick()
        settle()
        assertTrue(activity.stack().single() is SubscriptionFragment)
        activity.onBackPressed()
        settle()
        assertEquals("Basics", activity.title!!.text)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.action_search).visibility)
        // imageBack returns to the grid, and a translationY of 0 shows the grid is back in its
        // place.
        activity.imageBack!!.performClick()
        settle()
        assertEquals(0f, grid.translationY)
        assertEquals(Config.topText, activity.title!!.text)

        activity.tapSection(1)
        val expandable = activity.findViewById<ExpandableListView>(R.id.expListView)
        assertEquals(2, expandable.expandableListAdapter.groupCount)
        // With both groups collapsed, child 1 is the second group's header, and a click on its
        // name Button toggles that group.
        val header = expandable.getChildAt(1).findViewById<Button>(R.id.name)
        assertEquals("A Blocks", header.text)
        header.performClick()
        settle()
        assertTrue(expandable.isGroupExpanded(1))
        // The header is looked up again because the list may have rebuilt its child views when the
        // group expanded.
        expandable.getChildAt(1).findViewById<Button>(R.id.name).performClick()
        settle()
        assertFalse(expandable.isGroupExpanded(1))
        activity.onBackPressed()
        settle()
        assertEquals(0f, grid.translationY)
        assertEquals(Config.topText, activity.title!!.text)

        // A reset builds the screen again: one copy of it, on the sections.
        val fragment = activity.findViewById<VideosFragment>(R.id.videoFragment)
        val children = fragment.childCount
        fragment.reset()
        settle()
        assertEquals(children, fragment.childCount)
        assertEquals(5, activity.grid().count)
    }

    @Test
    fun toolSectionsOpenTheirScreensWhichKeepTapsFromTheGrid() {
        val activity = launch()
        // Each screen's plain label lies over a tile of the grid, which stays under these screens.
        val labels = listOf(R.string.timer_dive, R.string.generator_league, R.string.subscription_body_inactive)
        for ((position, screen) in listOf(2 to TimerFragment::class.java, 3 to DiveGeneratorFragment::class.java, 4 to SubscriptionFragment::class.java)) {
            activity.tapSection(position)
            assertTrue(screen.isInstance(activity.stack().single()))
            val title = activity.title!!.text
            val label = ArrayList<View>().also { activity.stack().single().findViewsWithText(it, activity.getString(labels[position - 2]), View.FIND_VIEWS_WITH_TEXT) }
            // The checks after tapOn pass only if the tap stayed with the open screen: the same
            // single screen and the same title.
            activity.tapOn(label.single())
            assertTrue(screen.isInstance(activity.stack().single()))
            assertEquals(title, activity.title!!.text)
            activity.onBackPressed()
            settle()
            assertTrue(activity.stack().isEmpty())
            assertEquals(Config.topText, activity.title!!.text)
        }
    }

    @Test
    fun searchFiltersByTitleFormationAndLeague() {
        val activity = launch()
        activity.tapSection(1)
        val search = activity.findViewById<SearchView>(R.id.action_search)
        search.findViewById<View>(androidx.appcompat.R.id.search_button).performClick()
        val expandable = activity.findViewById<ExpandableListView>(R.id.expListView)

        search.setQuery("monopod", false)
        // Every group stays in the result even when it is empty, so the first group's list is
        // empty for "monopod".
        assertEquals(listOf(listOf(), listOf("Monopod Block")), expandable.titles())
        // "c" is formation C: the titles holding a "c" ("Block") no longer count.
        search.setQuery("c", false)
        assertEquals(listOf(listOf("Murphy Flake Block"), listOf()), expandable.titles())

        // With the query cleared, the league spinner does the filtering. Selection 0 keeps only
        // the first group's two items, whose formations are letters.
        search.setQuery("", false)
        val spinner = activity.findViewById<Spinner>(R.id.spinner)
        assertEquals(View.VISIBLE, spinner.visibility)
        spinner.setSelection(0)
        settle()
        assertEquals(listOf(listOf("Unipod to Stairstep", "Murphy Flake Block"), listOf()), expandable.titles())
    }

    @Test
    fun linksOpenAVideoAnArticleAnEventAndSettings() {
        // p joins section, category and title as lowercase letters and digits with underscores.
        // Here "monopod" alone is enough to find Monopod Block.
        var activity = link("p=blocks_ablocks_monopod")
        val video = shadowOf(activity).nextStartedActivity
        assertEquals(VideoActivity::class.java.name, video.component!!.className)
        assertEquals("Monopod Block", video.getStringExtra("title"))

        // s=news looks up an article instead of a video, and "newvideos" matches "New Videos!"
        // without its space and punctuation.
        activity = link("s=news&p=newvideos")
        assertEquals("New Videos!", shadowOf(activity).nextStartedActivity.getStringExtra("title"))

        // Events open in WebActivity, and "summer" finds Summer Camp from part of its name.
        activity = link("s=events&p=summer")
        val event = shadowOf(activity).nextStartedActivity
        assertEquals(WebActivity::class.java.name, event.component!!.className)
        assertEquals("Summer Camp", event.getStringExtra("title"))

        activity = link("s=settings&p=any")
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.settingsFragment).visibility)
    }

    @Test
    fun popupsOnResumeShowSignUpThenWhatsNewThenATipOncePerTenMinutes() {
        // launchCount 5 makes sign-up due, so sign-up is the dialog shown.
        prefs().edit().putInt("launchCount", 5).commit()
        assertNotNull(launch().dialog("SignUpDialog"))

        // At launch 2 sign-up is not due, and lastDialogShown 0 clears the wait between popups.
        // The expected what's new entry is Seven, the only one whose "for" is empty.
        prefs().edit().putInt("launchCount", 2).putLong("lastDialogShown", 0).commit()
        val whatsNew = launch().fragmentManager.fragments.filterIsInstance<DialogFragment>().single()
        assertEquals("Seven", whatsNew.dialog.findViewById<TextView>(R.id.whatsNew).text)

        // A launch right after a popup shows none, because the wait since lastDialogShown has not
        // passed.
        assertTrue(launch().fragmentManager.fragments.none { it is DialogFragment })

        prefs().edit().putLong("lastDialogShown", 0).commit()
        // With the wait cleared again and what's new already seen, the tip comes from tipsB_401
        // rather than from the built-in array.
        val tip = launch().dialog("TipDialog")!!
        assertEquals("Downloaded tip", tip.dialog.findViewById<TextView>(R.id.tip).text)
    }

    @Test
    fun popupsOutliveARebuildAndTheirLinksCloseThemOnceTheStateIsSaved() {
        // Gives Seven and the downloaded tip a url, so their gotIt buttons start a VIEW intent.
        useDatabase(DB.replace("\"Seven\"", "\"Seven\", \"url\": \"http://127.0.0.1:1/seven\"")
            .replace("\"Downloaded tip\"", "\"Downloaded tip\", \"url\": \"http://127.0.0.1:1/tip\""))
        prefs().edit().putInt("launchCount", 2).putLong("lastDialogShown", 0).commit()
        // The first pass checks the what's new popup, looked up by an empty tag. The second checks
        // the tip that comes once lastDialogShown is cleared at the end of the first pass.
        for (tag in listOf("", "TipDialog")) {
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            settle()
            if (tag == "") {
                // Only the what's new pass recreates the activity, which checks that the popup
                // comes back with its text.
                controller.recreate()
                settle()
                assertEquals("Seven", controller.get().dialog(tag)!!.dialog.findViewById<TextView>(R.id.whatsNew).text)
            }
            controller.get().dialog(tag)!!.dialog.findViewById<View>(R.id.gotIt).performClick()
            assertEquals(Intent.ACTION_VIEW, shadowOf(controller.get()).nextStartedActivity.action)
            // After the link is opened, the activity is paused, its state saved and stopped. Once
            // pending work has run, the popup must be gone even though the state was already
            // saved.
            controller.pause().saveInstanceState(Bundle()).stop()
            settle(500)
            assertNull(controller.get().dialog(tag))
            prefs().edit().putLong("lastDialogShown", 0).commit()
        }
    }

    @Test
    fun rateAppDialogComesOnTheThirdViewedItem() {
        val activity = launch()
        activity.tapSection(0)
        val list = activity.findViewById<ListView>(R.id.listView)
        for (tap in 1..3) {
            assertNull(activity.supportFragmentManager.findFragmentByTag("RateAppDialog"))
            // tap % 2 clicks rows 1, 0 and 1, all free items. The third click repeats an item and
            // still counts as the third view.
            list.getChildAt(tap % 2).findViewById<Button>(R.id.button).performClick()
            settle()
        }
        // The rate-app dialog is found in the support fragment manager.
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("RateAppDialog"))
    }

    @Test
    fun toolbarAsksByEmailOpensHelpAndHidesOnScroll() {
        val activity = launch()
        activity.findViewById<View>(R.id.action_ask).performClick()
        val email = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, email.action)
        assertEquals(Config.askRhythmRecipients.toList(), email.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())

        // Positions 2 and 3 are the timer and the generator, and each shows a help action that
        // ripples until it is opened.
        for ((position, pdf) in listOf(2 to "Dive Timer instructions.pdf", 3 to "Dive Generator instructions.pdf")) {
            activity.tapSection(position)
            val help = activity.findViewById<View>(R.id.action_help)
            assertEquals(View.VISIBLE, help.visibility)
            assertTrue(activity.rippling())
            help.performClick()
            settle()
            // The help screen is pushed over the tool screen, so it is last in the stack, and
            // opening it stops the ripple.
            assertEquals(pdf, (activity.stack().last() as HelpFragment).fileName)
            assertFalse(activity.rippling())
            // Two backs are needed: the first closes the help screen and the second the tool
            // screen.
            activity.onBackPressed()
            activity.onBackPressed()
            settle()
        }

        val articles = (1..40).joinToString(",") { """{"title": "Article $it"}""" }
        useDatabase("""{"news": [$articles]}""")
        activity.findViewById<BottomBar>(R.id.bottomBar).getTabAtPosition(1).performClick()
        settle()
        val list = activity.findViewById<NewsFragment>(R.id.newsFragment).findViewById<ListView>(R.id.listView)
        // Sends a down, ten evenly spaced moves 10 ms apart and an up at x 100, from y from to y
        // to, then settles so the bars finish moving.
        fun drag(from: Float, to: Float) {
            val t = SystemClock.uptimeMillis()
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100f, from, 0))
            for (i in 1..10) list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100f, from + (to - from) * i / 10, 0))
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100f, to, 0))
            settle(1000)
        }
        val bottomBar = activity.findViewById<View>(R.id.bottomBar)
        // Dragging up must move the toolbar above its place and the bottom bar below its own, and
        // dragging back must return both to 0.
        drag(400f, 100f)
        assertTrue(activity.toolbar!!.translationY < 0 && bottomBar.translationY > 0)
        drag(100f, 400f)
        assertTrue(activity.toolbar!!.translationY == 0f && bottomBar.translationY == 0f)
    }

    @Test
    fun withNothingCachedAnUnreadableDatabaseShowsNoInternetAfterTheTimeout() {
        // With nothing cached and nothing readable, the progress bar shows and the no-internet
        // view stays hidden at first.
        breakDatabase()
        val activity = launch()
        val noInternet = activity.findViewById<View>(R.id.noInternet)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.progressBar).visibility)
        assertEquals(View.GONE, noInternet.visibility)
        // The view is still hidden after settle(26000) and shows after a further settle(3000), so
        // the timeout falls between the two totals.
        settle(26000)
        assertEquals(View.GONE, noInternet.visibility)
        settle(3000)
        assertEquals(View.VISIBLE, noInternet.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progressBar).visibility)
    }

    @Test
    fun sharedLinksOpenTheirItemAndLinksWithoutAMatchOpenNothing() {
        val context = RuntimeEnvironment.getApplication()
        // A one-category section's link names no category ("All" is left out); the item follows the section.
        for ((category, section, title) in listOf(Triple("All", "Basics", "Side Slide"), Triple("A Blocks", "Blocks", "Monopod Block"))) {
            // Round-trips through makeVideoLink: the made link's query is fed back as a start link
            // and must open the same item.
            val made = Uri.parse(Prefs.makeVideoLink(context, category, section, title))
            val activity = link(made.encodedQuery!!)
            assertEquals(title, shadowOf(activity).nextStartedActivity.getStringExtra("title"))
        }
        // An unknown item, an unknown section, an unknown article and a news link without p must
        // all start nothing. The query doubles as the failure message.
        for (query in listOf("p=blocks_ablocks_nothing", "p=nosuchsection_x", "s=news&p=nothing", "s=news")) {
            assertNull(query, shadowOf(link(query)).nextStartedActivity)
        }
    }

    @Test
    fun popupRulesWhatsNewWithoutTipsOnFirstLaunchNoneAfterALinkOrAFailedFetch() {
        // First launch: no tip is due, so what's new is shown without waiting for tips.
        assertNotNull(launch().fragmentManager.fragments.filterIsInstance<DialogFragment>().singleOrNull())

        // After the wait and lastnews are cleared, a link launch shows no popup, yet
        // lastDialogShown is stamped within the last minute.
        prefs().edit().putLong("lastDialogShown", 0).putInt("lastnews", 0).commit()
        assertTrue(link("p=none").fragmentManager.fragments.none { it is DialogFragment })
        assertTrue(System.currentTimeMillis() - Prefs(RuntimeEnvironment.getApplication()).getLastDialogShown() < 60000)

        // A failed fetch at launch 2, with the wait cleared, shows no popup at all.
        prefs().edit().putLong("lastDialogShown", 0).putInt("launchCount", 2).commit()
        breakDatabase()
        assertTrue(launch().fragmentManager.fragments.none { it is DialogFragment })
    }
}
