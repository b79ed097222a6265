package com.renvavik.android.utils

import android.content.Context
import com.google.gson.Gson

/**
 * Maps each download (<md5 folder>/<filename>) to the folder it lies under. The whole map is stored
 * in prefs as one JSON string.
 */
class FilesBank(var files: Map<String, String> = mapOf()) {
    companion object {
        val gson = Gson()

        fun getInstance(context: Context): FilesBank {
            var filesBank = FilesBank()
            val filesBankJson = Prefs(context).getFilesBankJson()
            // Missing or empty stored JSON gives an empty bank.
            if (!filesBankJson.isNullOrEmpty()) {
                filesBank = FilesBank.fromJson(filesBankJson)
            }
            return filesBank
        }

        fun fromJson(json: String): FilesBank {
            return gson.fromJson(json, FilesBank::class.java)
        }
    }


    fun addDownloadedFile(filename: String, path: String) {
        // The same filename replaces the earlier path. Nothing is stored until save.
        files += Pair(filename, path)
    }

    fun save(context: Context) {
        val json = gson.toJson(this)
        Prefs(context).setFilesBank(json)
    }
}
