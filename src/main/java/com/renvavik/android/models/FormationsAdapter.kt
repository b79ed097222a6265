/*
 * Binds rows of nullable formations into RecyclerView rows inflated from item_formations_line.
 * Each row shows its 1-based position and fills up to five FormationView slots with a header, a
 * name and an asset image loaded by Picasso, while null entries hide their slot. setItems and
 * clear change the data, and each one triggers a full rebind.
 */
package com.renvavik.android.models

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.renvavik.android.R
import com.renvavik.android.fragments.FormationView
import com.squareup.picasso.Picasso

class FormationsAdapter(var activity: Activity) :
        RecyclerView.Adapter<FormationsAdapter.FormationViewHolder>() {

    /**
     * The outer index is the row position, and each inner index picks one of the five slots.
     */
    private var jumpsList: ArrayList<ArrayList<Formation?>> = ArrayList<ArrayList<Formation?>>()

    /**
     * Keeps the caller's list object rather than a copy, so a later clear empties that same list.
     */
    fun setItems(value: ArrayList<ArrayList<Formation?>>) {
        jumpsList = value
        notifyDataSetChanged()
    }

    fun clear() {
        jumpsList.clear()
        notifyDataSetChanged()
    }

    /**
     * Looks up the views once per holder so binding does not search the layout again, and any id
     * missing from the layout leaves its field null.
     */
    inner class FormationViewHolder(view: View): RecyclerView.ViewHolder(view) {
        var formationContainer: LinearLayout? = null
        var formation1: FormationView? = null
        var formation2: FormationView? = null
        var formation3: FormationView? = null
        var formation4: FormationView? = null
        var formation5: FormationView? = null
        var numberText: TextView? = null

        init {
            formationContainer = view.findViewById(R.id.horizontal_container)
            formation1 = view.findViewById(R.id.formation1)
            formation2 = view.findViewById(R.id.formation2)
            formation3 = view.findViewById(R.id.formation3)
            formation4 = view.findViewById(R.id.formation4)
            formation5 = view.findViewById(R.id.formation5)
            numberText = view.findViewById(R.id.number_text)
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FormationViewHolder {
        return FormationViewHolder(LayoutInflater.from(parent.context).inflate(
                R.layout.item_formations_line, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return jumpsList.size
    }

    override fun onBindViewHolder(holder: FormationViewHolder, position: Int) {
        val list = jumpsList[position]
        // Rows are numbered from 1, so position 0 shows 1, and the !! throws if the layout has no
        // number_text.
        holder.numberText!!.text = (position + 1).toString()

        list.forEachIndexed {
            i, formation ->


            val formationView = when (i) {
                0 -> holder.formation1
                1 -> holder.formation2
                2 -> holder.formation3
                3 -> holder.formation4
                4 -> holder.formation5
                else -> null
            }

            formationView?.apply {
                if (formation != null) {
                    // Bind values
                    findViewById<TextView>(R.id.header_text).text = formation.value
                    findViewById<TextView>(R.id.name_text).text = Formation.getEnumName(formation)

                    // Load drawable
                    val img = findViewById<ImageView>(R.id.img)
                    val assetName = "FormationPngs/%s.png".format(formation.value)
                    val imagePath = "file:///android_asset/$assetName"
                    // A width of 0 with a height of 500 makes Picasso scale the image to 500
                    // pixels high while keeping its aspect ratio.
                    Picasso.get().load(imagePath).resize(0, 500).into(img)
                    visibility = View.VISIBLE


                } else {
                    // GONE rather than INVISIBLE, so the row closes the gap left by an empty slot.
                    visibility = View.GONE
                }
            }
        }
    }
}
