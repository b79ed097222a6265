/*
 * Downloads remote files with OkHttp into folders under the current files path, records finished
 * downloads in FilesBank and animates the list row shown for each filename. Building an instance
 * first prunes FilesBank of entries whose files are gone from disk and saves the pruned map. A
 * download puts the filename in downloading and downloadingActive, then enqueues the request. The
 * callback streams the body to a temp file, renames it into place, records it, and posts onDone
 * and the row animation to the main looper. Any failure clears both markers and, when hasUI is
 * set, shows a dialog and resets the row.
 */
package com.renvavik.android.utils

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import com.renvavik.android.R
import com.renvavik.android.activities.log
import com.renvavik.android.fragments.DownloadFailedDialog
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okio.buffer
import okio.sink
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class AssetFileManager(val context: Context) {
    val filesBank = FilesBank.getInstance(context)

    /**
     * Stays null until the first download calls initClient, so the OkHttpClient is created lazily.
     */
    private var client : OkHttpClient?
    // Changed from both the UI thread and OkHttp's callback thread.
    var downloading = CopyOnWriteArrayList<String>()
    /**
     * A true value means the caller still wants onDone. A false value lets the download finish and
     * be recorded without onDone being called.
     */
    var downloadingActive = ConcurrentHashMap<String, Boolean>()
    private val tag = "AssetFileManager:"

    /**
     * Keeps only the entries whose File(folder, relativePath) exists. For example, if 3 entries
     * are stored and one file was deleted, the log shows "Input: 3 Output: 2" and the saved map
     * holds 2 entries.
     */
    init {
        log("$tag Checking downloaded files:")
        var existedFiles = mapOf<String,String>()
        for (entry in filesBank.files.entries) {
            val relativePath = entry.key
            val folder = entry.value
            val f = File(folder, relativePath)
            val exist = f.exists()
            log("== File: ${f.path} Exist: $exist")
            if (exist) existedFiles = existedFiles + Pair(relativePath, folder)
        }
        log("Input: ${filesBank.files.size} Output: ${existedFiles.size}")
        filesBank.files = existedFiles
        filesBank.save(context)
    }
    fun initClient() {
        client = OkHttpClient()
    }
    init {
        client = null
    }
    fun isDownloading(filename: String) = downloading.contains(filename)
    /**
     * The folder downloads are kept under, recorded in FilesBank beside each filename.
     */
    private fun basePath(context: Context): String = Prefs.getCurrentFilesPath(context).absolutePath
    /**
     * Keys are kept rather than removed, so running downloads still complete, are saved and
     * animate their rows, but skip onDone.
     */
    fun setAllDownloadingsFalse() {
        for (key in downloadingActive.keys) downloadingActive.put(key, false)
    }
    fun downloadFileByOkHttp(context : Context, url : String, filename : String, folder : String, description: String, hasUI : Boolean = true, onDone: (Boolean, String) -> Unit) {
        // The cast runs before the try block. A Context that is not an Activity throws
        // ClassCastException to the caller.
        val activity : Activity = context as Activity
        val fragmentManager = activity.getFragmentManager()

        // Clears both markers so the same filename can be downloaded again. If showing the dialog
        // throws IllegalStateException, the row reset is skipped along with it.
        val showDownloadError = { showDialog: Boolean, msg: String ->
            downloading.remove(filename)
            downloadingActive.remove(filename)
            if (showDialog) {
                try {
                    val downloadFailedDialog = DownloadFailedDialog(description, msg)
                    downloadFailedDialog.show(fragmentManager, "download_failed")
                    android.os.Handler(activity.mainLooper).post {
                        fileDownloadError(filename)
                    }
                } catch (_ :IllegalStateException) {}
            }
        }

        if (client == null) initClient()
        downloading.add(filename)
        downloadingActive.put(filename, true)
        try {
            val request = Request.Builder().url(url)

            // create a folder
            val dirToSave = File(Prefs.getCurrentFilesPath(context).toString(), folder)
            if (!dirToSave.exists()) dirToSave.mkdirs()

            val fullPath = File(dirToSave, filename)
            // Writing to a temp file means fullPath only appears after the whole body is written.
            // For example, "a.mp3" is written as "a.mp3_temp" first.
            val tempFile = File(dirToSave, "${filename}_temp")

            // enqueue runs these callbacks off the main thread, so every view change below is
            // posted through a Handler on the activity's main looper.
            client?.newCall(request.build())?.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    showDownloadError(hasUI, context.getString(R.string.sorry_download_connection_issues))
                }

                override fun onResponse(call: Call, response: Response) {
                    if (response.isSuccessful) {
                        val body = response.body()
                        if (body != null) {
                            try {
                                tempFile.sink().buffer().use { it.writeAll(body.source()) }
                                // A tap during the download took it off downloading: drop what came.
                                if (!downloading.contains(filename)) { tempFile.delete(); return }

                                tempFile.renameTo(fullPath)

                                downloading.remove(filename)
                                Me.lastDownloadedFilename = filename
                                // The key is File(folder, filename).path, such as "music/a.mp3",
                                // stored against the base folder. This is the same pair the first
                                // init block later checks with File(folder, relativePath).
                                filesBank.addDownloadedFile(File(folder, filename).path, basePath(context))
                                filesBank.save(context)
                                // The active flag is read before it is removed on the next line.
                                // If setAllDownloadingsFalse ran during the transfer, onDone is
                                // skipped.
                                if (downloadingActive[filename] == true && hasUI) android.os.Handler(activity.mainLooper).post {
                                    onDone(true, filename)
                                }
                                downloadingActive.remove(filename)

                                if (hasUI) android.os.Handler(activity.mainLooper).post {
                                    fileDownloaded(filename)
                                }
                            } catch (e : IOException) {
                                // An I/O error while writing or renaming is reported to the user
                                // as lack of space.
                                showDownloadError(hasUI, context.getString(R.string.sorry_download_not_enough_space))
                            } catch (e : Exception) {
                                showDownloadError(hasUI, context.getString(R.string.sorry_download_problem))
                            } finally {
                                // Runs on every path through the try block, including the early
                                // return after the temp file is deleted.
                                response.close()
                            }
                        }
                    } else {
                        response.close()
                        showDownloadError(hasUI, context.getString(R.string.sorry_download_connection_issues))
                    }
                }
            })
        } catch (e: Exception) {
            // Catches errors thrown while building the request synchronously, such as
            // Request.Builder().url rejecting a malformed URL.
            showDownloadError(hasUI, context.getString(R.string.sorry_download_problem))
        }
    }
    /**
     * Resets the row looked up in Me.viewMap back to its not-downloaded look: the download icon
     * returns at full alpha with no rotation, and the progress bar fades out.
     */
    private fun fileDownloadError(filename: String) {
        val mainView = Me.viewMap[filename]
        if (mainView != null) {
            val downloadIcon = mainView.findViewById<ImageView>(R.id.download)
            downloadIcon.setImageResource(R.drawable.download)
            val progressBar = mainView.findViewById<ProgressBar>(R.id.progressBar)
            progressBar.animate().alpha(0f).setDuration(anim(iconAnimationDuration)).start()
            downloadIcon.animate().alpha(1f).rotation(0f).setDuration(anim(iconAnimationDuration)).start()
        }
    }
    /**
     * Shows the downloaded state on the row in Me.viewMap. The icon becomes the delete image and
     * spins a full turn from its current angle, and the done icon is made visible, grown to 3x and
     * faded out.
     */
    private fun fileDownloaded(filename: String) {
        val mainView = Me.viewMap[filename]
        if (mainView != null) {
            // hide the progress bar
            val progressBar = mainView.findViewById<ProgressBar>(R.id.progressBar)
            progressBar.animate().alpha(0f).setDuration(anim(iconAnimationDuration)).start()

            // setting downloaded state
            val downloadIcon = mainView.findViewById<ImageView>(R.id.download)
            downloadIcon.setImageResource(R.drawable.delete)
            val currentRotation = downloadIcon.rotation
            downloadIcon.animate().alpha(1f).rotation((currentRotation + 360f)).setDuration(
                anim(iconAnimationDuration)).start()

            // show the done icon
            val doneIcon = mainView.findViewById<ImageView>(R.id.done)
            doneIcon.setVisibility(View.VISIBLE)
            doneIcon.animate().scaleX(3f).scaleY(3f).setDuration(anim(300)).start()
            doneIcon.animate().alpha(0f).setDuration(anim(500)).start()
        }
    }

}
