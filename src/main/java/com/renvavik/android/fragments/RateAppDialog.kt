/*
 * Builds a rating dialog from the rate_dialog layout with three buttons. Rate stores
 * setRateAppDone(true) through Prefs, dismisses the dialog and calls rateAppIntent. Feedback
 * dismisses the dialog and calls feedBackIntent. Close only dismisses the dialog.
 */
package com.renvavik.android.fragments

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.fragment.app.DialogFragment

import com.renvavik.android.R
import com.renvavik.android.utils.Prefs

class RateAppDialog: DialogFragment() {

    var btnClose: Button? =null
    var btnFeedback: Button? =null
    var btnRate: Button? =null




    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = requireActivity().layoutInflater
        val dialogBuilder = AlertDialog.Builder(activity)
        // The view is inflated with a null parent because the AlertDialog attaches it later
        // through setView.
        val dialogView: View = inflater.inflate(R.layout.rate_dialog, null, false)

        btnRate = dialogView.findViewById(R.id.btnRate)
        btnRate?.setOnClickListener {
            // Only the rate button stores this flag; the feedback and close buttons leave it
            // unchanged.
            Prefs(activity as Context).setRateAppDone(true)
            dismiss()
            rateAppIntent(activity)
        }

        btnFeedback = dialogView.findViewById(R.id.btnFeedback)
        btnFeedback?.setOnClickListener {
            dismiss()
            feedBackIntent(activity)
        }

        btnClose = dialogView.findViewById(R.id.btnClose)
        btnClose?.setOnClickListener {
            dismiss()
        }

        dialogBuilder.setView(dialogView)

        val alertDialog = dialogBuilder.create()


        return  alertDialog
    }
}
