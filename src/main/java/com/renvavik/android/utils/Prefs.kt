/*
 * Keeps the app's settings in the default SharedPreferences behind typed getters and setters:
 * one-off dialog flags, launch and video counters, cached JSON blobs and a rotating tip index. A
 * random ID is kept apart in its own "unique_id" preferences file and held in memory after the
 * first read. The launch and video counters feed needToShowTip, needToShowSignUp and
 * needToShowRateApp. The companion object tracks which external cache directory holds downloaded
 * files. Moving them copies on a background thread, then saves the new path and deletes the old
 * directory.
 */
package com.renvavik.android.utils

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renvavik.android.BuildConfig
import com.renvavik.android.R
import com.renvavik.android.models.RhythmAssets
import java.io.File
import java.util.UUID

class Prefs(var context: Context) {
    /**
     * In-memory copy of the ID; an empty string means it has not been loaded yet.
     */
    private var uniqueID: String = ""

    fun getSharedPrefs(): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(context)
    }

    /**
     * Reads the ID from the separate "unique_id" file on first call, or generates a UUID if none
     * is stored. commit() writes it synchronously, so later Prefs instances read the same value.
     */
    fun getSubscriptionID(): String {
        if (uniqueID == "") {
            val shrd = context.getSharedPreferences("unique_id", Context.MODE_PRIVATE)
            if (shrd != null) {
                uniqueID = shrd.getString("unique_id", "") ?: ""
                if (uniqueID == "") {
                    uniqueID = UUID.randomUUID().toString()
                    val editor = shrd.edit()
                    editor.putString("unique_id", uniqueID)
                    editor.commit()
                }
            }
        }
        return uniqueID
    }

    /**
     * Changes only the in-memory value and does not write it to storage, so a new Prefs instance
     * reads the stored ID again.
     */
    fun setSubscriptionID(value: String) {
        uniqueID = value
    }

    fun isTimerHelpShowed(): Boolean {
        return getSharedPrefs().getBoolean("isTimerHelpShowed", false)
    }

    fun setTimerHelpShowed(value: Boolean) {
        getSharedPrefs().edit().putBoolean("isTimerHelpShowed", value).apply()
    }

    fun isGeneratorHelpShowed(): Boolean {
        return getSharedPrefs().getBoolean("isGeneratorHelpShowed", false)
    }

    fun setGeneratorHelpShowed(value: Boolean) {
        getSharedPrefs().edit().putBoolean("isGeneratorHelpShowed", value).apply()
    }

    /**
     * commit() returns whether the write reached storage; the boolean flags elsewhere use apply()
     * and report nothing.
     */
    fun setCacheJson(json: String): Boolean {
        return getSharedPrefs().edit().putString("cache", json).commit()
    }

    fun getCacheJson(): String? {
        // Returns an empty string, not null, when no cache has been saved.
        return getSharedPrefs().getString("cache", "")
    }

    fun isShowTips(): Boolean {
        return getSharedPrefs().getBoolean("shouldShowTips", Config.tipsDefaultState)
    }

    /**
     * Needs tips enabled and at least a second launch, so on the first launch (count 1) it returns
     * false even with tips on.
     */
    fun needToShowTip(): Boolean {
        val result = isShowTips() && getLaunchCount() > 1
        AppLog.logEvent("Should show tip: $result")
        return result
    }

    /**
     * A missing key gives "", which Gson parses to null, so callers must handle a null map.
     */
    fun getFrequencies(key: String): HashMap<String, Int>? {
        val data = getSharedPrefs().getString(key, "")
        return gson.fromJson(data, object : TypeToken<HashMap<String, Int>>() {}.type)
    }

    fun saveFrequencies(key: String, frequencies: HashMap<String, Int>) {
        val json = gson.toJson(frequencies)
        getSharedPrefs().edit().putString(key, json).apply()
    }

    fun setShowTips(showTips: Boolean): Boolean {
        return getSharedPrefs().edit().putBoolean("shouldShowTips", showTips).commit()
    }

    fun setDownloadHelperJson(json: String): Boolean {
        return getSharedPrefs().edit().putString("download helper", json).commit()
    }

    fun getDownloadHelperJson(): String? {
        return getSharedPrefs().getString("download helper", "")
    }

    fun setLastNews(id: Int): Boolean {
        return getSharedPrefs().edit().putInt("lastnews", id).commit()
    }

    fun getLastNews(): Int {
        return getSharedPrefs().getInt("lastnews", 0)
    }

    fun getGotItDialogShown(): Boolean {
        return getSharedPrefs().getBoolean("gotItDialogShown", false)
    }

    fun setGotItDialogShown(value: Boolean) {
        getSharedPrefs().edit().putBoolean("gotItDialogShown", value).apply()
    }

    fun getNotYetDialogShown(): Boolean {
        return getSharedPrefs().getBoolean("notYetDialogShown", false)
    }

    fun setNotYetDialogShown(value: Boolean) {
        getSharedPrefs().edit().putBoolean("notYetDialogShown", value).apply()
    }

    fun setTips(tips: ArrayList<Tip>) {
        getSharedPrefs().edit().putString("downloadedTips", Gson().toJson(tips)).apply()
    }

    /**
     * Returns null when nothing is stored or the JSON cannot be parsed; getNextTip then uses the
     * bundled tips.
     */
    private fun getTips(): ArrayList<Tip>? {
        val json = getSharedPrefs().getString("downloadedTips", "")
        return try {
            val type = object : TypeToken<ArrayList<Tip>>() {}.type
            return Gson().fromJson<ArrayList<Tip>>(json, type)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * A non-empty downloaded list replaces the bundled R.array.tips entirely.
     */
    fun getNextTip(): Tip {
        var tips = arrayListOf<Tip>()
        for (tipText in this.context.resources.getStringArray(R.array.tips)) {
            tips.add(Tip(tipText, null))
        }
        val downloadedTips = getTips()
        if (downloadedTips != null && downloadedTips.size > 0) {
            tips = downloadedTips
        }
        return tips[getNextTipIndex(tips)]
    }

    /**
     * Returns the stored index and saves the one after it, wrapping to 0. With 3 tips: stored 0
     * returns 0 and saves 1; stored 2 returns 2 and saves 0. A stored 5 (list shrank) resets to 0,
     * returns 0 and saves 1.
     */
    private fun getNextTipIndex(tips: ArrayList<Tip>): Int {
        var index = getSharedPrefs().getInt("next tip", 0)
        if (index >= tips.size) {
            index = 0
        }

        // A single "next tip" key serves both the bundled and the downloaded list, so switching
        // lists keeps the position if it is still in range.
        getSharedPrefs().edit().putInt("next tip", if (++index < tips.size) index else 0).apply()
        return --index
    }

    fun getLastDialogShown(): Long {
        return getSharedPrefs().getLong("lastDialogShown", 0)
    }

    fun setLastDialogShown(value: Long) {
        getSharedPrefs().edit().putLong("lastDialogShown", value).apply()
    }

    fun saveAssets(assets: RhythmAssets): Boolean {
        return getSharedPrefs().edit().putString("assets", assets.toJson()).commit()
    }

    fun getAssetsJson(): String? {
        return getSharedPrefs().getString("assets", "")
    }

    fun setFilesBank(json: String): Boolean {
        return getSharedPrefs().edit().putString("files", json).commit()
    }

    fun getFilesBankJson(): String? {
        return getSharedPrefs().getString("files", "")
    }

    fun isSignUpDone(): Boolean {
        return getSharedPrefs().getBoolean("signup", false)
    }

    fun setSignUpDone(isDone: Boolean): Boolean {
        return getSharedPrefs().edit().putBoolean("signup", isDone).commit()
    }

    fun isRateAppDone(): Boolean {
        return getSharedPrefs().getBoolean("rateApp", false)
    }

    fun setRateAppDone(isDone: Boolean): Boolean {
        return getSharedPrefs().edit().putBoolean("rateApp", isDone).commit()
    }

    fun getLaunchCount(): Int {
        return getSharedPrefs().getInt("launchCount", 0)
    }

    // Increments the launch counter
    fun onLaunched() {
        // Reads and then writes without locking, so two launches counted at the same moment could
        // lose one increment.
        getSharedPrefs().edit().putInt("launchCount", getLaunchCount() + 1).apply()
    }

    fun needToShowSignUp(): Boolean {
        // Sign-up is offered from the fifth launch onward until setSignUpDone(true) is saved.
        return getLaunchCount() > 4 && !isSignUpDone()
    }

    fun needToShowRateApp(): Boolean {
        val needToShowByPerformedVideosCount =
                (getLaunchCount() > 1) && (getVideoCount() % 15 == 0) && !isRateAppDone()

        // && binds tighter than ||. It is true at exactly 3 videos if not rated yet, and at
        // multiples of 15 (15, 30…) once the app has launched more than once.
        return (getVideoCount() == 3) && !isRateAppDone() || needToShowByPerformedVideosCount
    }

    private fun getVideoCount(): Int {
        return getSharedPrefs().getInt("videoCount", 0)
    }

    fun onVideoViewed() {
        getSharedPrefs().edit().putInt("videoCount", getVideoCount() + 1).apply()
    }

    fun isDownloadingAlertShown(): Boolean {
        return getSharedPrefs().getBoolean("alert", false)
    }

    fun setDownloadingAlertShown(shown: Boolean): Boolean {
        return getSharedPrefs().edit().putBoolean("alert", shown).commit()
    }

    fun isSubscribed(): Boolean {
        return getSharedPrefs().getBoolean("subscribed", false)
    }

    fun setIsSubscribed(subscribed: Boolean): Boolean {
        return getSharedPrefs().edit().putBoolean("subscribed", subscribed).commit()
    }

    companion object {

        /**
         * Process-wide and not persisted, so it resets to false whenever the process restarts.
         */
        private var isViewDiagramButtonPressed: Boolean = false

        private val gson = Gson()

        /**
         * True only in the "rhythm401" build flavor.
         */
        val is401: Boolean
            get() = BuildConfig.FLAVOR == "rhythm401"

        fun isViewDiagramButtonPressed(): Boolean {
            return isViewDiagramButtonPressed
        }

        fun setViewDiagramButtonPressed(pressed: Boolean) {
            isViewDiagramButtonPressed = pressed
        }

        /**
         * Strips every non-alphanumeric character and lowercases each part. Section "Heart Rate",
         * category "All" and title "Sinus #1" give appShareRoot + "/share?p=heartrate_sinus1";
         * category "all" is left out.
         */
        fun makeVideoLink(context: Context, categoryName: String, sectionName: String, title: String): String {

            var categoryName = categoryName
            var sectionName = sectionName
            var title = title

            categoryName = categoryName.replace("[^A-Za-z0-9]".toRegex(), "").toLowerCase()
            sectionName = sectionName.replace("[^A-Za-z0-9]".toRegex(), "").toLowerCase()
            title = title.replace("[^A-Za-z0-9]".toRegex(), "").toLowerCase()

            var link = Config.appShareRoot + "/share?p=" + sectionName

            if (categoryName != "all")
                link += "_$categoryName"

            link += "_$title"

            return link
        }

        /**
         * Переносит файлы в директорию с указанным номером.
         * @param directoryNumber - номер директории из списка Prefs.getFilesPathVariants(context)
         */
        fun moveFilesTo(context: Context, directoryNumber: Int, callback: ((Boolean) -> Unit)?): Boolean {
            val currentDir = getCurrentFilesPath(context)
            val all = getFilesPathVariants(context)
            if (all.size > directoryNumber) {
                val outputDir = all[directoryNumber]
                // Already there: nothing to move (a copy onto itself deletes each file), so the
                // callback hears true at once.
                if (outputDir == currentDir) {
                    callback?.invoke(true)
                    return true
                }
                // Free space must exceed the total file bytes in the current directory.
                if (outputDir.freeSpace > getDirSize(currentDir)) {
                    moveFilesToDir(context, currentDir, outputDir) {
                        callback?.invoke(it)
                    }

                    return true
                }
            }

            return false
        }

        /**
         * Recursively adds up the lengths of regular files only; directories themselves count as
         * zero.
         */
        fun getDirSize(dir: File): Long {
            var size: Long = 0
            dir.walkTopDown().forEach {
                if (it.isFile) {
                    size += it.length()
                }
            }

            return size
        }

        /**
         * The callback runs on the new worker thread, not the main thread, so UI work inside it
         * must be posted back.
         */
        fun moveFilesToDir(context: Context, inputDir: File, outputDir: File, callback: ((Boolean) -> Unit)? = null) {
            val thread = Thread {
                val success = try {
                    // Overwrites existing files in the target. The first error stops the copy and
                    // makes copyRecursively return false; any thrown exception also counts as
                    // failure.
                    inputDir.copyRecursively(outputDir, true) { _, _ -> OnErrorAction.TERMINATE }
                } catch (e: Exception) {
                    false
                }

                if (!success) {
                    callback?.invoke(false)
                } else {
                    // The new path is saved before the source is deleted. If deletion is
                    // interrupted, the saved path still points at the full copy, and
                    // checkFilesLocation moves any leftovers later.
                    setCurrentFilesPath(context, outputDir)
                    inputDir.deleteRecursively()

                    // HardCacheArchive is opened again once the files sit in the new directory,
                    // with an empty callback.
                    HardCacheArchive.open(context) { }

                    callback?.invoke(true)
                }
            }

            thread.start()
        }

        /**
         * Each non-current directory that still holds files is moved into the current one on its
         * own thread with no callback, so several copies can run at once.
         */
        fun checkFilesLocation(context: Context) {
            val currentFilesPath = getCurrentFilesPath(context)
            for (loc in getFilesPathVariants(context)) {
                if (loc != currentFilesPath) {
                    val files = loc.listFiles()
                    if (files != null && files.size > 0) {
                        moveFilesToDir(context, loc, currentFilesPath)
                    }
                }
            }
        }

        //Возвращает список доступных вариантов размещения файлов. Все варианты должны быть доступны только приложению.
        fun getFilesPathVariants(context: Context): ArrayList<File> {
            val paths = ArrayList<File>()

            // externalCacheDirs can hold null for storage that is not mounted. These entries are
            // skipped, so a directoryNumber counts only the available entries.
            for (file in context.externalCacheDirs) {
                file?.let {
                    paths.add(file)
                }
            }

            return paths
        }

        private fun setCurrentFilesPath(context: Context, path: File) {
            // Written with apply(), so the path is saved asynchronously; it is called only after a
            // successful copy.
            PreferenceManager.getDefaultSharedPreferences(context)
                    .edit()
                    .putString("files_path", path.absolutePath)
                    .apply()
        }

        fun getCurrentFilesPath(context: Context): File {
            val savedDirPath =
                    PreferenceManager.getDefaultSharedPreferences(context).getString("files_path", "")

            // Falls back to the primary external cache directory when no path is saved. !! throws
            // if external storage is unavailable.
            var savedDir: File = if (savedDirPath == "") context.externalCacheDir!! else File(savedDirPath)

            // A saved directory that no longer exists, such as one on removed storage, also falls
            // back to the primary external cache directory.
            if (!savedDir.exists()) {
                savedDir = context.externalCacheDir!!
            }

            return savedDir
        }
    }
}
