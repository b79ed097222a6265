/*
 * A confirmation dialog that, when Delete is tapped, removes the whole directory holding the given
 * file, resets two row icons to their not-downloaded look and then closes. The file name, file
 * path and video flag travel through the arguments bundle and are read back through getters, while
 * the two icons are held only as constructor fields. Cancel just dismisses.
 */
package com.renvavik.android.fragments

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.renvavik.android.R

import java.io.File

@SuppressLint("ValidFragment")
class ConfirmDeleteDialog(filename: String? = null,
                          file: File? = null,
                          val icon: ImageView? = null,
                          val smallIcon: ImageView? = null,
                          isDownloadOnlyVideo: Boolean = false) : DialogFragment() {

    // The file is kept in the arguments, which the framework hands back when it rebuilds the
    // dialog. The row icons are not, so a rebuilt dialog has none to reset.
    init {
        arguments = Bundle().apply {
            putString("filename", filename)
            putString("file", file?.path)
            putBoolean("isDownloadOnlyVideo", isDownloadOnlyVideo)
        }
    }
    /**
     * Each getter reads the bundle on every access, so the values come back after the framework
     * recreates the dialog; file is null when no path was stored.
     */
    val filename get() = arguments.getString("filename")
    val file get() = arguments.getString("file")?.let { File(it) }
    val isDownloadOnlyVideo get() = arguments.getBoolean("isDownloadOnlyVideo")

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = activity.layoutInflater
        val alertDialogBuilder = AlertDialog.Builder(activity)

        @SuppressLint("InflateParams") val layout = inflater.inflate(R.layout.dialog_confirm_delete, null, false)

        val cancelBtn: Button? = layout?.findViewById(R.id.btnCancel)

        cancelBtn?.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View) {
                this@ConfirmDeleteDialog.dismiss()
            }
        })

        val deleteBtn: Button? = layout?.findViewById(R.id.btnDelete)

        deleteBtn?.setOnClickListener(object: View.OnClickListener{
            override fun onClick(view: View) {
                // Removes the whole folder that holds the downloaded file
                file?.let {
                    if(it.exists()){
                        // The parent directory is removed, not only the file, so anything else
                        // stored beside it is deleted too.
                        deleteRecursive(it.parentFile)
                    }
                }

                // A video-only download goes back to the cloud glyph and any other to the download
                // glyph; either icon may be null and is then skipped.
                icon?.setImageResource(if(isDownloadOnlyVideo) R.drawable.ic_cloud else R.drawable.download)
                smallIcon?.setImageResource(R.drawable.earth)

                this@ConfirmDeleteDialog.dismiss()
            }
        })

        val filename: TextView? = layout?.findViewById(R.id.filename)

        filename?.text = this.filename

        alertDialogBuilder.setView(layout)

        return alertDialogBuilder.create()
    }


    /**
     * Depth first: children are deleted before their directory, because a directory that still has
     * entries cannot be deleted. The Boolean returned by delete is ignored, so an entry that
     * cannot be removed is passed over without notice.
     */
    private fun deleteRecursive(fileOrDirectory: File) {
        if (fileOrDirectory.isDirectory)
            for (child: File? in fileOrDirectory.listFiles()!!) {
                deleteRecursive(child!!)
            }

        fileOrDirectory.delete()
    }
}
