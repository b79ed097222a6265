package com.renvavik.android.fragments

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.renvavik.android.R
import com.renvavik.android.models.WhatsNewEntry

@Suppress("DEPRECATION")
class WhatsNewDialog(whatsNews: ArrayList<WhatsNewEntry> = ArrayList()) : DialogFragment() {

    // Kept in the arguments, which the framework hands back when it rebuilds the dialog.
    init {
        arguments = Bundle().apply { putSerializable("whatsNews", whatsNews) }
    }
    @Suppress("UNCHECKED_CAST")
    private val whatsNews get() = arguments.getSerializable("whatsNews") as ArrayList<WhatsNewEntry>

    /**
     * Dismisses 300 ms after the click, on a Handler tied to the current thread's looper. The
     * link may have opened another activity by then, so the state may already be saved; a dialog
     * that is no longer added is left alone.
     */
    private fun closeDialog() {
        Handler().postDelayed({

            if (isAdded) dismissAllowingStateLoss()
        },300)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = activity.layoutInflater
        val builder = AlertDialog.Builder(activity)
        val view = inflater.inflate(R.layout.dialog_whatsnew,null,false)
        (view.findViewById<View>(R.id.whatsNew) as TextView).let {
            // Only the first entry is shown. An empty list leaves the text blank.
            it.text = if (whatsNews.size > 0 ) whatsNews[0].title else ""
        }
        (view.findViewById<View>(R.id.gotIt) as? Button)?.let {
            // The button opens the link only when the first entry has a URL. Otherwise it only
            // closes the dialog.
            if (whatsNews.size > 0 && whatsNews[0].url !=null) {
                it.text = getString(R.string.show_me_more)
                it.setOnClickListener {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(whatsNews[0].url)))
                    closeDialog()
                }
            } else {
                it.setOnClickListener {
                    closeDialog()
                }
            }
        }
        builder.setView(view)
        return builder.create()
    }

}
