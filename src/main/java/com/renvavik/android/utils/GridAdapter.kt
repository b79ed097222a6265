/*
 * Fills a grid of Section cells, each item_grid view at least a third of the screen tall and
 * styled from Config. A private hide flag decides, each time a view is bound, whether the cell
 * slides up out of sight or returns to its place. hideItems sets the flag and forces a rebind,
 * then clears it after 500 ms or at once. showItems clears it and rebinds. Screen height is read
 * through MainActivity, so the context must be one.
 */
package com.renvavik.android.utils

import android.content.Context
import android.graphics.Color
import android.graphics.Point
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.renvavik.android.R
import com.renvavik.android.activities.MainActivity
import com.renvavik.android.models.Section

class GridAdapter(val context: Context, var items: ArrayList<Section> = arrayListOf<Section>()) : BaseAdapter() {
    val inflater: LayoutInflater = LayoutInflater.from(context)
    private var hide = false

    /**
     * Any Context other than a MainActivity fails this cast with a ClassCastException.
     */
    private fun screenHeight(): Int {
        val mainActivity = context as MainActivity

        val display = mainActivity.windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)

        return size.y
    }

    fun updateItems(items: ArrayList<Section>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun getItem(position: Int) = items[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getCount(): Int {
        return items.count()
    }

    /**
     * getView calls this for every cell bound while hide is false, so recycled cells that were
     * slid away come back.
     */
    fun show(view: View?, duration: Long) {
        view?.animate()
            ?.translationY(0f)
            ?.setDuration(anim(duration))
            ?.start()
    }

    private fun hide(view: View?, duration: Long) {
        view?.animate()
            ?.translationY(-2000f)
            ?.setDuration(anim(duration))
            ?.start()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder: GridViewHolder

        val returnedView = if (convertView == null) {
            val inflatedView = inflater.inflate(R.layout.item_grid, parent, false)
            holder = GridViewHolder(inflatedView)
            inflatedView.tag = holder

            inflatedView
        } else {
            holder = convertView.tag as GridViewHolder

            convertView
        }

        val item = getItem(position)
        holder.getImage().setImageResource(item.getImage())
        holder.getName().text = item.name

        holder.getName().textAlignment = Config.homeGridTextAlignment

        if (Config.shouldColourFrontCells) {
            holder.getNameContainer().setBackgroundColor(item.getColor())
        }

        //set a background image for the button text
        Config.bottomCellBackground?.let { bottomCellBackgroundImage ->
            holder.getTextBackgroundImage().setImageDrawable(bottomCellBackgroundImage)
            // A background image takes over from any colour set above, so the container is made
            // transparent for the image to show.
            holder.getNameContainer().setBackgroundColor(Color.TRANSPARENT)
        }

        // Example: a 1920-pixel-tall screen gives each cell a minimum height of 640.
        returnedView.minimumHeight = (screenHeight() / 3.0).toInt()

        if (hide) {
            hide(returnedView, item.getDuration(true))
        } else {
            show(returnedView, 0)
        }

        return returnedView
    }

    fun hideItems(withAnimation: Boolean = true) {
        hide = true
        notifyDataSetChanged()

        if (withAnimation) {
            // The flag stays set for 500 ms so that cells bound in that window slide away; binds
            // after it show cells again.
            Handler().postDelayed({
                hide = false
            }, 500)
        } else {
            hide = false
        }
    }

    fun showItems() {
        hide = false
        notifyDataSetChanged()
    }


}

/**
 * The views of one item_grid cell: the section image, its name and the name's background.
 */
class GridViewHolder(view: View) {
    private val image: ImageView = view.findViewById(R.id.image)
    private val name: TextView = view.findViewById(R.id.name)
    private val nameContainer: View = view.findViewById(R.id.nameContainer)
    private val textBackgroundImage: ImageView = view.findViewById(R.id.textBackgroundImage)

    fun getImage() = image

    fun getName() = name

    fun getNameContainer() = nameContainer

    fun getTextBackgroundImage() = textBackgroundImage
}
