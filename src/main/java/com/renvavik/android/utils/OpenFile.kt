package com.renvavik.android.utils

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.renvavik.android.activities.CardsActivity
import com.renvavik.android.models.MediaObject
import com.renvavik.android.models.RhythmAssets
import java.io.File

/**
 * Opens a downloaded file in a viewer app, handing it over through the FileProvider.
 */
private fun openFileIntent(context: Context, file: File, mimeType: String) {
    val uri = FileProvider.getUriForFile(context, "com.rhythm401.android.provider", file)
    val intent = Intent(Intent.ACTION_VIEW)
    intent.setDataAndType(uri, mimeType)
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    context.startActivity(intent)
}

fun openPdfIntent(context: Context, file: File) = openFileIntent(context, file, "application/pdf")

fun openImageIntent(context: Context, file: File) = openFileIntent(context, file, "image/*")

fun openAudioIntent(context: Context, file: File) = openFileIntent(context, file, "audio/*")

/**
 * Unpacks the flash-card tar beside itself, keeps its files as the RhythmAssets the cards take
 * their pictures from, and opens CardsActivity on the deck (the archive's .json file).
 */
fun openCards(context: Context, filename: String, folderName: String, mediaObject: MediaObject) {
    val file = File(File(Prefs.getCurrentFilesPath(context), folderName), filename)
    UntarTask(context, file, { entries ->
        Prefs(context).saveAssets(RhythmAssets(entries))
        val deckEntry = entries.find { it.path.endsWith(".json") }
        if (deckEntry != null) {
            val intent = Intent(context, CardsActivity::class.java)
            intent.putExtra("title", mediaObject.title)
            intent.putExtra("deck", File(deckEntry.path).readText())
            context.startActivity(intent)
        } else {
            logTar("No deck in $filename")
        }
    }, false).execute()
}
