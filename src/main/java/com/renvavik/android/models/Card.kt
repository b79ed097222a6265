/*
 * Holds a flash card with a type code and question and answer sides, converts it to and from JSON
 * with Gson, and resolves each side's image through RhythmAssets for scroll offset, WebView HTML
 * or bitmap display.
 */
package com.renvavik.android.models

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable

import com.google.gson.Gson
import com.renvavik.android.R
import com.renvavik.android.activities.log

import java.io.File

data class Card(var k: String = "qa", var q : QuestionAnswer = QuestionAnswer(), var a : QuestionAnswer  = QuestionAnswer()) {

    /**
     * The backing field is never read and the getter recomputes each time: text "Hi" gives "Hi",
     * empty text with image name "a.png" gives "a.png", and if both are empty the result is "bad
     * Key".
     */
    var key: String = "bad Key"
        get() {
            var keyText = question.text
            if (keyText == null || keyText.isEmpty()) {
                keyText = question.imageName.toString()
            }
            return if (keyText.isNotEmpty()) keyText else "bad Key"
        }
    val question : QuestionAnswer get() {return q}
    val answer : QuestionAnswer get() {return a}
    val type: String  get() { return k}
    val isReversible : Boolean get() { return  (k == "r")}
    val isQA : Boolean get() { return  (k == "qa")}
    /**
     * Type "q" allows no turns; every other type, including "qa" and "r", is treated as unlimited.
     */
    fun turnsCount() : Int {
        return when (k) {
            "q" -> 0
            else -> Int.MAX_VALUE
        }
    }

    fun toJson(): String {
        return Gson().toJson(this)
    }
    companion object {
        val random: Card
            get() {
                // Random cards are only ever "qa" or "r", never "q".
                return Card(k = randomOf("qa", "r"),
                        q = QuestionAnswer.random,
                        a = QuestionAnswer.random)
            }
        fun fromJson(json: String): Card {
           return Gson().fromJson(json, Card::class.java)
        }
    }
    fun getScrollValue(assets: RhythmAssets, isQuestion: Boolean):Int {
        val imagepath = if (isQuestion) q.imageName else a.imageName
        val drawable = Drawable.createFromPath(assets.getFullPath(imagepath));
        // Half the intrinsic width, so an 800 px wide image gives 400; an unloadable file gives 0,
        // and an intrinsic width of -1 also gives 0 through integer division.
        return if (drawable != null) drawable.intrinsicWidth / 2 else 0
    }
    fun hasImage(assets: RhythmAssets, isQuestion: Boolean) :Boolean {
        val imagepath = if (isQuestion) q.imageName else a.imageName
        val fullPath = assets.getFullPath(imagepath)
        // The extension test is case-sensitive, so "photo.PNG" counts as no image;
        // getImageWebContent applies the same test.
        return fullPath != null && (fullPath.endsWith(".jpg") || fullPath.endsWith(".jpeg") || fullPath.endsWith(".png"))
    }
    fun getImageWebContent(assets: RhythmAssets, isQuestion: Boolean, height: Int, dpi:Int): String? {
        val imagepath = if (isQuestion) q.imageName else a.imageName
        val fullPath = assets.getFullPath(imagepath)
        // The page fixes the viewport to the given density and height and scales the image to that
        // pixel height, loading it from the local file path.
        return if (fullPath != null && (fullPath.endsWith(".jpg") || fullPath.endsWith(".jpeg") || fullPath.endsWith(".png")))
                 "<html><meta name=\"viewport\" content=\"target-densitydpi=" +
                        dpi +
                        ",height=" +
                        height +
                        "\"><head></head><body><img src=\"file://" +
                        fullPath +
                        "\" height=\"" + height +"px\"></body></html>"
            else null
    }
    fun getBitmap(assets: RhythmAssets, isQuestion:Boolean):Bitmap? {
        val imagepath = if (isQuestion) q.imageName else a.imageName
        val fullPath = assets.getFullPath(imagepath)
        log("Getting image from path: " + fullPath )
        if (fullPath != null) {
            val imgFile = File(fullPath)
            val opts: BitmapFactory.Options = BitmapFactory.Options()
            // Decodes at half width and half height, so a 1200x800 image becomes 600x400.
            opts.inSampleSize = 2
            if (imgFile.exists()) {
                return BitmapFactory.decodeFile(imgFile.absolutePath, opts)
            }
        }
        return null
    }
    fun imageRes(from:String) : Int{
        // Codes "1" to "7" each map to their own drawable; any other string falls back to _2way8.
        return when (from) {
            "1" -> R.drawable._2way1
            "2" -> R.drawable._2way2
            "3" -> R.drawable._2way3
            "4" -> R.drawable._2way4
            "5" -> R.drawable._2way5
            "6" -> R.drawable._2way6
            "7" -> R.drawable._2way7
            else -> R.drawable._2way8
        }
    }
}
