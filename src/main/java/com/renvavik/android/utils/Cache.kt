/*
 * Holds the app's sections, news, calendar events and adverts in one shared object. The object is
 * loaded lazily from JSON kept through Prefs, and written back whole on every accepted change.
 * Each setter compares the old and new lists by their Gson JSON and returns true only when it
 * replaced and saved them.
 */
package com.renvavik.android.utils

import android.content.Context
import com.google.gson.Gson
import com.renvavik.android.models.Article
import com.renvavik.android.models.Event
import com.renvavik.android.models.Section

data class Cache(
        var sections: ArrayList<Section> = ArrayList<Section>(),
        var news: ArrayList<Article> = ArrayList<Article>(),
        var calendar: ArrayList<Event> = ArrayList<Event>(),
        var adverts: ArrayList<Advert> = ArrayList<Advert>()
) {
    companion object {
        private var cache: Cache? = null
        private val gson = Gson()

        /**
         * Returns the same instance on every call. The first call parses the stored JSON, or
         * starts empty when there is none or it is an empty string. Malformed JSON makes Gson
         * throw out of this method.
         */
        fun get(context: Context): Cache {
            if (cache == null) {
                val json: String? = Prefs(context).getCacheJson()
                if (json != null && json.length > 0) {
                    cache = fromJson(json)
                } else {
                    cache = Cache()
                }

            }
            return cache!!
        }

        private fun fromJson(json: String): Cache {
            return gson.fromJson(json, Cache::class.java)
        }
    }

    fun save(context: Context) {
        val json = Gson().toJson(this)
        Prefs(context).setCacheJson(json)
    }

    fun setAdverts(context: Context, newAdverts: ArrayList<Advert>):Boolean {
        var shouldUpdate = true
        // The null check covers instances built by Gson, which can hold null fields despite the
        // non-null types.
        if (this.adverts != null) {
            shouldUpdate = gson.toJson(this.adverts) != gson.toJson(newAdverts)
        }
        if (shouldUpdate) {
            this.adverts = newAdverts
            save(context)
        }
        return shouldUpdate
    }

    fun setSections(context: Context, newSections: ArrayList<Section>):Boolean {
        var shouldUpdate = true
        if (this.sections != null) {
            shouldUpdate = gson.toJson(this.sections) != gson.toJson(newSections)
        }
        if (shouldUpdate) {
            this.sections = newSections
            save(context)
        }
        return shouldUpdate
    }

    fun setCalendar(context: Context, newCalendar: ArrayList<Event>):Boolean {
        var shouldUpdate = true
        // Different sizes skip the serialization. For example, 3 old events against 4 new ones
        // leaves shouldUpdate true, so the new list is saved.
        if (this.calendar != null && this.calendar.size == newCalendar.size) {
            shouldUpdate = gson.toJson(this.calendar) != gson.toJson(newCalendar)
        }
        if (shouldUpdate) {
            this.calendar = newCalendar
            save(context)
        }
        return shouldUpdate
    }


    fun setNews(context: Context, newNews: ArrayList<Article>):Boolean {
        var shouldUpdate = true
        // Comparison happens only at equal sizes. A null news list also leaves shouldUpdate true
        // and replaces it.
        if (this.news != null && this.news.size == newNews.size) {
            shouldUpdate = gson.toJson(this.news) != gson.toJson(newNews)
        }
        if (shouldUpdate) {
            this.news = newNews
            save(context)
        }
        return shouldUpdate
    }


}
