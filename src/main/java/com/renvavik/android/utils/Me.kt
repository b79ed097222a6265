/*
 * Keeps a process-wide download queue for DownloadManager in a singleton, so every caller shares
 * the same state. popQueue enqueues the head item's request, stores its id in currentDownloadId
 * and hands it to a new StatusPolling that reports to the item's FileDownloaded. The head of the
 * queue is treated as the running download. cancelDownload therefore removes a running head from
 * DownloadManager and pops the next item, while any other match is only dropped from the list.
 */
package com.renvavik.android.utils

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import android.view.View
import com.renvavik.android.activities.log

object Me {
    var lastDownloadedFilename: String? = null
    var statusPolling: StatusPolling? = null
    var currentDownloadId: Long? = null
    val ids = ArrayList<Long>()
    val queue = ArrayList<QueueItem>()

    var viewMap: HashMap<String, View> = HashMap()

    /**
     * Registered for ACTION_DOWNLOAD_COMPLETE; the outcome is read by StatusPolling instead.
     */
    val emptyReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
        }
    }

    /**
     * Acts on the first item whose filename matches and does nothing when none does. With queue
     * [a, b] and a running, cancelling a removes it from DownloadManager and enqueues b, while
     * cancelling b only removes it from the list.
     */
    fun cancelDownload(context: Context, filename: String) {

        Log.v("download_logs", "cancelled" + filename)

        val index = queue.indexOfFirst { it.filename == filename }
        if (index != -1) {

            // The head of the queue is the running download: cancel it and start the next one
            if (index == 0 && currentDownloadId != null) {
                val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                currentDownloadId?.let { manager.remove(it) }

                queue.removeAt(0)

                popQueue(context)

            } else {
                val index = queue.indexOfFirst { it.filename == filename }
                if (index != -1) queue.removeAt(index)
            }
        }

    }

    /**
     * Starts the head item without removing it, so it stays at index 0 where cancelDownload looks
     * for the running download. An empty queue does nothing, and a failing enqueue is logged
     * without starting polling.
     */
    fun popQueue(context: Context) {
        if (queue.size > 0) {

            log("Pop queue")

            val item = queue[0]

            val onComplete = item.onComplete

            context.registerReceiver(emptyReceiver, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE))

            val manager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            try {
                currentDownloadId = manager.enqueue(item.request)
                currentDownloadId?.also { startPolling(context, it, onComplete) }
            } catch (exception: Exception) {
                log(exception.message)
            }
        }
    }

    /**
     * Stops any earlier poller before replacing it, so only the newest download is polled.
     */
    private fun startPolling (context: Context, id: Long, callback: FileDownloaded) {
        stopPolling()

        statusPolling = StatusPolling(context)
        statusPolling?.also { it.startPolling(id, callback) }
    }

    private fun stopPolling() {
        statusPolling?.also { it.stopPolling() }
    }


}

/**
 * A file waiting for DownloadManager; onComplete hears how it ended.
 */
class QueueItem(val filename: String, val request: DownloadManager.Request, val onComplete: FileDownloaded)

/**
 * Outcome callback for one queued download; onFailure receives an integer error code.
 */
interface FileDownloaded {
    fun onSuccess()
    fun onFailure(errorCode: Int)
}
