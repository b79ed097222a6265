/*
 * Shows a list of Jump rows, five formation cells each, and edits them in place through one shared
 * EditText. A cell click records the row in currentTextViewIndex and moves that EditText over the
 * cell. afterTextChanged writes the typed text back into jumpsList and into the cell, but only
 * while needListener is on, and moveEditTextNext switches it off before it loads the cell's text.
 * Whole-list changes (blank rows, generation from a mask, shuffle) replace jumpsList and redraw
 * every row. init has to run before any editing, since it installs the watcher and the callback.
 */
package com.renvavik.android.models

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.renvavik.android.R
import com.renvavik.android.activities.MainActivity

val handler = Handler(Looper.getMainLooper())

/**
 * Rows of five formation cells (jump1..jump5). One EditText, made in code so the keyboard
 * listener sees a plain EditText, is laid over the cell being edited.
 */
class JumpsAdapter(var activity: MainActivity, var colour: Int) :
        RecyclerView.Adapter<JumpsAdapter.JumpViewHolder>() {

    // Each Jump is indexed by cell position 0 to 4, in the same order as cellIds.
    var jumpsList: ArrayList<Jump> = ArrayList()
    var tempTextView: TextView? = null
    var currentTextViewIndex = 0
    // When true, every accepted edit also calls the callback given to init.
    var needCallback = false
    private var needListener = false
    private var callback: (() -> Unit)? = null
    private var generator = Generator()
    private var lastMask: ArrayList<Jump> = ArrayList()
    // This order maps cell ids to column indices through indexOf in afterTextChanged, so jump3
    // writes index 2.
    private val cellIds = arrayOf(R.id.jump1, R.id.jump2, R.id.jump3, R.id.jump4, R.id.jump5)
    private val editText = EditText(activity)

    fun init(callback: () -> Unit) {
        this.callback = callback
        editText.gravity = Gravity.CENTER
        editText.setBackgroundColor(Color.parseColor("#FFF3C4"))
        editText.showSoftInputOnFocus = false
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                val cell = tempTextView
                if (!needListener || cell == null) return
                val text = s.toString()
                // Example: typing in jump3 of the second row sets jumpsList[1][2] to the parsed
                // formation.
                jumpsList[currentTextViewIndex][cellIds.indexOf(cell.id)] = Formation.fromString(text)
                cell.text = text
                if (needCallback) this@JumpsAdapter.callback?.invoke()
            }
        })
    }

    fun setNeedListener(value: Boolean) {
        needListener = value
    }

    fun setJumpsCount(count: Int) {
        jumpsList = ArrayList()
        for (i in 0 until count) {
            val jump = Jump()
            // Five nulls give each blank row one slot per column, so an edit can assign by index;
            // onBindViewHolder shows a null as empty text.
            for (j in 0 until 5) jump.add(null)
            jumpsList.add(jump)
        }
        notifyDataSetChanged()
    }

    /**
     * A null mask draws again from the last mask given.
     */
    fun generateByMask(mask: ArrayList<Jump>?, league: Int, styles: ArrayList<ColumnStyle>) {
        if (mask != null) lastMask = mask
        generator.init(league, styles)
        jumpsList = generator.generate(lastMask, lastMask.size)
        notifyDataSetChanged()
    }

    fun shuffle() {
        // The generator shuffles what is currently displayed, hand edits included, not only its
        // own last result.
        generator.result = jumpsList
        jumpsList = generator.shuffle()
        notifyDataSetChanged()
    }

    fun done() {
        // With tempTextView null, the watcher ignores any later text change even if needListener
        // is still on.
        editText.clearFocus()
        tempTextView = null
    }

    /**
     * Opens the cell with the given id in the given row: the editor moves over it and takes focus.
     */
    fun moveEditTextNext(row: ViewGroup, id: Int) {
        val cell = row.findViewById<TextView>(id)
        tempTextView = cell
        (editText.parent as? ViewGroup)?.removeView(editText)
        (cell.parent as ViewGroup).addView(editText, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Showing the cell's text is not an entry, so it is not taken into the row.
        needListener = false
        editText.setText(cell.text)
        editText.setSelection(editText.text.length)
        editText.visibility = View.VISIBLE
        editText.requestFocus()
        // The custom keyboard takes input, since init set showSoftInputOnFocus to false on the
        // editor.
        activity.showCustomKeyboard(editText)
    }

    inner class JumpViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var numberText: TextView = view.findViewById(R.id.number_text)
        var cells = cellIds.map { view.findViewById<TextView>(it) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): JumpViewHolder {
        val holder = JumpViewHolder(LayoutInflater.from(parent.context).inflate(
                R.layout.item_jump, parent, false))
        for (cell in holder.cells) {
            cell.setOnClickListener {
                // adapterPosition is read at click time rather than at creation, so a recycled
                // holder edits the row it currently shows.
                currentTextViewIndex = holder.adapterPosition
                moveEditTextNext(holder.itemView as ViewGroup, cell.id)
            }
        }
        return holder
    }

    override fun getItemCount(): Int {
        return jumpsList.size
    }

    override fun onBindViewHolder(holder: JumpViewHolder, position: Int) {
        holder.numberText.text = (position + 1).toString()
        holder.numberText.setBackgroundColor(colour)
        val jump = jumpsList[position]
        // Missing or null cells show as empty text, so a row shorter than five still binds.
        holder.cells.forEachIndexed { i, cell ->
            cell.text = jump.getOrNull(i)?.value ?: ""
        }
    }
}
