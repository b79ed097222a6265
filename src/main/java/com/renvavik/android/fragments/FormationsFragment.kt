/*
 * A view that shows a grid of formations passed in through an Intent extra, one numbered line per
 * row with up to five cells each, inside a zoomable layout. The host activity from main() supplies
 * the display width, the top offset and the context for the PDF generator, whose share button
 * turns the same rows into a PDF. Building happens once in init, guarded by the initialized flag.
 */
package com.renvavik.android.fragments

import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.otaliastudios.zoom.ZoomLayout
import com.renvavik.android.R
import com.renvavik.android.models.Formation
import com.renvavik.android.utils.PdfFileGenerator
import com.renvavik.android.utils.Prefs
import com.squareup.picasso.Picasso

class FormationsFragment: AppFragment {
    constructor(context: Context) :super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    /**
     * init reads intent, which is lateinit, so only a view built through this constructor has what
     * init needs.
     */
    constructor(context: Context, intent: Intent) : super(context){
        this.intent = intent
    }


    lateinit var intent: Intent

    lateinit var container: LinearLayout
    lateinit var btnShare: ImageButton

    override fun init() {
        if(initialized) return
        initialized = true

        inflate(context, R.layout.activity_formations, this)

        // A missing extra, or one that is not a list, gives an empty list, so no lines are drawn.
        val extra = this.intent.extras?.get("extra") as? ArrayList<ArrayList<Formation?>> ?: arrayListOf()


        btnShare = this.findViewById(R.id.btn_share)

        // The generator is bound to the activity here, before any tap, so the share click only has
        // to build the PDF from the same rows.
        PdfFileGenerator.instance.create(main()!!)
        btnShare.setOnClickListener {

            PdfFileGenerator.instance.generatePdf(extra)

        }

        container = this.findViewById(R.id.container)
        // The width is set to the screen width in pixels, so each line fills the display before
        // any zoom.
        container.layoutParams.width = this.main()!!.windowManager.defaultDisplay.run {
            val point = Point()
            this.getSize(point)
            point.x
        }


        // On API 23 and lower the container is pushed down by topPx; the cast expects the
        // container's layout params to be FrameLayout ones.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M){
            container.layoutParams.run {
                this as FrameLayout.LayoutParams
                topMargin = main()!!.topPx
            }
        }

        // Lines are numbered from one: the row at index 2 shows "3".
        extra.forEachIndexed { index, row ->
            LayoutInflater.from(main()!!).inflate(R.layout.item_formations_line, null).run {

                findViewById<View>(R.id.number_text).let {
                    it as TextView
                    it.text = (index + 1).toString()
                }
                row.forEachIndexed { childIndex, formation ->

                    val child = when(childIndex){
                        0-> findViewById<FormationView>(R.id.formation1)
                        1-> findViewById<FormationView>(R.id.formation2)
                        2-> findViewById<FormationView>(R.id.formation3)
                        3-> findViewById<FormationView>(R.id.formation4)
                        4-> findViewById<FormationView>(R.id.formation5)
                        else->null
                    }

                    child?.let {
                        // A null entry sets its slot to GONE, so it takes no space, while the
                        // other slots keep their places.
                        if(formation != null){
                            child.findViewById<View>(R.id.header_text).let {
                                it as TextView
                                it.text = formation.value
                            }

                            child.findViewById<View>(R.id.name_text).let {
                                it as TextView
                                it.text = Formation.getEnumName(formation)
                            }

                            child.findViewById<ImageView>(R.id.img).let {
                                // The image is read from the app assets under the formation's
                                // value; a width of 0 with a height of 500 makes Picasso scale to
                                // 500 px high and keep the aspect ratio.
                                Picasso.get()
                                    .load("file:///android_asset/FormationPngs/${formation.value}.webp")
                                    .resize(0, 500)
                                    .into(it)
                            }


                            child.visibility = View.VISIBLE

                        }else child.visibility = View.GONE
                    }
                }

                container.addView(this)
            }
        }

        val zoomLt = this.findViewById<ZoomLayout>(R.id.zoom_lt)

        // Posting defers the move until the layout has been measured, so the zoom level of 1 at
        // the origin applies to the laid-out content.
        zoomLt.post(object: Runnable {
            override fun run() {
                zoomLt.moveTo(1f, 0f, 0f, false)
            }
        })
        Prefs.setViewDiagramButtonPressed(false)


    }

}
