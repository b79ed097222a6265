/*
 * Builds an AlertDialog around an inflated layout that holds a list and a search field. The two
 * secondary constructors choose the source: a resource id with a null list, or a list with id 0,
 * in which case the resource is never read. Items go into a DialogListAdapter. Each click reads
 * its item back from that adapter, and every change to the search text is passed to
 * adapter.filter.
 */
package com.renvavik.android.fragments

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ListView

import com.renvavik.android.R
import com.renvavik.android.utils.DialogListAdapter

/**
 * Lists the entries of a string array resource or of a given list; a tap hands the entry to
 * onPicked and closes the dialog. When searchable, a search field above the list narrows it.
 */
@SuppressLint("ValidFragment")
class ChooserDialog(
        private val arrayRes: Int,
        private val list: ArrayList<String>?,
        val searchable: Boolean,
        val onPicked: (String) -> Unit
) : DialogFragment() {

    constructor(arrayRes: Int, searchable: Boolean, onPicked: (String) -> Unit) : this(arrayRes, null, searchable, onPicked)

    constructor(list: ArrayList<String>, searchable: Boolean, onPicked: (String) -> Unit) : this(0, list, searchable, onPicked)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater: LayoutInflater = activity.layoutInflater
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)

        val v = inflater.inflate(R.layout.dialog_chooser, null, false)
        // A given list wins, and the string array resource is loaded only when list is null.
        val items = list ?: arrayListOf(*activity.resources.getStringArray(arrayRes))
        val adapter = DialogListAdapter(activity, items)

        val listView = v.findViewById<ListView>(R.id.list_view)
        listView.adapter = adapter
        listView.setOnItemClickListener { _, _, position, _ ->
            onPicked(adapter.getItem(position))
            dismiss()
        }

        val searchField = v.findViewById<EditText>(R.id.search)
        if (searchable) {
            searchField.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    adapter.filter(s.toString())
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
            })
        } else {
            // Without search the field is hidden and never gets a watcher.
            searchField.visibility = View.GONE
        }

        builder.setView(v)
        return builder.create()
    }
}
