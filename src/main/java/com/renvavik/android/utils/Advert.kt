/*
 * Holds one video advert and finds its cached video file in the ads folder; the advert is ready
 * once that file exists.
 */
package com.renvavik.android.utils

import android.content.Context
import com.google.firebase.database.DataSnapshot
import com.google.gson.Gson
import java.io.File

data class Advert(var name:String,
                  var button:String?,
                  var more:String?,
                  var download:String,
                  var skip:Int?,
                  var `for`:String?) {
  fun cachePath():String{
    // Colons become hyphens, so "a:b" caches as "a-b.mp4".
    return "${name.replace(":","-")}.mp4"
  }
  fun getFile(context: Context):File{
    return File(File(Prefs.getCurrentFilesPath(context),AdvertManager.folder),cachePath())
  }
  fun isReady(context: Context):Boolean{
    return getFile(context).exists()
  }

  companion object{
    fun fromSnapshot(snapshot: DataSnapshot):Advert{
      // Round-trips the snapshot value through JSON so Gson can fill the fields.
      val advert = Gson().fromJson(Gson().toJson(snapshot.value),Advert::class.java)
      advert.download = advert.download.replace("open?","uc?export=download&")
      return advert
    }
  }

}
