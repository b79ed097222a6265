/*
 * Builds a two-sided screen: a template list of jumps with five column switchers, which flips with
 * a 3D rotation to show a result list generated from that template. init wires both RecyclerViews,
 * each with its own JumpsAdapter and CustomLayoutManager. It restores the league from shared
 * preferences and hooks up buttons to generate, regenerate, shuffle, clear, share as PDF and open
 * a diagram view. The three cur* fields point at whichever side is shown, onGenerateClicked swaps
 * them, and the custom keyboard listener and calculateNextIndex act only through them.
 * touchBlocked stops a second flip from starting while one is still animating.
 */
package com.renvavik.android.fragments

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import com.renvavik.android.R
import com.renvavik.android.activities.log
import com.renvavik.android.models.Formation
import com.renvavik.android.models.handler
import com.renvavik.android.utils.Config
import com.renvavik.android.utils.CustomImageSwitcher
import com.renvavik.android.utils.CustomKeyboardView
import com.renvavik.android.utils.PdfFileGenerator
import com.renvavik.android.utils.Prefs
import java.io.Serializable

/**
 * Inflates its layout into itself and looks views up on itself, so none of the lateinit view
 * fields can be read before init has run.
 */
class DiveGeneratorFragment : AppFragment {

    /**
     * Holds the template side's five column switchers in column order; getColumnsArray produces
     * its styles in this same order.
     */
    private var imageSwitchers = ArrayList<CustomImageSwitcher>()
    lateinit var jumps: androidx.recyclerview.widget.RecyclerView
    private lateinit var adapter: com.renvavik.android.models.JumpsAdapter
    lateinit var jumpsResult: androidx.recyclerview.widget.RecyclerView
    private lateinit var adapterResult: com.renvavik.android.models.JumpsAdapter
    private lateinit var btnGenerate: Button
    private lateinit var btnTemplate: Button
    private lateinit var btnRefresh: ImageButton
    private lateinit var btnViewDiagramm: ImageButton
    private lateinit var btnTrash: ImageButton
    private lateinit var rightBtnsPanel: LinearLayout
    private lateinit var btnShuffle: ImageButton
    /**
     * curAdapter, curLayoutManager and curRecycler are always reassigned together, so all three
     * describe the same side; they point at the template side until the first flip.
     */
    lateinit var curAdapter: com.renvavik.android.models.JumpsAdapter
    lateinit var curLayoutManager: CustomLayoutManager
    lateinit var curRecycler: androidx.recyclerview.widget.RecyclerView
    lateinit var templateView: GeneratorView
    lateinit var resultView: GeneratorView
    /**
     * Set at the start of onGenerateClicked and cleared 100 ms after the 600 ms flip animation
     * ends, so taps during a flip are ignored.
     */
    var touchBlocked: Boolean = false
    /**
     * Index into R.array.leagues; it is persisted under "curLeague" and passed to both
     * generateByMask calls.
     */
    var curLeagueNumber = 3
    lateinit var templateLayoutManager: CustomLayoutManager
    lateinit var resultLayoutManager: CustomLayoutManager


    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun init() {
        // The guard keeps repeated calls from inflating the layout twice or adding the five
        // switchers to imageSwitchers again.
        if (initialized) return
        initialized = true
        inflate(context, R.layout.activity_dive_generator, this)

        templateView = findViewById<GeneratorView>(R.id.template_view)
        templateView.init()
        // The template side is tinted with colour1 and the result side with colour2; the result
        // side also hides the template row and its blank view.
        templateView.findViewById<View>(R.id.header_row).background = ColorDrawable(Config.colour1)
        templateView.findViewById<View>(R.id.blank_view_template).background = ColorDrawable(Config.colour1)
        templateView.findViewById<View>(R.id.blank_view).background = ColorDrawable(Config.colour1)

        resultView = findViewById<GeneratorView>(R.id.result_view)
        resultView.init()
        resultView.findViewById<View>(R.id.header_row).background = ColorDrawable(Config.colour2)
        resultView.findViewById<View>(R.id.blank_view).background = ColorDrawable(Config.colour2)
        resultView.findViewById<View>(R.id.template_row).visibility = View.GONE
        resultView.findViewById<View>(R.id.blank_view_template).visibility = View.GONE

        imageSwitchers.add(templateView.findViewById<CustomImageSwitcher>(R.id.imageSwitcher1))
        imageSwitchers.add(templateView.findViewById<CustomImageSwitcher>(R.id.imageSwitcher2))
        imageSwitchers.add(templateView.findViewById<CustomImageSwitcher>(R.id.imageSwitcher3))
        imageSwitchers.add(templateView.findViewById<CustomImageSwitcher>(R.id.imageSwitcher4))
        imageSwitchers.add(templateView.findViewById<CustomImageSwitcher>(R.id.imageSwitcher5))

        // Every switcher cycles through the same four images, and getColumnsArray maps their
        // indices 0 to 3 to EITHER, RANDOMS, BLOCK and NONE.
        for (imageSwitcher in imageSwitchers) {
            val images = arrayListOf(R.drawable.question, R.drawable.randoms_small, R.drawable.blocks_small, R.drawable.x_bold)
            imageSwitcher.setImages(images)
        }

        jumps = templateView.findViewById<View>(R.id.jumps) as androidx.recyclerview.widget.RecyclerView
        var ctx = main()?.applicationContext
        jumps.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(ctx)
        jumps.itemAnimator = androidx.recyclerview.widget.DefaultItemAnimator()

        jumps.isDrawingCacheEnabled = true
        jumps.drawingCacheQuality = android.view.View.DRAWING_CACHE_QUALITY_HIGH
        jumps.setItemViewCacheSize(20)
        jumps.setHasFixedSize(true)
        // The CustomLayoutManager set next replaces the LinearLayoutManager set above, so this
        // list does not auto-scroll to a focused child.
        templateLayoutManager = CustomLayoutManager(this, main()!!)
        jumps.layoutManager = templateLayoutManager

        adapter = com.renvavik.android.models.JumpsAdapter(main()!!, Config.colour1)
        // Both adapters get the same callback, and calculateNextIndex works on curAdapter, which
        // is whichever side is currently shown.
        adapter.init{calculateNextIndex()}
        // Only the template starts with 10 rows; the result adapter is sized later by generation
        // or by the trash button.
        adapter.setJumpsCount(10)
        jumps.adapter = adapter

        curAdapter = adapter
        curLayoutManager = templateLayoutManager
        curRecycler = jumps

        jumpsResult = resultView.findViewById<View>(R.id.jumps) as androidx.recyclerview.widget.RecyclerView
        ctx = main()?.applicationContext
        jumpsResult.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(ctx)
        jumpsResult.itemAnimator = androidx.recyclerview.widget.DefaultItemAnimator()
        jumpsResult.isDrawingCacheEnabled = true
        jumpsResult.drawingCacheQuality = android.view.View.DRAWING_CACHE_QUALITY_HIGH
        jumpsResult.setItemViewCacheSize(20)
        jumpsResult.setHasFixedSize(true)
        resultLayoutManager = CustomLayoutManager(this, main()!!)
        jumpsResult.layoutManager = resultLayoutManager

        adapterResult = com.renvavik.android.models.JumpsAdapter(main()!!, Config.colour2)
        adapterResult.init{calculateNextIndex()}
        jumpsResult.adapter = adapterResult

        val leagueText = findViewById<View>(R.id.league) as EditText
        val btnLeague = findViewById<View>(R.id.btn_league)
        btnLeague.setOnClickListener({
            // On selection the index is found by matching the shown text against the leagues
            // array, then saved with commit, which writes synchronously.
            val dialog = ChooserDialog(R.array.leagues, false) { data ->
                if (leagueText != null) {
                    leagueText.setText(data)
                }
                val allValues = resources.getStringArray(R.array.leagues)
                curLeagueNumber = allValues.indexOf(leagueText.text.toString())
                Prefs(main()!!).getSharedPrefs().edit().putInt("curLeague", curLeagueNumber).commit()
            }
            dialog.show(main()?.fragmentManager, "LeagueDialog")
        })
        curLeagueNumber = Prefs(main()!!).getSharedPrefs().getInt("curLeague", 3)

        if (leagueText != null) {
            leagueText.setText(resources.getStringArray(R.array.leagues)[curLeagueNumber])
        }

        // Choices "1" to "60" for the number-of-jumps dialog.
        var allJumpValues = ArrayList<String>();
        for (i in 1..60) {
            allJumpValues.add(i.toString())
        }
        val numberOfJumps = findViewById<View>(R.id.numberOfJumps) as EditText
        val btnJumps = findViewById<View>(R.id.btn_jumps)
        btnJumps.setOnClickListener({
            val dialog = ChooserDialog(allJumpValues, false) { data ->
                if (numberOfJumps != null) {
                    numberOfJumps.setText(data)
                }

                // Only the template adapter is resized here; the result list changes on the next
                // generation or trash.
                adapter.setJumpsCount(Integer.parseInt(data))
            };
            dialog.show(main()?.fragmentManager, "NumberOfJumpsDialog");
        })

        rightBtnsPanel = findViewById<View>(R.id.right_btns_panel) as LinearLayout

        // Prepares the PDF generator once, before the share button can call generatePdf.
        PdfFileGenerator.instance.create(main()!!)

        findViewById<ImageButton>(R.id.btn_share).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // Shares the result side's list, not the template's.
                PdfFileGenerator.instance.generatePdf(adapterResult.jumpsList as ArrayList<ArrayList<Formation?>>)
            }
        })

        btnGenerate = findViewById<View>(R.id.btn_generate) as Button
        btnTemplate = findViewById<View>(R.id.btn_template) as Button
        // The Generate and Template buttons both call onGenerateClicked, which picks the flip
        // direction from templateView's visibility.
        btnGenerate.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                onGenerateClicked()
            }
        })

        btnTemplate.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                onGenerateClicked()
            }
        })

        btnRefresh = findViewById<View>(R.id.btn_refresh) as ImageButton
        btnShuffle = findViewById<View>(R.id.btn_shuffle) as ImageButton
        btnViewDiagramm = findViewById<View>(R.id.btn_view_diagramm) as ImageButton
        btnRefresh.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // Regenerates the result with a null mask, unlike onGenerateClicked, which passes
                // the template adapter's jumpsList, together with the current league and column
                // styles.
                adapterResult.generateByMask(null, curLeagueNumber, getColumnsArray())
            }
        })

        btnShuffle.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
            adapterResult.shuffle();
            }
        })

        btnViewDiagramm.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // The flag is set before the fragment is pushed, so further taps do nothing until
                // something clears it.
                if (!Prefs.isViewDiagramButtonPressed()) {
                    Prefs.setViewDiagramButtonPressed(true)

                    val intent = Intent()
                    // Passes the result list under the key "extra" and pushes FormationsFragment
                    // through the parent, which is cast to VideosFragment.
                    intent.putExtra("extra", adapterResult.jumpsList as Serializable)
                    val fragment: FormationsFragment = FormationsFragment(main()!!, intent)
                    (parentFragment as VideosFragment).addFragmentToStack(fragment)
                }
            }
        })

        btnTrash = findViewById<View>(R.id.btn_trash) as ImageButton
        btnTrash.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                // Resets all five column switchers, then resizes both adapters to the number shown
                // in numberOfJumps.
                for (imageSwitcher in imageSwitchers) {
                    imageSwitcher.reset()
                }
                // Integer.parseInt throws NumberFormatException if the field text is not a plain
                // integer.
                adapter.setJumpsCount(Integer.parseInt(numberOfJumps.text.toString()))
                adapterResult.setJumpsCount(Integer.parseInt(numberOfJumps.text.toString()))
            }
        })

        // The keyboard belongs to the activity; its listener routes input to curAdapter, so it
        // follows the side that is currently shown.
        val customKeyboardView = main()!!.findViewById<CustomKeyboardView>(R.id.keyboardview)
        customKeyboardView.setListener(keyboardListener);

        main()!!.showHelpAnimation(true)
    }

    /**
     * Maps each switcher's imageNumber to a ColumnStyle in column order; any other number adds
     * nothing, so the list can be shorter than five. For example, switchers on 0, 3, 2, 0, 1 give
     * [EITHER, NONE, BLOCK, EITHER, RANDOMS].
     */
    private fun getColumnsArray(): ArrayList<com.renvavik.android.models.ColumnStyle> {
        val columns = ArrayList<com.renvavik.android.models.ColumnStyle>()
        for (imageSwitcher in imageSwitchers) {
            when (imageSwitcher.imageNumber) {
                0 -> columns.add(com.renvavik.android.models.ColumnStyle.EITHER)
                1 -> columns.add(com.renvavik.android.models.ColumnStyle.RANDOMS)
                2 -> columns.add(com.renvavik.android.models.ColumnStyle.BLOCK)
                3 -> columns.add(com.renvavik.android.models.ColumnStyle.NONE)
            }
        }

        return columns;
    }

    /**
     * Acts only when the focused view's class is exactly EditText, because a javaClass comparison
     * excludes subclasses.
     */
    private val keyboardListener = object: CustomKeyboardView.CustomOnKeyBoardActionListener {
        override fun onText(text: String) {
            val focusedView: View? = main()!!.window.currentFocus
            if (focusedView != null && focusedView.javaClass == EditText::class.java) {
                val editText = focusedView as EditText
                // Any key other than "⌫" or "Done" replaces the whole field text rather than
                // appending, and the cursor is moved to the end. setText runs between
                // setNeedListener(true) and setNeedListener(false), with needCallback true here.
                if (text != "⌫" && text != "Done") {
                    curAdapter.setNeedListener(true)
                    curAdapter.needCallback = true
                    editText.setText(text);
                    editText.setSelection(editText.text.length)
                    curAdapter.setNeedListener(false)
                } else if (text == "⌫") {
                    curAdapter.setNeedListener(true)
                    curAdapter.needCallback = false
                    editText.setText("");
                    curAdapter.setNeedListener(false)
                } else if (text == "Done") {
                    main()!!.hideCustomKeyboard()
                    editText.visibility = View.INVISIBLE
                    curAdapter.done()
                }
            }
        }
    };

    fun isLandscape(): Boolean {
        val orientation = resources.configuration.orientation
        return orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    /**
     * Going to the result side, this regenerates the result from the template and fades in the
     * Template button and right panel while Generate and Trash fade out. Going back, it reverses
     * those fades.
     */
    private fun onGenerateClicked() {
        if (touchBlocked) return
        touchBlocked = true

        val duration: Long = 600

        val btnAlpha1: Float
        val btnAlpha2: Float
        var panelAlpha = 0f

        // A visible template means the flip goes toward the result side.
        if (templateView.visibility == View.VISIBLE) {
            adapterResult.generateByMask(adapter.jumpsList, curLeagueNumber, getColumnsArray())
            btnAlpha1 = 0f
            btnAlpha2 = 1f
            // Views that will fade in are made VISIBLE at alpha 0 first, so the fade can be seen.
            btnTemplate.alpha = 0f
            btnTemplate.visibility = View.VISIBLE
            rightBtnsPanel.alpha = 0f
            rightBtnsPanel.visibility = View.VISIBLE
            panelAlpha = 1f
            curAdapter = adapterResult
            curLayoutManager = resultLayoutManager
            curRecycler = jumpsResult
        } else {
            btnAlpha1 = 1f
            btnAlpha2 = 0f
            btnGenerate.alpha = 0f
            btnGenerate.visibility = View.VISIBLE


            btnTrash.alpha = 0f
            btnTrash.visibility = View.VISIBLE

            curAdapter = adapter
            curLayoutManager = templateLayoutManager
            curRecycler = jumps
        }

        val isLandscape = isLandscape()
        // Adding 180 to the current rotation makes flips accumulate, for example 0 to 180 and then
        // to 360, so every flip turns the same way.
        val rotationTemplate = templateView.getRotationY()
        val rotationResult = resultView.getRotationY()

        val btnAnimator1 = btnGenerate.animate().alpha(btnAlpha1).setDuration(duration)
        val btnAnimator2 = btnTrash.animate().alpha(btnAlpha1).setDuration(duration)
        val templateViewAnimator = templateView.animate().rotationY(rotationTemplate + 180).setDuration(duration)
        val resultViewAnimator = resultView.animate().rotationY(rotationResult + 180).setDuration(duration)
        val btnAnimator3 = btnTemplate.animate().alpha(btnAlpha2).setDuration(duration)
        val btnAnimator4 = rightBtnsPanel.animate().alpha(panelAlpha).setDuration(duration)

        // In landscape both views also shrink to 0.1 while turning and are scaled back to 1 in the
        // half-way callback.
        if (isLandscape) {
            templateViewAnimator.scaleX(0.1f).scaleY(0.1f);
            resultViewAnimator.scaleX(0.1f).scaleY(0.1f);
        }

        templateViewAnimator.withLayer().start();
        resultViewAnimator.withLayer().start();
        // Each end action sets INVISIBLE when the fade finished at alpha 0, so faded-out buttons
        // no longer receive touches.
        btnAnimator2.withLayer().withEndAction(Runnable {
            btnTrash.visibility = if (btnTrash.alpha == 0f) View.INVISIBLE else View.VISIBLE
        }).start();
        btnAnimator1.withLayer().withEndAction(Runnable {
            btnGenerate.visibility = if (btnGenerate.alpha == 0f) View.INVISIBLE else View.VISIBLE
        }).start();
        btnAnimator3.withLayer().withEndAction(Runnable {
            btnTemplate.visibility = if (btnTemplate.alpha == 0f) View.INVISIBLE else View.VISIBLE
        }).start();
        btnAnimator4.withLayer().withEndAction(Runnable {
            rightBtnsPanel.visibility = if (rightBtnsPanel.alpha == 0f) View.INVISIBLE else View.VISIBLE
        }).start();

        // Runs at 300 ms, half of duration, when both views are edge-on at 90°, so swapping
        // visibility here is not seen. On the first run the tag goes from null to true, so the
        // template is hidden and the result is shown, and the tag becomes false.
        handler.postDelayed({
            // The template view's tag tracks whether the template side is currently shown
            if (templateView.tag == null) {
                templateView.tag = true
            }

            val templateVisible = templateView.tag as Boolean
            templateView.tag = !templateVisible
            log("${templateVisible} ${templateVisible}")
            templateView.visibility = if (templateVisible) View.INVISIBLE else View.VISIBLE
            resultView.visibility = if (templateVisible) View.VISIBLE else View.INVISIBLE
            if (isLandscape) {
                templateView.animate()?.scaleX(1f)?.scaleY(1f)?.start()
                resultView.animate()?.scaleX(1f)?.scaleY(1f)?.start()
            }
        }, duration / 2)

        // Unblocks at 700 ms, 100 ms after the 600 ms animations finish.
        handler.postDelayed({
            touchBlocked = false;
        }, duration + 100)
    }

    /**
     * Moves the editor to the next jump cell, jump1 to jump2 and on to jump5. Any other id, such
     * as jump5 or no current view, wraps to jump1 on the next row. For example, at row 2 on jump5,
     * the index becomes 3 and the list scrolls to row 3.
     */
    fun calculateNextIndex() {
        var currentId = if (curAdapter.tempTextView != null) curAdapter.tempTextView?.id else null
        var nextId: Int = com.renvavik.android.R.id.jump1
        if (currentId == com.renvavik.android.R.id.jump1) {
            nextId = com.renvavik.android.R.id.jump2
        } else if (currentId == com.renvavik.android.R.id.jump2) {
            nextId = com.renvavik.android.R.id.jump3
        } else if (currentId == com.renvavik.android.R.id.jump3) {
            nextId = com.renvavik.android.R.id.jump4
        } else if (currentId == com.renvavik.android.R.id.jump4) {
            nextId = com.renvavik.android.R.id.jump5
        }

        if (nextId == com.renvavik.android.R.id.jump1) {
            // On the last row a wrap has no next row, so the editor stays where it is.
            if (curAdapter.currentTextViewIndex >= curAdapter.jumpsList.size-1) return;
            curAdapter.currentTextViewIndex++
            curRecycler.scrollToPosition(curAdapter.currentTextViewIndex);
        }
        // Posted so that a row scrolled into view above has been laid out before
        // findViewByPosition looks for it.
        curRecycler.post {
            var rowView = curLayoutManager.findViewByPosition(curAdapter.currentTextViewIndex)
            curAdapter.moveEditTextNext(rowView as ViewGroup, nextId)
        }
    }

    /**
     * Both requestChildRectangleOnScreen overloads return false, so RecyclerView does not scroll a
     * focused child into view by itself; scrolling is done explicitly in calculateNextIndex.
     */
    class CustomLayoutManager(private val fragment: DiveGeneratorFragment, ctx: Context) : androidx.recyclerview.widget.LinearLayoutManager(ctx) {
        var parentRect = Rect()
        var childRect = Rect()
        override fun requestChildRectangleOnScreen(parent: androidx.recyclerview.widget.RecyclerView, child: android.view.View, rect: android.graphics.Rect, immediate: Boolean  ): Boolean {
            return false
        }

        override fun requestChildRectangleOnScreen(parent: androidx.recyclerview.widget.RecyclerView, child: android.view.View, rect: android.graphics.Rect, immediate: Boolean, focusedChildVisible: Boolean): Boolean {
            return false
        }
    };
}
