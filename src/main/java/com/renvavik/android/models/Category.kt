/*
 * Converts a category's raw videos, parsed by Gson as either a list or a map, into MediaObjects
 * that carry the category's section details.
 */
package com.renvavik.android.models

import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap

data class Category(var name:String,var videos: Any,  var isExpanded:Boolean = false) {
    var _videoList:ArrayList<MediaObject>? = null
    var sectionPaid = false
    var sectionName: String = ""
        fun initVideoList() {
        val gson = Gson()
            val transformed = ArrayList<MediaObject?>()
            if (videos is ArrayList<*>) {
                (videos as? ArrayList<*>)?.forEach {
                    var value = gson.toJson(it)
                    transformed.add( gson.fromJson(value, MediaObject::class.java))

                }
            } else {
                try {
                    (videos as? LinkedTreeMap<*, *>)?.entries?.forEach {
                        var value = gson.toJson(it.value)
                        transformed.add( gson.fromJson(value, MediaObject::class.java))
                    }
                } catch (_:Exception){}
            }
        // Section fields are copied only here, so set sectionPaid and sectionName before calling
        // initVideoList.
        transformed.forEach { it?.apply {
                this.sectionPaid = this@Category.sectionPaid
                this.categoryName = this@Category.name
                this.sectionName = this@Category.sectionName
            }
        }
        _videoList = ArrayList(transformed.filterNotNull().filter {it.isSupportType})
    }
    fun videosList():ArrayList<MediaObject> {
        _videoList?.let {
            return it
        }
        // Before initVideoList has run, a new empty list is returned.
        return ArrayList()
    }

}
