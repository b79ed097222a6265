/*
 * Shows recorded timer points in a RecyclerView and lets the list be narrowed to one title and
 * then restored. addPoint appends each point to pointsList, which is what is displayed, and to
 * actualItems, which keeps every point until clear. filter toggles between removing rows whose
 * title differs and putting missing points back from actualItems in index order. Each change sends
 * a matching notify call. Row touch-down and click events are passed to callbacks set by the
 * owner.
 */
package com.renvavik.android.timer

import android.graphics.Color
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renvavik.android.R

class PointsAdapter: RecyclerView.Adapter<PointsAdapter.PointViewHolder>() {
    /**
     * Both callbacks receive the row's root view; while null, events are ignored.
     */
    var onClick: ((View) -> Unit)? = null
    var onTouchDown: ((View) -> Unit)? = null
    /**
     * Rows currently displayed; getItemCount and onBindViewHolder read only this list.
     */
    var pointsList = arrayListOf<Point>()
    var filteredItems = arrayListOf<Point>()
    /**
     * Every added point in order; addPoint derives the next index and lap from its last entry.
     */
    var actualItems = arrayListOf<Point>()
    /**
     * Decides which branch the next filter call takes.
     */
    var isFiltered = false
    
    fun clear() {
        pointsList = arrayListOf<Point>()
        actualItems= arrayListOf<Point>()
        filteredItems = arrayListOf<Point>()
        isFiltered=false
        // A full refresh is needed because every row disappears at once.
        notifyDataSetChanged()
    }

    /**
     * When already filtered, the input is ignored and all hidden points return.
     */
    fun filter(input: String) {
        if(isFiltered) {
            isFiltered =false
            for (item in actualItems){
                if(!pointsList.contains(item)){
                    // Keeps rows sorted by index: shown [2,5] and hidden 1 and 3 give 1 at the
                    // front, then 3 before 5 at position 2.
                    if(pointsList.isEmpty() || item.index < pointsList[0].index){
                        pointsList.add(0,item)
                        notifyItemInserted(0)
                    }else if(item.index>pointsList[pointsList.size-1].index){
                        pointsList.add(item)
                        notifyItemInserted(pointsList.size-1)
                    }else {
                        var pos = 0
                        for(point in pointsList){
                            if(point.index>item.index){
                                pointsList.add(pos,item)
                                notifyItemInserted(pos)
                                break
                            }
                            pos++
                        }
                    }
                }
            }
        }else{
            isFiltered =true
            var iter = pointsList.iterator()
            while (iter.hasNext()){
                var point = iter.next()
                // The position is taken before removal, so it matches the row's place at the
                // moment it leaves.
                var index = pointsList.indexOf(point)
                // Only an exact, case-sensitive title match stays.
                if(point.title!=input){
                    iter.remove()
                    notifyItemRemoved(index)
                }
            }
        }
    }

    /**
     * Index and lapTime come from the last point added, shown or filtered out; the first point
     * starts at index 1 with lapTime equal to timerMillis.
     */
    fun addPoint(pointTitle: String, timerMillis: Int, isEnabled: Boolean) {
        val point = Point(
            index = when (actualItems.size) {
                0 -> 1
                else -> actualItems[actualItems.size - 1].index + 1
            },
            title = if (pointTitle.isEmpty()) "?" else pointTitle,
            lapTime = when (actualItems.size) {
                0 -> timerMillis
                else -> timerMillis - actualItems[actualItems.size - 1].elapsedTime
            },
            elapsedTime = timerMillis,
            isEnabled = isEnabled
        )
        // Added to pointsList even while filtered, whatever its title.
        pointsList.add(point)
        actualItems.add(point)

        notifyItemInserted(pointsList.size - 1)
    }

    inner class PointViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Views are looked up once per holder and reused on each bind.
         */
        var index: TextView = view.findViewById(R.id.index)
        var title: TextView = view.findViewById(R.id.title)
        var lap: TextView = view.findViewById(R.id.lap)
        var elapse: TextView = view.findViewById(R.id.elapse)
        var rootView: View = view.findViewById(R.id.root_view)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PointViewHolder {
        val view = LayoutInflater
            .from(parent.context)
            .inflate(R.layout.item_timer_point, parent, false)

        val holder = PointViewHolder(view)

        view.setOnTouchListener { view, event ->
            if (event.action == MotionEvent.ACTION_DOWN)
                onTouchDown?.invoke(view)
            // Returning false lets the event continue, so the click listener still fires.
            false
        }

        view.setOnClickListener {
            onClick?.invoke(it)
        }

        return holder
    }

    override fun getItemCount(): Int {
        return pointsList.size
    }

    override fun onBindViewHolder(holder: PointViewHolder, position: Int) {
        val point = pointsList[position]

        holder.index.text = point.index.toString()
        holder.title.text = point.title

        holder.lap.text = TimerUtils.formatMillis(point.lapTime)
        holder.elapse.text = TimerUtils.formatMillis(point.elapsedTime)

        // Enabled points get a white background; disabled ones get grey.
        if (point.isEnabled)
            holder.rootView.setBackgroundColor(
                Color.parseColor("#ffffff")
            )
        else
            holder.rootView.setBackgroundColor(
                Color.parseColor("#AAAAAA")
            )
    }
}
