package com.renvavik.android.fragments

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.widget.Button
import android.widget.TextView
import com.renvavik.android.R
import com.renvavik.android.utils.Prefs

class TipDialog : DialogFragment() {

  /**
   * The flag is shared by every instance. It is true from creation until the dialog is dismissed.
   */
  companion object {
    var dialogShown = false
  }

  private fun closeDialog() {
    // Dismissal and the flag reset both wait 300 ms, so the flag stays true during that delay.
    // The link may have opened the browser by then, so the state may already be saved; a dialog
    // that is no longer added is left alone.
    Handler().postDelayed({
      if (isAdded) dismissAllowingStateLoss()
      dialogShown = false
    }, 300L)
  }

  override fun onDismiss(dialog: DialogInterface) {
    super.onDismiss(dialog)
    dialogShown = false
  }

  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    dialogShown = true
    // Use the Builder class for convenient dialog construction
    val inflater = getActivity().getLayoutInflater()
    val builder = AlertDialog.Builder(activity)
    val layout = inflater.inflate(R.layout.dialog_tip, null, false)

    val tipText = layout.findViewById<TextView>(R.id.tip)
    val tip = Prefs(activity).getNextTip()
    tipText.text = tip.text

    val dontShowAgain = layout.findViewById<Button>(R.id.dontShowAgain)
    dontShowAgain.setOnClickListener {
      Prefs(activity).setShowTips(false)
      closeDialog()
    }

    val gotIt = layout.findViewById<Button>(R.id.gotIt)

    // Tips without a url just close. Tips with a url open the browser first and then close.
    if (tip.url == null) {
      gotIt.setOnClickListener {
        closeDialog()
      }
    } else {
      gotIt.text = getString(R.string.show_me_more)
      gotIt.setOnClickListener {
        val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(tip.url))
        startActivity(browserIntent)
        closeDialog()
      }
    }

    builder.setView(layout)
    // Create the AlertDialog object and return it
    return builder.create()
  }
}
