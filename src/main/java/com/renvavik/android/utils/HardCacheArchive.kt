/*
 * Unpacks a tar bundled in the app's assets into the current files folder and keeps the list of
 * its entries in hardCachedFiles. open copies the asset to archive.tar when that file is missing
 * or its length differs from input.available(), then runs UntarTask and replaces the list in its
 * callback. isAvailable returns false for every file until that callback has run.
 */
package com.renvavik.android.utils

import android.content.Context
import com.renvavik.android.R
import com.renvavik.android.models.FileEntry
import java.io.File

class HardCacheArchive {
    companion object {
        var hardCachedFiles = arrayListOf<FileEntry>()

        fun isAvailable(file: File): Boolean {
            val path = file.absolutePath
            var isInHardCache = false

            // Paths are compared ignoring case, and the loop does not stop at the first match.
            hardCachedFiles.forEach {
                if (it.path.toLowerCase() == path.toLowerCase()) {
                    isInHardCache = true
                }
            }

            return isInHardCache
        }

        fun open(context: Context, onDone: () -> Unit = {}) {
            var file = File(Prefs.getCurrentFilesPath(context), "archive.tar")
            val input = context.assets.open(context.getString(R.string.cacheFilename))
            var fileCreated = file.exists()
            logTar("HardCacheArchive file exist = $fileCreated")
            if (!fileCreated || file.length() != input.available().toLong()) {
                JavaHelper.copyInputStreamToFile(input, file)
                fileCreated = file.exists()
                logTar("HardCacheArchive file created = $fileCreated")
            } else {
                input.close()
            }

            if (fileCreated) {
                UntarTask(context, file, {
                    logTar("Total ${it.size} files:")
                    hardCachedFiles = it
                    onDone()
                }, true).execute()
            } else {
                logTar("Error: HardCacheArchive file not exist")
            }
        }
    }
}
