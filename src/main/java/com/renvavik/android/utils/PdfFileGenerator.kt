/*
 * Shares a dive plan, given as a list of rows of formations, either as plain text or as a PDF,
 * chosen by the user in a dialog. The text path builds one numbered line per row and sends it
 * through a share chooser. The PDF path runs in an AsyncTask: it groups rows four to a page,
 * builds each page as an off-screen view tree, then measures, lays out and draws it onto a 595 by
 * 842 page canvas. It then writes the file under the folder given by Prefs and offers it through a
 * FileProvider URI. The shared instance needs create() before generatePdf, because every view,
 * resource and intent uses the stored activity.
 */
package com.renvavik.android.utils

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.pdf.PdfDocument
import android.os.AsyncTask
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat

import com.renvavik.android.R
import com.renvavik.android.fragments.FormationViewPdf
import com.renvavik.android.models.Formation

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class PdfFileGenerator {

    /**
     * Set only by create(); being lateinit, any use before that call throws.
     */
    lateinit var activity: Activity
    /**
     * Page size in PDF points (595 by 842, an A4 sheet); the same width also sizes each row's
     * number badge.
     */
    var pageWidth = 595
    var pageHeight = 842
    /**
     * Target height in pixels for resizeDrawable; the width follows from the source aspect ratio.
     */
    var imageScaleHeight = 200

    fun create(activity: Activity) {
        this.activity = activity
    }

    /**
     * The input must be a BitmapDrawable, or the cast throws. Integer math sets the width, so a
     * 400 by 100 bitmap becomes 200 * 400 / 100 = 800 by 200.
     */
    private fun resizeDrawable(image: Drawable?): Drawable {
        val bitmap = (image as BitmapDrawable).bitmap
        // keep the aspect ratio at the target height
        val scaledBitmap = Bitmap.createScaledBitmap(
            bitmap,
            imageScaleHeight * bitmap.width / bitmap.height,
            imageScaleHeight,
            false
        )
        return BitmapDrawable(activity.resources, scaledBitmap)
    }

    /**
     * Only shows the choice dialog; the positive button shares text, and the negative button
     * starts PDF generation with a blocking progress dialog.
     */
    fun generatePdf(formations: ArrayList<ArrayList<Formation?>>) {
        val builder = AlertDialog.Builder(activity)
        builder.apply {
            setTitle(activity.getString(R.string.share_dive_title))
            setMessage(activity.getString(R.string.share_message))
            setPositiveButton(activity.getString(R.string.btn_send_dive_text)) { dialog, id ->
                val sendIntent = Intent()
                // Each row becomes "n: value, value" with null formations skipped, so the row [A,
                // null, B] as the first row yields "1: A, B".
                var formationsString = "Dive Plan\n\n"
                var counter = 0
                for (formationArr in formations) {
                    counter++
                    formationsString += counter.toString() + ": "
                    for (formation in formationArr) {
                        formation?.let {
                            formationsString += "${it.value}, "
                        }
                    }
                    // Drops the trailing ", " of the last value. For a row with no non-null
                    // formations it instead drops the ": " after the counter, which was always
                    // appended, so the string is never shorter than two characters here.
                    formationsString = formationsString.substring(0, formationsString.length - 2)
                    formationsString += "\n"
                }

                sendIntent.action = Intent.ACTION_SEND
                sendIntent.putExtra(Intent.EXTRA_TEXT, formationsString)
                sendIntent.putExtra(
                    Intent.EXTRA_SUBJECT,
                    activity.resources.getString(R.string.share_subject_generator)
                )
                sendIntent.type = "text/plain"
                activity.startActivity(Intent.createChooser(sendIntent, "Share"))
            }
            setNegativeButton(activity.getString(R.string.btn_send_dive_attach)) { dialog, id ->
                val progressDialog = ProgressDialog.show(activity, "", "Generating PDF", true)
                progressDialog.show()
                // The progress dialog is dismissed from onPostExecute, which AsyncTask runs on the
                // main thread after the background work ends.
                ViewCreator { progressDialog.dismiss() }.execute(formations)
            }
        }

        builder.create().apply {
            show()
        }
    }

    companion object {
        /**
         * The lazy delegate reads Holder.INSTANCE on first access, so every caller gets the same
         * generator and the same stored activity.
         */
        val instance: PdfFileGenerator by lazy { Holder.INSTANCE }
    }

    private object Holder {
        val INSTANCE = PdfFileGenerator()
    }

    /**
     * Inner, so it reads activity, pageWidth and pageHeight from the enclosing generator.
     */
    inner class ViewCreator(var callback: () -> Unit) :
        AsyncTask<ArrayList<ArrayList<Formation?>>, Void, Void>() {
        /**
         * Only the first vararg argument is used; execute() is called with exactly one list.
         */
        override fun doInBackground(vararg formations: ArrayList<ArrayList<Formation?>>): Void? {
            generatePdf(formations[0])
            return null
        }

        override fun onPostExecute(result: Void?) {
            super.onPostExecute(result)
            callback()
        }

        /**
         * Pages hold up to four rows, and the number passed with each page is the 1-based number
         * of its first row. After the fourth row (index 3) it is 3 - 2 = 1; after index 7 it is 5.
         * A leftover partial page starts at size - leftover + 1, so six rows give a second page
         * starting at 6 - 2 + 1 = 5.
         */
        fun generatePdf(formations: ArrayList<ArrayList<Formation?>>) {
            val pdfFile = File(Prefs.getCurrentFilesPath(activity), "DivePlan.pdf")
            val outputStream = FileOutputStream(pdfFile)

            val pdfDocument = PdfDocument()
            var formationArrForPage: ArrayList<ArrayList<Formation?>> = ArrayList()
            formations.forEachIndexed { index, row ->
                formationArrForPage.add(row)
                if (formationArrForPage.size == 4) {
                    addPageToDocument(pdfDocument, index - 2, formationArrForPage)
                    // The same list object is reused for every page; clearing it is safe because
                    // each page is fully drawn before addPageToDocument returns.
                    formationArrForPage.clear()
                }
            }
            if (formationArrForPage.size > 0) {
                addPageToDocument(
                    pdfDocument,
                    formations.size - formationArrForPage.size + 1,
                    formationArrForPage
                )
                formationArrForPage.clear()
            }

            try {
                // Writes every finished page to the file, then shares it as application/pdf with
                // read permission granted on the content URI.
                pdfDocument.writeTo(outputStream)
                Log.v("DONE", "DONE")
                val shareIntent = Intent()
                shareIntent.action = Intent.ACTION_SEND
                shareIntent.putExtra(
                    Intent.EXTRA_STREAM,
                    FileProvider.getUriForFile(activity, "com.rhythm401.android.provider", pdfFile)
                )
                shareIntent.putExtra(
                    Intent.EXTRA_SUBJECT,
                    activity.resources.getString(R.string.share_subject_generator)
                )
                shareIntent.type = "application/pdf"
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                activity.startActivity(
                    Intent.createChooser(
                        shareIntent,
                        "Share"
                    )
                )
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                // Runs on both success and IOException, closing the document and the stream.
                pdfDocument.close()
                outputStream.close()
            }
        }

        /**
         * Each page is built from a fresh view tree, drawn once onto the page canvas and finished
         * before the next page can start.
         */
        fun addPageToDocument(
            document: PdfDocument,
            index: Int,
            rows: ArrayList<ArrayList<Formation?>>
        ) {
            // create a page description
            val pageInfo =
                PdfDocument.PageInfo.Builder(pageWidth, pageHeight, 1)
                    .create()

            // start a page
            val page: PdfDocument.Page = document.startPage(pageInfo)
            // Measuring with EXACTLY forces the root view to the full canvas size; layout must
            // follow measure, or draw would use zero sizes.
            val view = getPageView(index, rows)
            view.measure(
                View.MeasureSpec.makeMeasureSpec(
                    page.getCanvas().getWidth(),
                    View.MeasureSpec.EXACTLY
                ),
                View.MeasureSpec.makeMeasureSpec(
                    page.getCanvas().getHeight(),
                    View.MeasureSpec.EXACTLY
                )
            )
            view.layout(0, 0, page.canvas.width, page.canvas.height)
            view.draw(page.canvas)

            // finish the page
            document.finishPage(page)
        }

        /**
         * The root RelativeLayout holds two 30-pixel footer labels at the bottom and a vertical
         * LinearLayout for the rows. Its bottom margin of 35 keeps the rows above the footer.
         */
        fun getPageView(
            startPosition: Int,
            rows: ArrayList<ArrayList<Formation?>>
        ): View {
            // Copied from startPosition and incremented once per row, so badges count on across
            // pages.
            var position = startPosition
            val rl = RelativeLayout(activity)

            val tvBottomLeft = TextView(activity)
            val rlpBottomLeft = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                30
            )
            rlpBottomLeft.leftMargin = 12
            tvBottomLeft.typeface = ResourcesCompat.getFont(
                activity,
                R.font.font_regular
            )
            rlpBottomLeft.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            tvBottomLeft.gravity = Gravity.TOP
            tvBottomLeft.setTextColor(Config.labelColour)
            tvBottomLeft.setTextSize(5f)

            tvBottomLeft.text = "www.formation-planner.example"
            tvBottomLeft.layoutParams = rlpBottomLeft

            val tvBottomRight = TextView(activity)
            val rlpBottomRight = RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                30
            )
            rlpBottomRight.rightMargin = 12
            tvBottomRight.typeface = ResourcesCompat.getFont(
                activity,
                R.font.font_regular
            )
            rlpBottomRight.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            rlpBottomRight.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            tvBottomRight.gravity = Gravity.TOP
            tvBottomRight.setTextColor(Config.labelColour)
            tvBottomRight.setTextSize(5f)

            tvBottomRight.text = "get the Formation Planner app"
            tvBottomRight.layoutParams = rlpBottomRight

            rl.addView(tvBottomLeft)
            rl.addView(tvBottomRight)

            val pagePortraitLayout = LinearLayout(activity)
            val lp =
                RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            lp.setMargins(14, 14, 14, 35)
            pagePortraitLayout.layoutParams = lp
            // With a weight sum of 4 and each row at weight 1 and height 0, a row always takes a
            // quarter of the height, so a page with fewer rows leaves the rest blank.
            pagePortraitLayout.weightSum = 4f
            pagePortraitLayout.orientation = LinearLayout.VERTICAL
            pagePortraitLayout.dividerDrawable = ColorDrawable(Color.parseColor("#b0b0b0"))
            // A 1-pixel grey divider is drawn only between rows, not above the first or below the
            // last.
            pagePortraitLayout.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
            pagePortraitLayout.dividerPadding = 1
            rl.addView(pagePortraitLayout)

            for (i in rows.indices) {
                val row = rows[i]
                val itemPageView = activity.layoutInflater.inflate(
                    R.layout.item_formations_line_pdf,
                    null
                ) as RelativeLayout
                itemPageView.setBackgroundResource(R.drawable.bg_stroke)
                val numberText: AppCompatTextView =
                    itemPageView.findViewById(R.id.number_text)
                val divider = itemPageView.findViewById<View>(R.id.divider)
                divider.visibility = View.GONE

                for (j in row.indices) {
                    // Only the first five entries of a row get a slot; later entries map to null
                    // and are skipped.
                    val formationView = when (j) {
                        0 -> itemPageView.findViewById<FormationViewPdf>(R.id.formation1)
                        1 -> itemPageView.findViewById<FormationViewPdf>(R.id.formation2)
                        2 -> itemPageView.findViewById<FormationViewPdf>(R.id.formation3)
                        3 -> itemPageView.findViewById<FormationViewPdf>(R.id.formation4)
                        4 -> itemPageView.findViewById<FormationViewPdf>(R.id.formation5)
                        else -> null
                    }

                    // A null formation hides its slot with GONE, while a present one fills in the
                    // header, name and image and is made visible.
                    formationView?.let {
                        if (row[j] != null) {
                            val headerText: AppCompatTextView =
                                it.findViewById(R.id.header_text)
                            headerText.setTextSize(7.7f)
                            headerText.text = row[j]!!.value

                            val nameText: AppCompatTextView =
                                it.findViewById(R.id.name_text)
                            val nameTextParams =
                                nameText.layoutParams as RelativeLayout.LayoutParams
                            // Passing 0 as the anchor clears the BELOW rule that the inflated
                            // layout gave the name text.
                            nameTextParams.addRule(RelativeLayout.BELOW, 0)
                            nameText.text =
                                Formation.getEnumName(row[j]!!)
                            val img: ImageView =
                                it.findViewById(R.id.img)
                            try {
                                // The image file name is the formation's value plus .webp under
                                // FormationPngs in assets. If opening fails, the error is logged
                                // and the ImageView keeps whatever the layout gave it.
                                val d = activity.assets.open("FormationPngs/" + row[j]?.value + ".webp").use {
                                    Drawable.createFromStream(it, null)
                                }
                                img.setImageDrawable(d)
                            } catch (e: IOException) {
                                Log.v("error", e.message!!)
                            }
                            headerText.requestLayout()
                            nameText.requestLayout()
                            img.requestLayout()
                            it.visibility = View.VISIBLE
                        } else {
                            it.visibility = View.GONE
                        }
                    }
                }

                val numberLayout: RelativeLayout =
                    itemPageView.findViewById(R.id.numberLayout)
                val numberLayoutParams =
                    numberLayout.layoutParams as RelativeLayout.LayoutParams
                numberLayoutParams.leftMargin = 5
                // The badge is a square of round(595 * 0.051) = round(30.345) = 30 pixels.
                numberLayoutParams.width = Math.round(pageWidth * 0.051f)
                numberLayoutParams.height = Math.round(pageWidth * 0.051f)
                numberText.setTextSize(6.2f)
                numberText.text = position.toString()
                position++

                val horizontalContainer: LinearLayout =
                    itemPageView.findViewById(R.id.horizontal_container)
                horizontalContainer.showDividers = LinearLayout.SHOW_DIVIDER_NONE
                val horizontalContainerParams =
                    horizontalContainer.layoutParams as RelativeLayout.LayoutParams
                horizontalContainerParams.leftMargin = 5

                // Height 0 with weight 1 lets the parent's weightSum decide each row's height.
                itemPageView.layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    0
                )
                (itemPageView.layoutParams as LinearLayout.LayoutParams).weight = 1f
                pagePortraitLayout.addView(itemPageView)
            }
            return rl
        }
    }
}
