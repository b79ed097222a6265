/*
 * Models one content item: how it is matched, stored, downloaded and opened, based on its type
 * code. performClick is the entry point. It checks the subscription gate, logs analytics, then
 * opens a stored file through prepare, streams, or downloads through AssetFileManager. Local paths
 * come from getFile: the current files path, then a folder named by the md5 of the download link,
 * then a name built from title and type. The companion's downloadOnlyVideoToPlay is shared by all
 * instances and links a download-only video click to its download callback. Several methods cast
 * the Context to MainActivity, so they work only from that activity.
 */
package com.renvavik.android.models

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.URLUtil
import android.widget.ImageView
import android.widget.ProgressBar
import com.flurry.android.FlurryAgent
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.renvavik.android.R
import com.renvavik.android.activities.MainActivity
import com.renvavik.android.activities.VideoActivity
import com.renvavik.android.activities.log
import com.renvavik.android.fragments.GenericDialog
import com.renvavik.android.fragments.RateAppDialog
import com.renvavik.android.utils.AdvertManager
import com.renvavik.android.utils.App
import com.renvavik.android.utils.AssetFileManager
import com.renvavik.android.utils.HardCacheArchive
import com.renvavik.android.utils.JavaHelper
import com.renvavik.android.utils.Prefs
import com.renvavik.android.utils.anim
import com.renvavik.android.utils.iconAnimationDuration
import com.renvavik.android.utils.logTar
import com.renvavik.android.utils.openAudioIntent
import com.renvavik.android.utils.openCards
import com.renvavik.android.utils.openImageIntent
import com.renvavik.android.utils.openPdfIntent
import java.io.File
import java.util.Locale
import kotlin.math.roundToInt

/**
 * The type code picks all handling: "v" and "vd" are videos, "pdf", "a", "flash", and "jpg" or
 * "png" are images. An empty download falls back to url, formations is a comma-separated list, and
 * ignore_android of 1 hides the item.
 */
data class MediaObject(
        var type : String,
        var length : String,
        var url : String,
        var title : String,
        var download: String,
        var formations: String?,
        var ignore_android : Int,
        var subtitle: String,
        var circle : String,
        var paid: kotlin.Boolean = false,
        var advert: String?) {

    var categoryName : String = ""
    var sectionName : String = ""
    var animated : kotlin.Boolean = false
    var sectionPaid: kotlin.Boolean = false
    private var isPaidItemOrSection: kotlin.Boolean = false


    fun setPaidItemOrSection(paidItemOrSection: kotlin.Boolean) {
        this.isPaidItemOrSection = paidItemOrSection
    }

    /**
     * The answer comes from paid and sectionPaid, not from the field set above; for example
     * paid=false and sectionPaid=true gives true.
     */
    fun isPaidItemOrSection(): kotlin.Boolean {
        return paid || sectionPaid
    }

    /**
     * With formations null the minimum is 5, so any league below 5 fails.
     */
    fun matchLeague(league: Int): kotlin.Boolean {
        return league >= minMatchLeague
    }
    val minMatchLeague: Int
        get() {
            // The league comes from the last entry that falls in a known bucket, not the highest.
            // If the last recognised entry is rookie, the result is 0 even when an earlier entry
            // was aaa. If no entry is recognised the result stays -1, which every non-negative
            // league passes.
            if (formations != null) {
                val split = formations!!.split(",".toRegex())
                var curLeague = -1
                for (formation in split) {
                    if (Formations.rookie.contains(Formation.fromString(formation)))
                        curLeague = 0
                    else if (Formations.a.contains(Formation.fromString(formation)))
                        curLeague = 1
                    else if (Formations.aa.contains(Formation.fromString(formation)))
                        curLeague = 2
                    else if (Formations.aaa.contains(Formation.fromString(formation)))
                        curLeague = 3
                }
                return curLeague
            }
            return 5
        }

    fun matchQuery(query: String): kotlin.Boolean {
        //If query is formation name, then using formation list
        //Else finding strings in title names
        if (formations != null) {
            val split = formations!!.split(",".toRegex())
            // The query is uppercased so it can parse as a formation name. If it parses, the
            // result is list membership alone, with no title fallback.
            val formation = Formation.fromString(query.uppercase(Locale.getDefault()))
            if (formation != null)
                return split.contains(formation.value)
        }
        // Case-insensitive substring search on the title; an empty query matches every item.
        val titleLowerCase = title.lowercase(Locale.getDefault())
        val queryLowerCase = query.lowercase(Locale.getDefault())
        return titleLowerCase.contains(queryLowerCase)
    }

    fun getFormattedCircle(): String {
        // A numeric circle is rounded, so "4.6" gives "5". Text that does not parse is returned
        // unchanged, and an empty circle gives "".
        if (this.circle.isNotEmpty()) {
            val circleNumber = this.circle.toDoubleOrNull()
            return circleNumber?.roundToInt()?.toString() ?: circle
        }
        return ""
    }

    /**
     * The result also names the storage folder through folderName, so changing download or url
     * moves where the file is looked for.
     */
    private val downloadLink: String
        get() {
            log("Download: $download Url: $url Title: $title")
            return if (download != null && download.isNotEmpty()) download
            else url
        }


    val isDownloadable: kotlin.Boolean
        get() = download != null

    private val downloadableUrl: String?
        get() {
            val urlObject = downloadLink
            val uri = Uri.parse(urlObject)
            var link = urlObject
            // A Drive link with an id query parameter is rewritten to the docs.google.com
            // direct-download form. Other hosts, or Drive links without an id, pass through
            // unchanged.
            if (uri.host == "drive.google.com") {
                val id = uri.getQueryParameter("id")
                if (id != null) {
                    link = "https://docs.google.com/uc?id=$id&export=download"
                }
            }
            return link
        }

    private val folderName: String
        get() {
            return JavaHelper.md5(downloadLink)
        }

    /**
     * Colons, slashes and backslashes become "-", so title "A/B: C" with type png gives "A-B-
     * C.png". Videos instead use the md5 of the title with only colons replaced, and unknown types
     * give an empty name.
     */
    fun filename(): String {
        val filename = title.replace(":", "-")
        val baseName = filename.replace("/", "-").replace("\\", "-")
        return when {
            isVideo() -> {
                JavaHelper.md5(filename)
            }
            isAudio() -> {
                "$baseName.mp3"
            }
            isImage() -> {
                "$baseName.${type.replace("/", "-").replace("\\", "-")}"
            }
            isFlash() -> {
                "$baseName.tar"
            }
            isPdf() -> {
                "$baseName.pdf"
            }
            else -> {
                ""
            }
        }
    }

    /**
     * Plays from the local path; playVideo differs only in passing a streaming url instead of
     * "path".
     */
    fun playLocalVideo(context: Context) {
        (context as MainActivity).assetFileManager?.setAllDownloadingsFalse()
        val path = getFile(context, this).absolutePath
        val intent = Intent(context, VideoActivity::class.java)
        intent.putExtra("categoryName", categoryName)
        intent.putExtra("sectionName", sectionName)
        intent.putExtra("title", title)
        intent.putExtra("path",path)
        intent.putExtra("advert",advert)
        context.startActivity(intent)
    }

    /**
     * The type check reads video but the file name and link come from this, so callers pass the
     * same object. A stored video is played directly without calling onDone. A new download
     * reports the downloader's fileUrl, while other types report filename(). A null video does
     * nothing.
     */
    fun downloadAndPlayLocal(context: Context, video: MediaObject?, assetFileManager: AssetFileManager, onDone: (success: kotlin.Boolean, filePathOrUrl : String) -> Unit) {
        video?.let {
            if (it.isVideo()) {
                if (isFileExist(context, this)) {
                    log("Opening file " + filename())
                    video.prepare(context) { playLocalVideo(context) }
                } else {
                    val link = downloadableUrl
                    link?.let {videoLink ->
                        assetFileManager.downloadFileByOkHttp(context, videoLink, filename(), folderName, title) { success, fileUrl ->
                            log("Callback from section")
                            onDone(success, fileUrl)
                        }
                    }
                }
            } else if (it.isPdf() || it.isImage() || it.isAudio() || isFlash()) {
                var fileUrl : String?

                    try {
                        // If building the rewritten link throws, the raw url is used instead.
                        fileUrl = downloadableUrl
                    } catch (ex: Exception) {
                        fileUrl = it.url
                    }
                log("Downloading from $fileUrl")
                fileUrl?.let { url ->
                    assetFileManager.downloadFileByOkHttp(context, url, filename(), folderName, title) { success, _ ->
                        log("Callback from section")
                        onDone(success, filename())
                    }
                }
            }
        }
    }

    /**
     * Titles longer than 36 characters are cut to the first 36 for both analytics events.
     */
    private val shortTitle: String
        get() = if (title.length > 36) title.substring(0, 36) else title

    //Log item
    private fun firebaseAnalytics(activity: MainActivity) {
        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, shortTitle)
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, type)
        activity.analytics()?.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
    }
    /* ITEM CLICK SECTION */
    private fun flurryAnalytics() {
        val map = hashMapOf<String, String>()
        map["Title"] = shortTitle
        map["Type"] = type
        FlurryAgent.logEvent("SELECT_CONTENT", map)
    }
    /**
     * An unsubscribed user on a paid item or section only gets the subscription screen. The early
     * return also skips the view count and rate prompt below. Types that match no branch are still
     * counted as viewed.
     */
    fun performClick(context: Context, root: View?, callingView: View?) {
        val activity = (context as MainActivity)
        if (!Prefs(App.applicationContext()).isSubscribed() && isPaidItemOrSection() ) {
            activity.showSubscriptionFragment()
            return
        } else {
            firebaseAnalytics(activity)
            flurryAnalytics()
            val isFileExist = isFileExist(context, this)
            if (isVideo()) {
                if (isFileExist) {
                    this.prepare(context) { playLocalVideo(context) }
                } else {
                    // "vd" items must be downloaded before they play. "v" items stream when url is
                    // a valid URL and otherwise show an error dialog.
                    if (isDownloadOnlyVideo)
                        downloadItem(activity, root, context)
                    else if (URLUtil.isValidUrl(url))
                        playVideo(context, url)
                    else {
                        val errorTitle = context.getString(R.string.video_play_error_title)
                        val errorTextFormat = context.getString(R.string.video_play_error_text)
                        val errorUrl = context.getString(R.string.video_play_error_url)
                        val message = String.format(errorTextFormat, errorUrl)
                        GenericDialog.newInstance(errorTitle, message).show(activity.fragmentManager, "GenericDialog")
                    }
                }
            } else if (isImage() || isPdf() || isAudio() || isFlash()) {
                if (isFileExist)
                    prepare(context) { openFile(context, this@MediaObject) }
                else downloadItem(activity, root, context)
            }
        }
        Prefs(context).onVideoViewed()
        if (Prefs(context).needToShowRateApp()) {
            try {
                // A failure to show the rating dialog is ignored so the click still completes.
                RateAppDialog().show(activity.supportFragmentManager, "RateAppDialog")
            } catch (ex: IllegalStateException) {
            }
        }


    }

    private fun playVideo(context: Context, url: String) {
        (context as MainActivity).assetFileManager?.setAllDownloadingsFalse()
        val path = getFile(context, this).absolutePath
        val intent = Intent(context, VideoActivity::class.java)
        intent.putExtra("categoryName", categoryName)
        intent.putExtra("sectionName", sectionName)
        intent.putExtra("title", title)
        intent.putExtra("url",url)
        intent.putExtra("advert",advert)
        context.startActivity(intent)
    }

    /**
     * The spin-and-fade animation runs only when both views are found in root, so a null root
     * still downloads, just without visual feedback.
     */
    private fun downloadItem(activity: MainActivity, root: View?, context: Context) {
        val iconView = root?.findViewById<ImageView?>(R.id.download)
        val progressBar = root?.findViewById<ProgressBar?>(R.id.progressBar)

        if (iconView != null && progressBar != null) {
            val rotation = iconView.rotation
            iconView.animate().rotation(rotation + 360f).alpha(0f).setDuration(anim(iconAnimationDuration)).start()
            progressBar.animate().alpha(1f).setDuration(anim(iconAnimationDuration)).start()
        }

        // Marks this item as the one to play when its download ends, so a later vd click replaces
        // the target.
        if (isDownloadOnlyVideo) {
            downloadOnlyVideoToPlay = this
        }
        downloadAndPlayLocal(context, this, activity.assetFileManager!!) { success, filePathOrUrl ->
            if (iconView != null && progressBar != null) {
                val rotation = iconView.rotation
                // On success the icon switches to delete, since the file is now stored.
                iconView.setImageResource(if (success) R.drawable.delete else R.drawable.download)
                iconView.animate().rotation(rotation + 360f).alpha(1f).setDuration(anim(iconAnimationDuration)).start()
                progressBar.animate().alpha(0f).setDuration(anim(iconAnimationDuration)).start()
            }
            // A failed download left no file to open or play.
            if (!success) return@downloadAndPlayLocal
            // openFile returns false for videos, so only a video reaches the play branch. It plays
            // only if it is still the marked item and no VideoActivity is showing. The == check
            // uses data class equality over the constructor fields.
            val opened = openFile(context, this)
            if (!opened && downloadOnlyVideoToPlay == this && !VideoActivity.isActive) {
                playLocalVideo(context)
            }
        }
    }

    /**
     * Both YouTube links treat url as the video id.
     */
    val youtubeUrl: String
        get() = "http://www.youtube.com/embed/$url?version=3&autoplay=1&html5=1"
    val youtubeUrlForPlayer: String
        get() =
            "https://www.youtube.com/watch?v=$url&html5=1"


    private fun isVideo(): kotlin.Boolean {
        return type == "v" || type == "vd"
    }

    val isDownloadOnlyVideo: kotlin.Boolean
        get() = type == "vd"

    private fun isPdf(): kotlin.Boolean {
        return type == "pdf"
    }

    private fun isAudio(): kotlin.Boolean {
        return type == "a"
    }

    private fun isImage(): kotlin.Boolean {
        return type == "jpg" || type == "png"
    }

    private fun isFlash(): kotlin.Boolean {
        return type == "flash"
    }

    private val isIgnoredItem: kotlin.Boolean
        /**
         * An item is ignored if its ignore_android field is set to 1
         */
        get() = ignore_android == 1

    /**
     * A known type is still unsupported when ignore_android is 1.
     */
    val isSupportType: Boolean
        get() {
            var supportedType = ((isVideo() || isPdf() || isAudio() || isImage() || isFlash()))
            if (isIgnoredItem)
                supportedType = false
            return supportedType
        }

    val mediaTypeIcon: Int
        get() {
            // Images match no case and get the generic frame icon.
            when (this.type) {
                "vd", "v" -> return R.drawable.play
                "pdf" -> return R.drawable.pdf
                "a" -> return R.drawable.audio
                "flash" -> return R.drawable.ic_flashcards
                else -> return R.drawable.frame
            }
        }

    fun isHardCached(context: Context): kotlin.Boolean {
        val file = getFile(context, this)
        return HardCacheArchive.isAvailable(file)
    }

    /**
     * Calls onDone at once when the file exists. Otherwise it restores the file from
     * HardCacheArchive and calls onDone only if the file then exists. When neither holds, onDone
     * is never called.
     */
    private fun prepare(context: Context, onDone: () -> Unit) {
        val file = getFile(context, this)
        val isExist = file.exists()
        if (isExist) {
            onDone()
            logTar("File $title exist and can be played. Opening file.")
        } else if (HardCacheArchive.isAvailable(file)) {
            logTar("File $title probably was deleted. Restoring file from archive.")
            HardCacheArchive.open(context) {
                val file = getFile(context, this)
                val isExist = file.exists()
                logTar("File $title ${if (isExist) "was restored successfully" else "was not restored"}")
                if (isExist) {
                    logTar("Opening restored file")
                    onDone()
                }
            }
        }
    }
    companion object {
        /**
         * Shared by every MediaObject; set by downloadItem and compared in its download callback.
         */
        var downloadOnlyVideoToPlay: MediaObject? = null

        fun fromJson(json: String) : MediaObject = Gson().fromJson(json, MediaObject :: class.java)

        /**
         * Advert state is recorded before the type check, even for videos, which return false so
         * callers can fall back to playback.
         */
        fun openFile(context: Context, mediaObject: MediaObject): kotlin.Boolean {
            AdvertManager.wasFileOpened = true
            AdvertManager.lastAdName = mediaObject.advert
            when {
                mediaObject.isImage() -> {
                    openImageIntent(context, getFile(context, mediaObject))
                    return true
                }
                mediaObject.isPdf() -> {
                    openPdfIntent(context, getFile(context, mediaObject))
                    return true
                }
                mediaObject.isAudio() -> {
                    openAudioIntent(context, getFile(context, mediaObject))
                    return true
                }
                mediaObject.isFlash() -> {
                    openCards(context,mediaObject.filename(),mediaObject.folderName,mediaObject)
                    return true
                }
                else -> {
                    return false
                }
            }
        }

        /**
         * The file sits in <current files path>/<md5 of download link>/<filename()>, so a change
         * of the Prefs path changes every lookup.
         */
        fun getFile(context: Context, mediaObject: MediaObject): File {
            val contentDirPath = Prefs.getCurrentFilesPath(context)
            val folder = File(contentDirPath, mediaObject.folderName)
            return File(folder, mediaObject.filename())
        }


        /**
         * Also true when only the archive holds the file, so callers open through prepare, which
         * can restore it first.
         */
        fun isFileExist(context: Context, mediaObject: MediaObject): kotlin.Boolean {
            val file = getFile(context, mediaObject)
            val isExist = file.exists()
            val isAvailable = HardCacheArchive.isAvailable(file)
            logTar("File ${mediaObject.title} Exist=$isExist AvailableInCache=$isAvailable")
            return isExist || isAvailable
        }
    }
}
