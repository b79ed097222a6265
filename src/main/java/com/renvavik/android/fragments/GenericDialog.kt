/*
 * A reusable message dialog with a title, a description, a primary button and an optional
 * secondary button. newInstance puts the texts into the arguments bundle, and onCreateDialog reads
 * them back when it inflates the layout. The primary button tells the host activity through
 * IGenericDialog, if it implements that, and both buttons close the dialog after a short delay.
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

class GenericDialog : DialogFragment() {

  companion object {
    fun newInstance(title: String, description: String, secondaryButtonText: String? = null): GenericDialog {
      val dialog = GenericDialog()
      val args = Bundle()
      args.putString("title", title)
      args.putString("description", description)
      // The key is left out when there is no text, so getString later returns null and the
      // secondary button is hidden.
      secondaryButtonText?.let {
        args.putString("secondaryButtonText", it)
      }
      dialog.arguments = args
      return dialog
    }
  }

  fun closeDialog() {
    // Dismissal runs 300 ms later on the calling thread's looper, which is the main thread when
    // called from a click.
    Handler().postDelayed({
      this@GenericDialog.dismiss()
    }, 300)
  }

  @SuppressLint("InflateParams")
  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val title = arguments.getString("title")
    val description = arguments.getString("description")
    val secondaryButtonText = arguments.getString("secondaryButtonText")

    val inflater = activity.layoutInflater
    val alertDialogBuilder = AlertDialog.Builder(activity)
    val layout = inflater.inflate(R.layout.dialog_generic, null, false)!!
    val titleTextView = layout.findViewById<TextView>(R.id.dialogTitle)!!
    val secondaryBtn: Button? = layout.findViewById(R.id.dialogSecondaryButton)


    // The button is shown only when a text was supplied; otherwise it is GONE and takes no space.
    secondaryBtn?.visibility = if (secondaryButtonText == null) View.GONE else View.VISIBLE
    secondaryBtn?.text = secondaryButtonText ?: ""



    titleTextView.text = title

    val descriptionTextView = layout.findViewById<TextView>(R.id.dialogDescription)
    descriptionTextView.text = description

    val gotItBtn = layout.findViewById<Button>(R.id.dialogButton)

    gotItBtn.setOnClickListener {
      (activity as? IGenericDialog)?.primaryButtonTapped()
      closeDialog()
    }

    // The secondary button only closes the dialog and never notifies the host.
    secondaryBtn?.setOnClickListener {
      closeDialog()
    }

    alertDialogBuilder.setView(layout)

    return alertDialogBuilder.create()
  }
}
