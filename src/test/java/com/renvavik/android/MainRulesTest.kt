/*
 * Checks model and preference rules without driving any screen. It covers how sections are indexed
 * and cleaned, how an item matches a search or a league, when each popup is due, which tip comes
 * next, and how nav-bar colours and share links are built. Most popup cases write ints straight
 * into the default shared preferences and then ask Prefs, so each case sets its own counters
 * first.
 */
package com.renvavik.android

import android.content.Context
import android.preference.PreferenceManager
import com.renvavik.android.models.MediaObject
import com.renvavik.android.models.Section
import com.renvavik.android.utils.Config
import com.renvavik.android.utils.Network
import com.renvavik.android.utils.Prefs
import com.renvavik.android.utils.Tip
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainRulesTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs = Prefs(context)
    /**
     * Writes with commit, so the value is already stored when the next Prefs call reads it.
     */
    private fun set(key: String, value: Int) = PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).commit()

    /**
     * Builds an item from JSON. A null formations becomes a JSON null rather than a quoted string,
     * which makes the no-formations case testable.
     */
    private fun media(title: String, formations: String?) = MediaObject.fromJson(
        """{"type": "v", "title": "$title", "formations": ${formations?.let { "\"$it\"" }}, "url": "", "length": "", "download": "", "subtitle": "", "circle": ""}""")

    @Test
    fun sectionsAreIndexedAmongTheKeptOnesWithoutNullCategories() {
        // The null categories and the null section must be dropped. Indexes count only the
        // sections kept, so B gets index 1, not 2.
        useDatabase("""{"sections_401": [
            {"name": "A", "thumbnail": "", "categories": [null, {"name": "Kept", "videos": []}, null]},
            null,
            {"name": "B", "thumbnail": ""}]}""")
        var sections = ArrayList<Section>()
        Network.startListeningForSections({ sections = it }, { })
        settle(200)

        assertEquals(listOf("A" to 0, "B" to 1), sections.map { it.name to it.index })
        assertEquals(listOf("Kept"), sections[0].categories!!.map { it.name })
        assertEquals(null, sections[1].categories)
    }

    @Test
    fun searchMatchesAFormationCodeOnlyByFormationAndLeaguesByTheFormationsLevel() {
        val rookie = media("Unipod Block", "A,B")
        val aLevel = media("Sidebody", "2")
        val none = media("A Talk", null)

        // "b" is formation B: the title is not looked at.
        assertTrue(rookie.matchQuery("b"))
        assertFalse(media("Block talk", "A").matchQuery("b"))
        assertTrue(rookie.matchQuery("UNIPOD"))
        // Without formations the title decides, even for a formation code.
        assertTrue(none.matchQuery("a"))

        // League 0 keeps only the item with the letter formations "A,B". League 3 also lets in the
        // item whose formation is "2". Only 100 lets in the item without formations.
        assertEquals(listOf(true, false, false), listOf(rookie, aLevel, none).map { it.matchLeague(0) })
        assertEquals(listOf(true, true, false), listOf(rookie, aLevel, none).map { it.matchLeague(3) })
        assertEquals(listOf(true, true, true), listOf(rookie, aLevel, none).map { it.matchLeague(100) })
    }

    @Test
    fun popupDueRulesFollowLaunchesViewsAndChoices() {
        // The App's start counted this launch.
        assertEquals(1, prefs.getLaunchCount())
        // Sign-up: from the fifth launch until done.
        set("launchCount", 4)
        assertFalse(prefs.needToShowSignUp())
        set("launchCount", 5)
        assertTrue(prefs.needToShowSignUp())
        prefs.setSignUpDone(true)
        assertFalse(prefs.needToShowSignUp())

        // Tips: never on the first launch, and not once turned off.
        set("launchCount", 1)
        assertFalse(prefs.needToShowTip())
        set("launchCount", 2)
        assertTrue(prefs.needToShowTip())
        prefs.setShowTips(false)
        assertFalse(prefs.needToShowTip())

        // Rate app: the third viewed item on any launch, every fifteenth from the second launch, until rated.
        fun rateAt(launch: Int, views: Int): Boolean {
            set("launchCount", launch)
            set("videoCount", views)
            return prefs.needToShowRateApp()
        }
        // On launch 1 only the third view is due. Views 15 and 30 are not due, because the
        // fifteenth-view rule starts at launch 2.
        assertEquals(listOf(false, true, false, false, false), listOf(2, 3, 4, 15, 30).map { rateAt(1, it) })
        // On launch 2 the third view and multiples of fifteen are due, while 14 is not.
        assertEquals(listOf(true, false, true, true), listOf(3, 14, 15, 30).map { rateAt(2, it) })
        prefs.setRateAppDone(true)
        // Once the app is rated, neither the third view nor the fifteenth brings the dialog back.
        assertFalse(rateAt(2, 3) || rateAt(2, 15))
    }

    @Test
    fun tipsComeInTurnFromTheDownloadedOnesElseTheBuiltInOnes() {
        val builtIn = context.resources.getStringArray(com.renvavik.android.R.array.tips).toList()
        // With no downloaded tips, getNextTip walks the built-in array in order. The extra call
        // past the end checks that it wraps back to the first entry.
        assertEquals(builtIn + builtIn[0], (0..builtIn.size).map { prefs.getNextTip().text })

        prefs.setTips(arrayListOf(Tip("one", null), Tip("two", "http://127.0.0.1:1/")))
        // The stored turn is past the two downloaded tips, so it starts again at the first.
        set("next tip", 5)
        assertEquals(listOf("one", "two", "one"), (1..3).map { prefs.getNextTip().text })

        prefs.setTips(arrayListOf())
        set("next tip", 1)
        // An empty downloaded list falls back to the built-in tips. The stored turn, 1 here, picks
        // the entry.
        assertEquals(builtIn[1], prefs.getNextTip().text)
    }

    @Test
    fun navBarColoursWrapOverTheTabsAndVideoLinksKeepLettersAndDigits() {
        // Even tab indexes give colour1 and odd ones give colour2.
        assertEquals(listOf(Config.colour1, Config.colour2, Config.colour1, Config.colour2), (0..3).map { Config.getNavBarColour(it) })

        // Letters are lowercased, and spaces and punctuation are dropped. The category All is left
        // out of the link, while Rock is kept between the section and the title.
        assertEquals(Config.appShareRoot + "/share?p=jazzblues_take5", Prefs.makeVideoLink(context, "All", "Jazz & Blues", "Take 5!"))
        assertEquals(Config.appShareRoot + "/share?p=jazzblues_rock_take5", Prefs.makeVideoLink(context, "Rock", "Jazz & Blues", "Take 5!"))
    }
}
