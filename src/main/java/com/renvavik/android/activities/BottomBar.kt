/*
 * Builds a horizontal strip of four equal-width text tabs and tracks which one is selected. Taps
 * go through selectTabAtPosition, which either reports a reselect or moves currentPosition, dims
 * the other titles, recolours the bar and reports the new tab. Listeners receive the tab's view
 * id, not its position. updateBackgroundColor only reads barColorWhenSelected, so callers set
 * those colours through getTabAtPosition and then call it themselves.
 */
package com.renvavik.android.activities

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

import com.renvavik.android.R

/**
 * The main screen's tab bar: videos, news, calendar and settings, in positions 0 to 3. The bar
 * takes the colour of the selected tab.
 */
class BottomBar(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    class Tab(context: Context) : TextView(context) {
        /**
         * Stays transparent until a caller sets it; updateBackgroundColor then paints the whole
         * bar with the selected tab's value.
         */
        var barColorWhenSelected: Int = Color.TRANSPARENT
    }

    private val tabs = ArrayList<Tab>()
    private var currentPosition = 0
    private var onTabSelectListener: ((Int) -> Unit)? = null
    private var onTabReselectListener: ((Int) -> Unit)? = null

    init {
        orientation = HORIZONTAL
        addTab(R.id.tab_videos, R.string.videos)
        addTab(R.id.tab_news, R.string.news)
        addTab(R.id.tab_calendar, R.string.calendar)
        addTab(R.id.tab_settings, R.string.settings)
        updateTabs()
    }

    private fun addTab(id: Int, title: Int) {
        // The index is taken before the tab is added, so the first tab gets 0 and each click
        // lambda keeps its own position.
        val position = tabs.size
        val tab = Tab(context)
        tab.id = id
        tab.text = context.getString(title)
        tab.gravity = Gravity.CENTER
        tab.setTextColor(Color.WHITE)
        tab.setOnClickListener { selectTabAtPosition(position) }
        tabs.add(tab)
        // Width 0 with weight 1 splits the bar evenly among the four tabs.
        addView(tab, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
    }

    fun getTabAtPosition(position: Int) = tabs[position]

    fun updateBackgroundColor() {
        setBackgroundColor(tabs[currentPosition].barColorWhenSelected)
    }

    /**
     * The listener is told the selected tab at once, which opens the first tab.
     */
    fun setOnTabSelectListener(listener: (Int) -> Unit) {
        onTabSelectListener = listener
        listener(tabs[currentPosition].id)
    }

    fun setOnTabReselectListener(listener: (Int) -> Unit) {
        onTabReselectListener = listener
    }

    fun setTabTitleTypeface(typeface: Typeface?) {
        tabs.forEach { it.typeface = typeface }
    }

    fun selectTabAtPosition(position: Int) {
        // Tapping the tab that is already selected changes nothing on screen and only fires the
        // reselect listener.
        if (position == currentPosition) {
            onTabReselectListener?.invoke(tabs[position].id)
            return
        }
        currentPosition = position
        updateTabs()
        updateBackgroundColor()
        onTabSelectListener?.invoke(tabs[position].id)
    }

    // The selected tab's title is fully opaque, the others are dimmed.
    private fun updateTabs() {
        tabs.forEachIndexed { i, tab -> tab.alpha = if (i == currentPosition) 1f else 0.6f }
    }
}
