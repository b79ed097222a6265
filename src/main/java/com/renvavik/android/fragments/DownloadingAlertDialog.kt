/*
 * A static dialog telling the user a download is in progress, with one button that closes it. It
 * takes no arguments, so the framework can recreate it with the default constructor.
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

import com.renvavik.android.R

class DownloadingAlertDialog : DialogFragment() {

    /**
     * Dismissal is posted 300 ms later on the calling thread's looper instead of happening inside
     * the click.
     */
    private fun closeDialog() {
        Handler().postDelayed(object: Runnable{
            override fun run() {
                this@DownloadingAlertDialog.dismiss()
            }

        }, 300)
    }

    @SuppressLint("InflateParams")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val inflater = activity.layoutInflater
        val alertDialogBuilder = AlertDialog.Builder(activity)

        val layout = inflater.inflate(R.layout.dialog_downloading_alert, null, false)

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
