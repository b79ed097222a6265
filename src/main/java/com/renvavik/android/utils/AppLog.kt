/*
 * Appends timestamped lines to the file at logFilePath, deleting the file first once it exceeds
 * 100000 bytes, so the log restarts rather than growing without bound.
 */
package com.renvavik.android.utils

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

class AppLog {
  companion object {
    var logFilePath = ""
    private const val maxFileSize=100000
    private val sdf = SimpleDateFormat("dd/M/yyyy hh:mm:ss")
    fun logEvent(message:String){
      val date = sdf.format(Date())
      try {
        val file = File(logFilePath)
        if(file.length()> maxFileSize)
          file.delete()
        file.appendText("$date --> $message\n")
      } catch (e: Exception) {
        // logging failures are ignored
      }
    }
  }
}
