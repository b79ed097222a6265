/*
 * Polls one DownloadManager download once a second on a background Timer and reports the outcome
 * to a FileDownloaded callback on the activity's UI thread. Each tick reads the download's row;
 * success, failure, pause or too long pending ends polling through stopPolling, which cancels the
 * timer and clears the running flag. Running downloads keep polling going.
 */
package com.renvavik.android.utils

import android.app.DownloadManager
import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.renvavik.android.activities.log
import java.net.HttpURLConnection
import java.util.Timer
import kotlin.concurrent.scheduleAtFixedRate

class StatusPolling(
    val context: Context
) {

    var isRunning: Boolean = false
    var timer: Timer? = null
    var retryCount: Int = 0
    /**
     * Number of PENDING ticks allowed; the default 10 fails a download still pending at the tick
     * about nine seconds after the first.
     */
    var maxRetryCount: Int = 10

    fun startPolling(id: Long, callback: FileDownloaded) {
        isRunning = true
        retryCount = 0
        // Non-daemon timer, so its thread stays alive until stopPolling cancels it.
        this.timer = Timer("StatusPolling", false)
        // The first tick runs at once, then every 1000 ms.
        this.timer!!.scheduleAtFixedRate(0, 1000) {
            val query = DownloadManager.Query().setFilterById(id)
            val downloadsManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

            val cursor = downloadsManager.query(query)
            // With no row for this id (cancelled or removed), polling stops and reports a failure.
            if (cursor.moveToFirst()) {
                val errorCode = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON))
                val status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS))
                log("StatusPolling: Status = ${statusString(status)}")
                try {
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        // Cancelling the timer from inside its own task lets this tick finish, so
                        // the cursor is still closed below.
                        stopPolling()
                        (context as AppCompatActivity).runOnUiThread {
                            Prefs.checkFilesLocation(context)
                            callback.onSuccess()
                        }
                    } else if (status == DownloadManager.STATUS_FAILED || status == DownloadManager.STATUS_PAUSED) {
                        stopPolling()
                        // Failed and paused downloads are removed before the failure is reported
                        // with the reason column's code.
                        downloadsManager.remove(id)
                        (context as AppCompatActivity).runOnUiThread {
                            callback.onFailure(errorCode)
                        }
                    } else if (status == DownloadManager.STATUS_PENDING) {
                        // Only PENDING ticks count; RUNNING ticks neither add to nor reset this
                        // counter.
                        retryCount += 1
                        if (retryCount >= maxRetryCount) {
                            stopPolling()
                            downloadsManager.remove(id)
                            (context as AppCompatActivity).runOnUiThread {
                                // A timeout is reported with the HTTP client-timeout code, not a
                                // DownloadManager reason.
                                callback.onFailure(HttpURLConnection.HTTP_CLIENT_TIMEOUT)
                            }
                        }
                    }
                } catch (e: Exception) {
                    log("DOWNLOAD ERROR: ${e.message}")
                }
            } else {
                stopPolling()
                (context as? AppCompatActivity)?.runOnUiThread { callback.onFailure(DownloadManager.ERROR_UNKNOWN) }
            }
            cursor.close()
        }
    }

    fun stopPolling() {
        timer?.cancel()
        timer = null
        isRunning = false
    }

    /**
     * Unknown status values fall back to their number as text.
     */
    fun statusString(status: Int): String {
        return when (status) {
            DownloadManager.STATUS_PAUSED -> {
                "PAUSED"
            }
            DownloadManager.STATUS_PENDING -> {
                "PENDING"
            }
            DownloadManager.STATUS_RUNNING -> {
                "RUNNING"
            }
            DownloadManager.STATUS_SUCCESSFUL -> {
                "SUCCESS"
            }
            DownloadManager.STATUS_FAILED -> {
                "FAILED"
            }
            else -> {
                status.toString()
            }
        }
    }
}
