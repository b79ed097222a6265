/*
 * Models a section whose categories each get the section's paid flag and name. fromSnapshot builds
 * a Section by serialising a Firebase snapshot's value to JSON and parsing it with Gson, then
 * calls initCategories. The thumbnail key picks both the drawable from getImage and the paired
 * durations from getDuration. getColor depends on index, which the constructor does not set, so
 * callers assign it themselves.
 */
package com.renvavik.android.models

import com.google.firebase.database.DataSnapshot
import com.google.gson.Gson
import com.renvavik.android.BuildConfig
import com.renvavik.android.R
import com.renvavik.android.utils.Config
import com.renvavik.android.utils.Prefs

data class Section(
        var name: String,
        var thumbnail: String,
        var searchLeague: Boolean,
        var paid: Boolean,
        var showLock: Boolean,
        var categories: ArrayList<Category>?,
        var type:String?) {


    /**
     * Defaults to 0, so every section shares the first colour unless a caller sets a position.
     */
    var index: Int = 0

    /**
     * Any thumbnail not listed falls back to a launcher icon chosen by Prefs.is401.
     */
    fun getImage():Int{
        return when(thumbnail){
            "fundamentals"->R.drawable.image_fundamentals
            "basics"->R.drawable.image_basics
            "3way-jumps"->R.drawable.image_3_way_jumps
            "2way-jumps"->R.drawable.image_2_way_jumps
            "continuing-education"->R.drawable.continuing_education
            "category-basics"->R.drawable.category_basics
            "category-history"->R.drawable.category_history
            "category-formation"->R.drawable.category_formation
            "category-opening"->R.drawable.category_opening
            "category-breakoff"->R.drawable.category_breakoff
            "category-randoms"->R.drawable.category_randoms
            "category-landing"->R.drawable.category_landing
            // build flavor check
            "category-exits"->if(BuildConfig.FLAVOR == "project19")R.drawable.category_exits_19 else R.drawable.category_exits
            "category-timer"->R.drawable.category_timer
            "category-team"->R.drawable.category_team
            "category-generator"->R.drawable.category_generator
            "category-approaches"->R.drawable.category_approaches
            "category-videos"->R.drawable.category_videos
            "category-blocks"->R.drawable.category_blocks
            "category-mission"->R.drawable.category_mission
            "category-resources"->R.drawable.category_resources
            "category-subscribe"->R.drawable.category_subscribe
            "flashcards"->R.drawable.flashcards
            else-> (if (Prefs.is401) R.mipmap.ic_launcher_401 else R.mipmap.ic_launcher_101)
        }
    }

    fun initCategories(){
        // A null categories list leaves the section unchanged.
        categories?.forEach {
            // entries may be null when parsed by Gson
            if (it == null) return@forEach
            // Each category receives the paid flag and name before initVideoList runs on it.
            it.sectionPaid = paid
            it.sectionName = name
            it.initVideoList()
        }
    }

    fun getColor(): Int {
        // The modulo wraps the index around the palette: with 4 colours, index 5 selects colour 1.
        return Config.frontColours[index%(Config.frontColours.size)]
    }

    fun getDuration(up:Boolean):Long{
        // The up flag picks the first value of each pair. For example, "basics" gives 700 when up
        // and 1300 otherwise. Any unlisted thumbnail gives 1000 in both cases.
        return when(thumbnail){
            "2way-jumps"->if(up) 900 else 1100
            "3way-jumps"->if(up) 800 else 1000
            "basics"->if(up) 700 else 1300
            "fundamentals"->if(up) 600 else 1200
            else->1000
        }
    }

    companion object {
        fun fromSnapshot(snapshot: DataSnapshot):Section?{
            // A null snapshot value serialises to "null", which Gson parses back as null, so apply
            // is skipped and the method returns null.
            return Gson().fromJson(Gson().toJson(snapshot.value),Section::class.java)?.apply {
                this.initCategories()
            }
        }
    }
}
