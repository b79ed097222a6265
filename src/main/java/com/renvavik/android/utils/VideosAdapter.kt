/*
 * Binds MediaObject rows into reusable list item views, each showing a shaded card for locked paid
 * content, a number or circle label, a type icon and a download, delete or progress control. The
 * full list lives in realItems and the shown list in items. filterItems rebuilds items from
 * realItems, while setValues swaps in a new shown list. Each bound row stores its root view in
 * Me.viewMap under the item's filename, and download state is read from assetFileManager. Taps on
 * the download control go through downloadItemIfNeeded, which either prompts for a subscription,
 * cancels, confirms a delete or starts a download.
 */
package com.renvavik.android.utils

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView

import com.renvavik.android.R
import com.renvavik.android.activities.MainActivity
import com.renvavik.android.activities.VideoActivity
import com.renvavik.android.fragments.ConfirmDeleteDialog
import com.renvavik.android.models.MediaObject

class VideosAdapter(val context: Context, var realItems: ArrayList<MediaObject>, var background: Int, val assetFileManager: AssetFileManager) : BaseAdapter() {

    /**
     * Starts as a copy of realItems, so clearing it in filterItems leaves realItems intact. After
     * setValues it is the caller's list, and a later filterItems clears and refills that list.
     */
    var items = ArrayList<MediaObject>(realItems)
    val inflater: LayoutInflater

    init {
        this.inflater = LayoutInflater.from(context)

    }

    /**
     * An out-of-range position gives null, and getView then returns the row without binding it.
     */
    override fun getItem(position: Int): MediaObject? {
        return if (position in 0 until items.size) {
            items[position]
        } else {
            null
        }
    }

    /**
     * The id is just the position, so ids shift whenever filtering changes the shown list.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return items.size
    }

    fun setValues(items: ArrayList<MediaObject>) {
        this.items = items;
        notifyDataSetChanged()
    }


    /**
     * Scans realItems in order and keeps only matches, so a query that matches nothing leaves an
     * empty list.
     */
    fun filterItems(filterString: String) {
        items.clear()

        for (mediaObject in realItems) {
            // Check if this word matches the query entered
            if (mediaObject.matchQuery(filterString)) {
                items.add(mediaObject)
            }
        }

        // notify the adapter that the value is changed
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        // Grab the current view
        val view: View

        // Find the ViewHolder
        val holder: ViewHolder

        // A new row is inflated once and its holder stored in the tag. A recycled row reuses that
        // tag, which relies on every convertView having been built by this branch.
        if (convertView == null) {

            // If this view isn't already built, inflate the layout into
            // the ListView spot
            view = inflater.inflate(R.layout.item_video, parent, false)

            holder = ViewHolder(view)
            view.tag = holder
        } else {
            // Otherwise, the view has already been built, so just grab that view
            // and re-use it
            view = convertView
            holder = convertView.tag as ViewHolder
        }

        val item = getItem(position)

        if (item != null) {


            // A card is grey only when the item is paid and no subscription is active, and white
            // otherwise.
            if (item.isPaidItemOrSection() && !BillingHelper.isSubscriptionEnabled()) {
                holder.backgroundView.setCardBackgroundColor(Color.parseColor("#AAAAAA"))
            } else {
                holder.backgroundView.setCardBackgroundColor(Color.parseColor("#FFFFFF"))
            }



            // With no circle label, the third row shows "3".
            if (item.getFormattedCircle().isEmpty()) {
                holder.count.text = (position + 1).toString()
            } else {
                holder.count.text = item.getFormattedCircle()
            }

            holder.name.text = item.title

            holder.time.text = item.length

            holder.subtitle.text = item.subtitle

            // The time text is filled in but always hidden.
            holder.time.visibility = View.GONE

            holder.count.setBackgroundColor(background)

            holder.image2.setImageResource(item.mediaTypeIcon) // set new icon

            holder.button.setOnClickListener {

                // The click runs item.performClick 300 ms later on this thread's looper, using the
                // item and holder captured at this bind.
                Handler().postDelayed({
                    item.performClick(context, holder.root, parent)
                }, 300)
            }

            // setDownloadIcon resets a recycled row's icon before the delete icon is applied for
            // files that exist.
            val fileExists = MediaObject.isFileExist(context, item)
            setDownloadIcon(item, holder)
            holder.downloadImage.alpha = 1f

            //Todo Если элемент только для скачивания и хранения, то сделать неактивной кнопку проигрывания
            if (item.isDownloadable) {
                holder.downloadImage.visibility = View.VISIBLE
                holder.downloading.visibility = View.VISIBLE
            } else {
                holder.downloadImage.visibility = View.GONE
                holder.downloading.visibility = View.GONE
            }

            if (fileExists) {
                holder.downloadImage.setImageResource(R.drawable.delete)
                holder.downloading.alpha = 0f
            }

            // This overrides the alphas set above. For example, an existing file that is not
            // downloading shows the delete icon at full alpha and hides the progress bar.
            if (assetFileManager.isDownloading(item.filename())) {
                holder.downloading.alpha = 1f
                holder.downloadImage.alpha = 0f
            } else {
                holder.downloading.alpha = 0f
                holder.downloadImage.alpha = 1f
            }

            val filename = item.filename()
            // Both branches store the same entry, so the map always points the filename at the
            // most recently bound row.
            if (Me.viewMap.containsKey(filename)) {
                Me.viewMap.put(filename, holder.root)
            } else
                Me.viewMap.put(item.filename(), holder.root)

            // Hard-cached items hide both controls, and a recycled row's download listener is dropped.
            if (item.isHardCached(context)) {
                holder.downloading.alpha = 0f
                holder.downloadImage.alpha = 0f
                holder.downloadImage.setOnClickListener(null)
            } else {
                // A fresh listener is set on each bind, so it acts on the row's current item and
                // holder.
                holder.downloadImage.setOnClickListener {
                    downloadItemIfNeeded(item, holder)
                }
            }

        }

        // Return the completed view to render on screen
        return view
    }

    private fun setDownloadIcon(item: MediaObject, holder: ViewHolder) {
        if (item.isDownloadOnlyVideo) {
            holder.downloadImage.setImageResource(R.drawable.ic_cloud)
        } else holder.downloadImage.setImageResource(R.drawable.download)
    }

    /**
     * The checks run in order: subscription gate, then cancel an active download, then confirm a
     * delete, then start a download. The gate here reads Prefs, whereas getView's shading reads
     * BillingHelper.
     */
    private fun downloadItemIfNeeded(item: MediaObject, holder: ViewHolder) {
        if (item.isPaidItemOrSection() && !Prefs(App.applicationContext()).isSubscribed()) {
            (context as MainActivity).showSubscriptionFragment()
        } else  if (assetFileManager.isDownloading(item.filename())) {
            assetFileManager.downloading.remove(item.filename())
            Me.cancelDownload(context, item.filename())
            Toast.makeText(context, context.getString(R.string.download_canceled), Toast.LENGTH_SHORT).show()
            // Restores the idle icon and alphas at once, without waiting for the list to rebind.
            setDownloadIcon(item, holder)
            holder.downloadImage.alpha = 1f
            holder.downloading.alpha = 0f
        } else if (MediaObject.isFileExist(context, item)) {
            // The dialog is given the download icon and image1 views so it can update this row.
            val deleteConfirmDialog = ConfirmDeleteDialog(item.title, MediaObject.getFile(context, item), holder.downloadImage, holder.image1, item.isDownloadOnlyVideo)
            deleteConfirmDialog.show((context as MainActivity).fragmentManager, "ConfirmDeleteDialog")
        } else {
            // Records the latest request. The callback plays the file only if this item is still
            // the latest, VideoActivity is not active and openFile returned false. For example, if
            // A is tapped and then B, A's finish does not play A.
            MediaObject.downloadOnlyVideoToPlay = item
            item.downloadAndPlayLocal(context, item, assetFileManager) { success, _ ->
                if (success && !MediaObject.openFile(context, item)) {
                    if (MediaObject.downloadOnlyVideoToPlay == item && !VideoActivity.isActive) {
                        item.playLocalVideo(context)
                    }
                }
            }
            // Spins a further 360° from the current rotation while fading the icon out and the
            // progress bar in. A later getView resets the alphas but not the rotation.
            val rotation = holder.downloadImage.rotation
            holder.downloadImage
                    .animate()
                    .rotation(rotation + 360)
                    .alpha(0f)
                    .setDuration(anim(iconAnimationDuration))
                    .start()
            holder.downloading.animate().alpha(1f).setDuration(anim(iconAnimationDuration)).start()
        }
    }

    /**
     * Looks up each child view once per inflated row. A missing id or a different widget type
     * makes the casts throw.
     */
    class ViewHolder(view: View) {
        val root: View
        val name: TextView
        val subtitle: TextView
        val count: TextView
        val time: TextView
        val image1: ImageView
        val image2: ImageView
        val button: Button
        val downloadImage: ImageView
        val downloading: ProgressBar
        val backgroundView: CardView

        init {
            this.root = view
            this.name = view.findViewById(R.id.name) as TextView
            this.subtitle = view.findViewById(R.id.subtitle) as TextView
            this.count = view.findViewById(R.id.count) as TextView
            this.time = view.findViewById(R.id.time) as TextView
            this.image1 = view.findViewById(R.id.image1) as ImageView
            this.image2 = view.findViewById(R.id.image2) as ImageView
            this.button = view.findViewById(R.id.button) as Button
            this.downloadImage = view.findViewById(R.id.download) as ImageView
            this.downloading = view.findViewById(R.id.progressBar) as ProgressBar
            this.backgroundView = view.findViewById(R.id.background_view) as CardView
        }
    }

}
