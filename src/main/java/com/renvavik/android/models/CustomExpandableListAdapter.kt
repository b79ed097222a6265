/*
 * Turns a list of Category groups, each holding the media items from videosList(), into an
 * expandable list. Group rows show a coloured button, and child rows show a media card with a
 * title, a badge, a type icon and a download or delete control. Both row kinds reuse recycled
 * views through holder objects kept in the view tag. Both take their colour from colorFrom, so a
 * group and its children share one palette entry. Child rows read download state from
 * MainActivity's assetFileManager and the file system on every bind, while an entry animation
 * plays for at most one group at a time.
 */
package com.renvavik.android.models

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView

import com.renvavik.android.R
import com.renvavik.android.activities.MainActivity
import com.renvavik.android.activities.VideoActivity
import com.renvavik.android.activities.log
import com.renvavik.android.fragments.ConfirmDeleteDialog
import com.renvavik.android.utils.App
import com.renvavik.android.utils.Config
import com.renvavik.android.utils.Me
import com.renvavik.android.utils.Prefs
import com.renvavik.android.utils.anim
import com.renvavik.android.utils.iconAnimationDuration

class CustomExpandableListAdapter(val context: Context,
                                  val dataList: ArrayList<Category>) : BaseExpandableListAdapter() {
    /**
     * Invoked by a group button's click with the group position taken from the button tag, always
     * passing true; while null, group taps do nothing.
     */
    var onGroupClicked: ((Int, Boolean) -> Unit)? = null
    /**
     * Index of the group whose children play the entry animation as they bind; -1 means no group,
     * and getChildView sets it back to -1 once enough children have animated.
     */
    var animationForGroup = -1
    /**
     * Children at this index or beyond never animate, and reaching this many flagged children ends
     * the group's animation.
     */
    var maxAnimatedItems = 10
    var initialItems = arrayListOf<Category>()

    /**
     * dataList is the same list object the caller passed in, so clearing it changes the caller's
     * list too; if items is that very list, clear empties it before addAll and the adapter ends up
     * empty.
     */
    fun setItems(items: ArrayList<Category>) {
        dataList.clear()
        dataList.addAll(items)
        notifyDataSetChanged()
    }

    /**
     * Same body as setItems: the filtered list replaces the contents wholesale rather than
     * narrowing them.
     */
    fun filterItems(filterItems: ArrayList<Category>) {
        dataList.clear()
        dataList.addAll(filterItems)
        notifyDataSetChanged()
    }

    override fun getChild(listPosition: Int, expandedListPosition: Int): MediaObject {
        val videos = dataList[listPosition].videosList()
        return videos[expandedListPosition]
    }

    /**
     * Ids are only the position within the group, so children of different groups share ids;
     * hasStableIds returns false, so the list does not treat them as unique.
     */
    override fun getChildId(listPosition: Int, expandedListPosition: Int): Long {
        return expandedListPosition.toLong()
    }

    /**
     * Clears every item's animated flag so children can animate again, but leaves
     * animationForGroup as it is.
     */
    fun resetVideosAnimations() {
        dataList.forEach {
            it.videosList().forEach {
                it.animated = false
            }
        }
    }

    override fun getChildView(listPosition: Int, expandedListPosition: Int,
                              isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {
        val child = getChild(listPosition, expandedListPosition)
        val holder: ChildViewHolder
        val view: View
        // A recycled row keeps its ChildViewHolder in the tag, so views are looked up only once
        // per inflated row.
        if (convertView == null) {
            val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = layoutInflater.inflate(R.layout.item_video1, null)
            holder = ChildViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as ChildViewHolder
        }
        // The listener is replaced on every bind so it captures this child and not the one the
        // recycled row first showed; the click runs performClick 300 ms later on the current
        // thread's Looper.
        holder.button.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Handler().postDelayed({ child.performClick(context, view, parent) }, 300)
            }
        })
        view.setBackgroundResource(android.R.color.transparent)
        val color = colorFrom(listPosition)
        // Paid items are greyed out while there is no subscription; all other rows get a white
        // card.
        if (!Prefs(App.applicationContext()).isSubscribed() && child.isPaidItemOrSection())
            holder.cardView.setBackgroundColor(Color.parseColor("#AAAAAA"))
        else
            holder.cardView.findViewById<CardView>(R.id.background_view)
                    .setBackgroundColor(Color.parseColor("#FFFFFF"))
        holder.name.text = child.title
        holder.name.isSelected = true
        holder.subtitle.text = child.subtitle
        // Without a formatted circle the badge shows the 1-based group number, so group position 2
        // shows "3".
        if (child.getFormattedCircle().isEmpty())
            holder.count.text = (listPosition + 1).toString()
        else
            holder.count.text = child.getFormattedCircle()
        holder.count.setBackgroundColor(color)
        holder.time.text = child.length
        holder.time.visibility = View.GONE
        holder.image2.setImageResource(child.mediaTypeIcon)
        val fileExists = MediaObject.isFileExist(context, child)
        // Requires the context to be MainActivity, otherwise the cast throws; a missing
        // assetFileManager counts as not downloading.
        val isDownloading = (context as MainActivity).assetFileManager?.isDownloading(child.filename()) ?: false

        if (child.isDownloadOnlyVideo)
            holder.downloadImage.setImageResource(R.drawable.ic_cloud)
        else
            holder.downloadImage.setImageResource(R.drawable.download)
        // Visibility and alpha are set separately: rows that cannot be downloaded stay GONE
        // whatever alpha the file state below gives them.
        if (child.isDownloadable) {
            holder.downloadImage.visibility = View.VISIBLE
            holder.downloading.visibility = View.VISIBLE
        } else {
            holder.downloadImage.visibility = View.GONE
            holder.downloading.visibility = View.GONE
        }
        // Exactly one of icon and progress bar shows: delete icon when the file exists, progress
        // bar while downloading, otherwise the download icon.
        if (fileExists) {
            holder.downloadImage.setImageResource(R.drawable.delete)
            holder.downloadImage.alpha = 1.0f
            holder.downloading.alpha = 0.0f
        } else {
            if (isDownloading) {
                holder.downloading.alpha = 1.0f
                holder.downloadImage.alpha = 0.0f
            } else {
                holder.downloading.alpha = 0.0f
                holder.downloadImage.alpha = 1.0f
            }
        }
        // Hard-cached items hide both the icon and the progress bar, and a recycled row's download
        // listener is dropped.
        if (child.isHardCached(context)) {
            holder.downloading.alpha = 0.0f
            holder.downloadImage.alpha = 0.0f
            holder.downloadImage.setOnClickListener(null)
        } else
            holder.downloadImage.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Taps are ignored unless the context is MainActivity and the item is free or
                    // the user is subscribed.
                    if (context is MainActivity && (!child.isPaidItemOrSection() || Prefs(App.applicationContext()).isSubscribed())) {
                        val assetFileManager = context.assetFileManager ?: return
                        val isDownloading = assetFileManager.isDownloading(child.filename())
                        // One tap has three outcomes chosen by the live state: cancel a running
                        // download, confirm deleting a stored file, or start a download.
                        if (isDownloading) {
                            // The idle icon is restored at once, without waiting for the next
                            // bind.
                            assetFileManager.downloading?.remove(child.filename())
                            Me.cancelDownload(context, child.filename())
                            Toast.makeText(context, context.getString(R.string.download_canceled), Toast.LENGTH_SHORT).show()
                            if (child.isDownloadOnlyVideo)
                                holder.downloadImage.setImageResource(R.drawable.ic_cloud)
                            else
                                holder.downloadImage.setImageResource(R.drawable.download)
                            holder.downloadImage.alpha = 1.0f
                            holder.downloading.alpha = 0.0f
                        } else {
                            if (MediaObject.isFileExist(context, child)) {
                                // The dialog receives the row's download icon and image1 so it can
                                // update them itself.
                                val deleteDialog = ConfirmDeleteDialog(child.title, MediaObject.getFile(context, child),
                                        holder.downloadImage, holder.image1, child.isDownloadOnlyVideo)
                                deleteDialog.show(context.fragmentManager, "ConfirmDeleteDialog")
                            } else {
                                log("download queued: ${child.filename()}")
                                if (child.isDownloadOnlyVideo)
                                    // Recorded so the completion callback plays only the most
                                    // recently requested download-only item.
                                    MediaObject.downloadOnlyVideoToPlay = child
                                // The callback acts once per finished file by clearing
                                // Me.lastDownloadedFilename; it plays locally only when openFile
                                // fails, the item is still the recorded one and VideoActivity is
                                // not showing.
                                child.downloadAndPlayLocal(context, child, assetFileManager) { result, filename ->
                                    if (Me.lastDownloadedFilename != null && Me.lastDownloadedFilename == filename) {
                                        Me.lastDownloadedFilename = null
                                        if (!MediaObject.openFile(context, child) && MediaObject.downloadOnlyVideoToPlay == child && !VideoActivity.isActive)
                                            child.playLocalVideo(context)
                                    }
                                }
                                // The rotation target adds 360 to the current angle, so repeated
                                // taps keep spinning instead of snapping back.
                                holder.downloadImage.animate().rotation(holder.downloadImage.rotation + 360f)
                                        .alpha(0f).setDuration(iconAnimationDuration.anim()).start()
                                holder.downloading.animate().alpha(1f).setDuration(iconAnimationDuration.anim()).start()
                            }
                        }
                    }
                }
            })
        // Records this row as the latest view for the filename, replacing any earlier row.
        val filename = child.filename()
        if (Me.viewMap.containsKey(filename))
            Me.viewMap.put(filename, view)
        else
            Me.viewMap.put(filename, view)
        val videos = getGroup(listPosition).videosList()
        // Example with maxAnimatedItems 10: in a 4-item group the fourth bind brings the count to
        // 4, equal to the size, so the flags reset and the group stops animating; in a 25-item
        // group this happens when the tenth item is flagged.
        if (animationForGroup == listPosition && !child.animated && videos.indexOf(child) < maxAnimatedItems) {
            child.animated = true
            var animatedCount = 0
            videos.forEach {
                if (it.animated)
                    animatedCount++
            }
            if (animatedCount >= maxAnimatedItems || animatedCount == videos.size) {
                videos.forEach {
                    it.animated = false
                }
                animationForGroup = -1
            }
            // The row starts faded, tilted and shifted right, then eases back; the start delay is
            // 50 ms per index, so index 3 waits 150 ms.
            view.alpha = 0.0f
            view.rotation = -50f
            view.translationX = 500f
            view.animate().alpha(1f).rotation(0f).translationX(0f).setDuration(200L.anim())
                    .setStartDelay(50 * expandedListPosition.toLong()).start()
        }
        return view
    }

    override fun getChildrenCount(listPosition: Int): Int {
        return dataList[listPosition].videosList().size
    }

    override fun getGroup(listPosition: Int): Category {
        return dataList.get(listPosition)
    }

    override fun getGroupCount(): Int {
        return dataList.size
    }

    /**
     * Wraps around the palette, so with 5 colours group 7 uses colour 2; an empty palette would
     * throw ArithmeticException.
     */
    private fun colorFrom(position: Int): Int {
        return Config.tableColours[position % Config.tableColours.size]
    }

    override fun getGroupView(listPosition: Int, isExpanded: Boolean,
                              convertView: View?, parent: ViewGroup): View {
        val group = getGroup(listPosition)
        var view = convertView
        val holder: GroupViewHolder
        if (convertView == null) {
            val inflater = LayoutInflater.from(context)
            view = inflater.inflate(R.layout.item_category, parent, false)
            holder = GroupViewHolder(view)
            // The listener is attached only when the row is inflated, but it reads the position
            // from the button tag, which is refreshed on every bind, so a recycled row reports its
            // current group.
            holder.button.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    onGroupClicked?.invoke(v!!.tag as Int, true)
                }
            })
            view.tag = holder
        } else {
            holder = convertView.tag as GroupViewHolder
        }
        holder.button.tag = listPosition
        val color = colorFrom(listPosition)
        holder.bg.setBackgroundColor(color)
        holder.button.text = group.name
        // view is non-null here, because it is either the recycled view or the one just inflated.
        return view!!
    }

    override fun getGroupId(listPosition: Int): Long {
        return listPosition.toLong()
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    /**
     * Every child row can be selected.
     */
    override fun isChildSelectable(listPosition: Int, expandedListPosition: Int): Boolean {
        return true
    }

    /**
     * Holds the group row's button and the background view that receives the group colour.
     */
    inner class GroupViewHolder(view: View) {
        var button: Button = view.findViewById(R.id.name)
        var bg: View = view.findViewById(R.id.buttonBg)
    }

    /**
     * Caches the child row's subviews; the else branch at bind looks up background_view again
     * inside cardView for the white background.
     */
    inner class ChildViewHolder(view: View) {
        var cardView: CardView = view.findViewById(R.id.background_view)
        var image1: ImageView = view.findViewById(R.id.image1)
        var image2: ImageView = view.findViewById(R.id.image2)

        var name: TextView = view.findViewById(R.id.name)
        var subtitle: TextView = view.findViewById(R.id.subtitle)
        var count: TextView = view.findViewById(R.id.count)
        var time: TextView = view.findViewById(R.id.time)
        var downloadImage: ImageView = view.findViewById(R.id.download)
        var downloading: ProgressBar = view.findViewById(R.id.progressBar)
        var button: Button = view.findViewById(R.id.button)
    }

}
