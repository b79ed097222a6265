/*
 * Backs a dialog's list of strings, inflating item_dialog_list rows and reusing them through a
 * ViewHolder stored in each row's tag. filter keeps the entries of allItems that contain the
 * query, ignoring case, and passes them to updateItems, which swaps the list and asks the view to
 * redraw.
 */
package com.renvavik.android.utils

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.renvavik.android.R

/**
 * allItems defaults to the same list object as items, but updateItems replaces the items reference
 * instead of changing that list, so allItems keeps the full set and an empty query brings every
 * entry back.
 */
class DialogListAdapter(val context: Context, var items: ArrayList<String>, var allItems: ArrayList<String> = items) : BaseAdapter() {
    val inflater: LayoutInflater = LayoutInflater.from(context)

    fun updateItems(items: ArrayList<String>) {
        this.items = items
        notifyDataSetChanged()
    }

    fun filter(query: String) {
        updateItems(ArrayList(allItems.filter { it.toLowerCase().contains(query.toLowerCase()) }))
    }

    override fun getItem(position: Int) = items[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getCount() = items.count()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder: ViewHolder
        val returnedView: View

        if (convertView == null) {
            returnedView = inflater.inflate(R.layout.item_dialog_list, parent, false)
            holder = ViewHolder(returnedView)
            returnedView.tag = holder
        } else {
            returnedView = convertView
            holder = convertView.tag as ViewHolder
        }

        val item = getItem(position)
        holder.text.text = item

        return returnedView
    }

    class ViewHolder(view: View) {
        val text: TextView = view.findViewById(R.id.text)
    }


}
