/*
 * A dialog that tells the user a download failed and closes shortly after the single button is
 * tapped. The item name and an optional detailed description are kept in the arguments bundle so
 * they return when the dialog is recreated.
 */
package com.renvavik.android.fragments

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.renvavik.android.R

@SuppressLint("ValidFragment")
class DownloadFailedDialog(
    itemName: String = "",
    realDescription: String = ""
) : DialogFragment() {

    // Kept in the arguments, which the framework hands back when it rebuilds the dialog.
    init {
        arguments = Bundle().apply {
            putString("itemName", itemName)
            putString("realDescription", realDescription)
        }
    }
    val itemName get() = arguments.getString("itemName")
    val realDescription get() = arguments.getString("realDescription")

    fun closeDialog() {
        // The no-argument Handler posts to the calling thread's looper; from the click listener
        // that is the main thread, and dismiss runs 300 ms later.
        Handler().postDelayed(object: Runnable{
            override fun run() {
                this@DownloadFailedDialog.dismiss()
            }

        }, 300)
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val inflater = activity.layoutInflater
        val alertDialogBuilder = AlertDialog.Builder(activity)
        val layout = inflater.inflate(R.layout.dialog_download_failed_alert, null, false)

        val tipTextView: TextView? = layout?.findViewById(R.id.tip)

        // The empty default means no detail was given, so the generic text is built by inserting
        // the item name into the sorry_download string; any other text is shown unchanged.
        if (realDescription == "") {
            tipTextView?.text = String.format(getString(R.string.sorry_download), itemName)
        } else {
            tipTextView?.setText(realDescription)
        }

        val gotItBtn: Button? = layout?.findViewById(R.id.gotIt)

        gotItBtn?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                closeDialog()
            }
        })

        alertDialogBuilder.setView(layout)

        return alertDialogBuilder.create()
    }

}
