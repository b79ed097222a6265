package com.renvavik.android.utils

import android.content.Context
import android.os.AsyncTask
import android.util.Log
import com.renvavik.android.models.FileEntry
import java.io.File

/**
 * Log line of the archive work (unpacking, restoring files from the bundled archive).
 */
fun logTar(message: String) {
    Log.d("tar", message)
}

/**
 * Unpacks a tar off the main thread with JavaHelper.unTar and hands the unpacked files to onDone
 * on the main thread. toFilesPath unpacks into the current files path, otherwise the files go
 * into the tar's own folder. An archive that can't be read gives an empty list.
 */
class UntarTask(val context: Context, val file: File, val onDone: (ArrayList<FileEntry>) -> Unit, val toFilesPath: Boolean) : AsyncTask<Void, Void, ArrayList<FileEntry>>() {

    override fun doInBackground(vararg params: Void?): ArrayList<FileEntry> {
        val targetDirectory = if (toFilesPath) Prefs.getCurrentFilesPath(context) else file.parentFile
        logTar("Unpacking ${file.absolutePath} to ${targetDirectory.absolutePath}")
        return try {
            ArrayList(JavaHelper.unTar(context, file, targetDirectory))
        } catch (e: Exception) {
            logTar("Unpacking failed: ${e.message}")
            ArrayList()
        }
    }

    override fun onPostExecute(result: ArrayList<FileEntry>) {
        onDone(result)
    }
}
