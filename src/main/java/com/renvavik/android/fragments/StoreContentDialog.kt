/*
 * Shows the storage roots returned by Prefs as a list of readable labels and reports the tapped
 * row's position through callback. Each root adds exactly one list entry, so a position maps
 * directly back to an index in that root list.
 */
package com.renvavik.android.fragments

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView

import com.renvavik.android.R
import com.renvavik.android.utils.Prefs

import java.io.File

class StoreContentDialog : DialogFragment(){

    lateinit var listView: ListView
    var callback: ((which: Int) -> Unit)? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater: LayoutInflater = activity.layoutInflater
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)

        val v = inflater.inflate(R.layout.dialog_store_content, null, false)
        listView = v.findViewById<View>(R.id.list_view) as ListView

        val adapter = ArrayAdapter<String>(activity, R.layout.item_store_content)

        val roots: ArrayList<File> =
                Prefs.getFilesPathVariants(activity)
        // Splitting a path such as /storage/emulated/0 on the separator yields "", "storage",
        // "emulated", …, so dirs[2] marks internal storage. With three roots (emulated, A, B) the
        // labels are internal, shared 1, shared 2. With only two roots the shared label carries no
        // number.
        roots.forEachIndexed { index, file ->
            val path: String = file.absolutePath
            val dirs = path.split(File.separator)
            // Paths like /storage/emulated/... belong to the internal storage
            if (dirs.size > 2) {
                if(dirs[2] == "emulated")
                    adapter.add(activity.getString(R.string.internal_storage))
                else {
                    val currentName = activity.getString(R.string.shared_storage).run {
                        if (roots.size > 2) "$this $index"
                        else this
                    }
                    adapter.add(currentName)
                }
            } else {
                adapter.add(activity.getString(R.string.internal_storage))
            }
        }

        listView.adapter = adapter
        listView.setOnItemClickListener { _, _, position, _ ->
            callback?.invoke(position)
        }

        builder.setView(v)
        return builder.create()
    }

    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
        // The callback is dropped on dismiss, so it is not held or invoked after the dialog
        // closes.
        callback = null
    }
}
