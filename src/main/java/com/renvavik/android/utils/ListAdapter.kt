/*
 * Backs a list of articles or events that share one item_list row layout. Callers swap data with
 * updateArticles or updateEvents, and both refresh the list. getCount and getItem read the article
 * list while it has items and fall back to events otherwise, so only one kind shows at a time.
 * getView reuses rows through a ViewHolder kept in the view tag, fills the text and the fixed
 * action label, and animates only newly inflated rows.
 */
package com.renvavik.android.utils

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.renvavik.android.R
import com.renvavik.android.activities.toolbarHeight
import com.renvavik.android.models.Article
import com.renvavik.android.models.Event

class ListAdapter(val context: Context, val action: String,
                  var articles: ArrayList<Article> = ArrayList(), var events: ArrayList<Event> = ArrayList()): BaseAdapter() {

    val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Checked only when a row is inflated, so recycled rows never animate, even when this is true.
     */
    var enableAnimation: Boolean = true

    fun updateArticles(articles: ArrayList<Article>) {
        this.articles = articles
        notifyDataSetChanged()
    }

    fun updateEvents(events: ArrayList<Event>) {
        this.events = events
        notifyDataSetChanged()
    }

    override fun getItem(position: Int): Any? {
        // Articles win when both lists hold items. Position must stay below getCount, or the list
        // access throws.
        return if (articles.size > 0) articles[position] else if (events.size > 0) events[position] else null
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return if (articles.size > 0) articles.size else if (events.size > 0) events.size else 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        var view: View
        val holder: ViewHolder

        if (convertView == null) {

            view = this.inflater.inflate(R.layout.item_list, parent, false)

            holder = ViewHolder(view)

            // Keeping the holder in the tag lets recycled rows skip findViewById. The cast in the
            // else branch relies on every convertView having come from this branch.
            view.tag = holder

            if (enableAnimation) animateView(view, position)

        } else {
            view = convertView
            holder = convertView.tag as ViewHolder
        }

        val item = getItem(position)

        if (item is Article) {
            // Colours are set on every bind, not only at inflation, so a recycled row picks up the
            // current Config values.
            holder.title.setTextColor(Config.labelColour)
            holder.date.setTextColor(Config.labelColour)
            holder.description.setTextColor(Config.subtitleColour)

            holder.title.text = item.title
            holder.date.text = item.date
            holder.description.text = item.shortDescription
        } else if (item is Event) {
            holder.title.setTextColor(Config.labelColour)
            holder.date.setTextColor(Config.labelColour)
            holder.description.setTextColor(Config.subtitleColour)

            holder.title.text = item.name
            holder.date.text = item.date
            holder.description.text = item.location
        }

        holder.action.text = action

        // Only position 0 gets top padding equal to context.toolbarHeight(). Every other position
        // resets it to 0, because a recycled first row can come back at another position.
        view.setPadding(0, if (position == 0) context.toolbarHeight() else 0, 0, 0)

        return view

    }

    private fun prepareForAnimation(view: View) {
        view.alpha = 0F
        view.translationY = 300F
    }

    /**
     * Rows start transparent and 300 px lower, then fade and slide into place. The raw duration is
     * 300 ms per position, with position 0 treated as 1: position 0 gives 300 and position 3 gives
     * 900, each passed through anim.
     */
    fun animateView(view: View, position: Int) {
        prepareForAnimation(view)
        view.animate().alpha(1F).translationY(0F).setDuration(anim((if (position == 0) 1 else position) * 300L)).start()
    }

    /**
     * The views of one item_list row.
     */
    class ViewHolder(view: View) {
        val title: TextView = view.findViewById(R.id.title)
        val date: TextView = view.findViewById(R.id.date)
        val description: TextView = view.findViewById(R.id.description)
        val action: TextView = view.findViewById(R.id.action)
    }
}
