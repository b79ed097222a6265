/*
 * Holds the app's settings as read-only properties of a companion object, so callers read them as
 * Config.name without an instance. Most are getters that recompute on every read. Colours are
 * looked up through App.applicationContext() each time, and each array property builds a new array
 * on every access. Strings, links and resource root names are fixed, and several of them embed
 * app, so the share and email texts all carry "401".
 */
package com.renvavik.android.utils

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.View

import com.renvavik.android.BuildConfig
import com.renvavik.android.R

class Config {
    companion object {
        val isPaid: Boolean get() = true
        val accentColour: Int get() = App.applicationContext().resources.getColor(R.color.accentColour)
        val labelColour: Int get() = App.applicationContext().resources.getColor(R.color.labelColour)
        val subtitleColour: Int get() = App.applicationContext().resources.getColor(R.color.subtitleColour)
        val colour1: Int get() = App.applicationContext().resources.getColor(R.color.colour1)
        val colour2: Int get() = App.applicationContext().resources.getColor(R.color.colour2)
        private val colour3: Int get() = App.applicationContext().resources.getColor(R.color.colour3)
        private val colour4: Int get() = App.applicationContext().resources.getColor(R.color.colour4)
        val tabBarColours: Array<Int> get() = arrayOf(colour1, colour2)
        val navBarColours: Array<Int> get() = arrayOf(colour1, colour2)
        /**
         * Picks a colour by wrapping index over the array, so with two colours index 3 gives 3 % 2
         * = 1, which is colour2. The index must not be negative, because Kotlin's % keeps the sign
         * and a negative result is out of bounds.
         */
        fun getNavBarColour(index: Int): Int {
            return navBarColours[index % navBarColours.size]
        }
        /**
         * Uses the same wrapping as getNavBarColour, over tabBarColours.
         */
        fun getTabBarColour(index: Int): Int {
            return tabBarColours[index % tabBarColours.size]
        }
        val tableColours: Array<Int> get() = arrayOf(colour1, colour2)
        /**
         * Has four entries, with the two colours in mirrored order.
         */
        val frontColours: Array<Int> get() = arrayOf(colour1, colour2, colour2, colour1)
        val sharingEmailTitle: String get() = "Check out Tempo Freefall $app"
        val sharingEmailBody: String get() = "Hey,\n\n I think you might like Tempo Freefall $app.\n\nIt's the best 4-way app!\n\nDownload it now to get access to tons of content\n\n- over 160 videos demonstrating block technique and exits\n- Tempo training videos added regularly\n- an awesome dive timer\n- a super helpful dive generator\n- articles, flash cards, continuity plans\n- and detailed pictures to help you succeed in 4way!\n\n$appURL\nGet it here and let me know what you think!"
        val contactUsRecipients: Array<String> get() = arrayOf("contact@tempofreefall.example")
        val contactUsTitle: String get() = "Contact from the Tempo Freefall $app App"
        val askRhythmRecipients: Array<String> get() = arrayOf("info@tempofreefall.example")
        val askRhythmEmailTitle: String get() = "Tempo $app question"
        /**
         * False only when the build flavor is project19; every other flavor colours the front
         * cells.
         */
        val shouldColourFrontCells: Boolean get() = BuildConfig.FLAVOR != "project19"
        val shouldAutoHideVideoControls: Boolean get() = false
        val app: String get() = "401"
        /**
         * Unlike its neighbours, this value is stored once when the companion is initialised. It
         * can read appShareRoot, which is declared below, because that property is a getter with
         * no backing field.
         */
        private val appURL: String = "$appShareRoot/install"
        val appShareRoot: String get() = "https://tempo401.example"
        val askRhythmButtonTitle: String get() = "Ask\nTempo"
        val askRhythmEmailBody: String get() = "Hi Tempo,\n\nI have a question about...\n\n\n\n"
        val bottomCellBackground: Drawable? get() = null
        val contactUsBody: String get() = "Hi Alex & Sam, \n\n\n\n\nThank You,\n\n"
        val devUrl: String get() = "https://tempo-101-dev.example/"
        val flurryKey: String get() = "YOUR_FLURRY_API_KEY"
        val homeGridTextAlignment: Int get() = View.TEXT_ALIGNMENT_CENTER
        /**
         * Opaque white.
         */
        val navBarTitleColour: Int get() =  Color.WHITE
        val privacyLink: String get() = "https://tempofreefall.example/app-privacy-policy"
        val prodUrl: String get() = "https://tempo-101.example/"
        val sectionRoot: String get() = "sections_401"
        val tipsDefaultState: Boolean get() = true
        val tipsRoot: String get() = "tipsB_401"
        val topText: String get() = "MAKE EVERY SKYDIVE COUNT"
        val websiteLink: String get() = "https://tempofreefall.example"
        val websiteLinkTitle: String get() = "tempofreefall.example"
        val whatsNewRoot: String get() = "whats_new_401"
    }
}
