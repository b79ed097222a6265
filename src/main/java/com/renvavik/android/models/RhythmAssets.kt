/*
 * Wraps a list of file entries, converts it to and from JSON with Gson, and looks up a file's full
 * path by its name.
 */
package com.renvavik.android.models

import com.google.gson.Gson

data class RhythmAssets(val files: ArrayList<FileEntry>) {
    fun toJson(): String = Gson().toJson(this)

    fun getFullPath(name: String): String? {
        // The first path containing "/" plus the name wins, so a name that is also a suffix of a
        // folder can match; returns null when nothing matches.
        return files.find { it.path.contains("/" + name) }?.path
    }

    companion object {
        fun fromJson(json: String): RhythmAssets = Gson().fromJson(json, RhythmAssets::class.java)
    }
}
