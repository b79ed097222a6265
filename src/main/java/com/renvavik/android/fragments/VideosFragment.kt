/*
 * Shows a grid of sections, filled first from the local cache and then from network updates.
 * Tapping a section either slides in a flat video list (one category) or an expandable category
 * list (several categories), or pushes a tool screen (timer, generator, subscription) onto a stack
 * inside mainContainer. Grid and lists swap by animating translationY, not by changing visibility,
 * and `shown` and `scrollViewShown` record which list is up so showGridHideList knows which one to
 * slide away. Back navigation pops one pushed screen at a time and returns to the grid, after 500
 * ms, only once the stack is empty. Most methods rely on the views and adapters that init creates,
 * and navigateToContent posts each lookup step so the previous one has taken effect.
 */
package com.renvavik.android.fragments

import android.animation.ValueAnimator
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.widget.ExpandableListView
import android.widget.GridView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider

import com.renvavik.android.BuildConfig
import com.renvavik.android.R
import com.renvavik.android.activities.log
import com.renvavik.android.models.Category
import com.renvavik.android.models.CustomExpandableListAdapter
import com.renvavik.android.models.MediaObject
import com.renvavik.android.models.Section
import com.renvavik.android.timer.TimerFragment
import com.renvavik.android.utils.AssetFileManager
import com.renvavik.android.utils.Cache
import com.renvavik.android.utils.Config
import com.renvavik.android.utils.GridAdapter
import com.renvavik.android.utils.Network
import com.renvavik.android.utils.anim
import com.renvavik.android.utils.VideosAdapter

class VideosFragment: AppFragment {

    /**
     * Adapter of the flat list, replaced with a new instance each time a single-category section
     * is opened; null until then.
     */
    var adapter: VideosAdapter? = null
    private var listView: ListView? = null
    private var loading: ProgressBar? = null
    private var gridView: GridView? = null
    /**
     * Categories of the section last opened; filterCategories uses its size to choose between flat
     * and expandable filtering.
     */
    var curCategories: ArrayList<Category>? = null
    private var scrollView: ScrollView? = null
    private var noInternet: TextView? = null
    var expandableAdapter: CustomExpandableListAdapter? = null
    lateinit var expListView: ExpandableListView
    /**
     * Set by startSubscriptionFragment; when false, popping the subscription screen returns to the
     * section's search instead of the grid title.
     */
    var subscriptionFromMain = false
    /**
     * Name of the last tapped section, compared with the literal names "Timer", "Dive Generator",
     * "Exits" and "Blocks" to pick toolbar buttons and league filtering.
     */
    var sectionName: String? = null
    lateinit var mainContainer: RelativeLayout
    /**
     * True while a list or a pushed screen covers the grid.
     */
    var shown = false
    /**
     * Pushed screens in push order, topmost last; each one is also added as a child of
     * mainContainer.
     */
    var fragmentsStack = arrayListOf<AppFragment>()
    private var assetFileManager: AssetFileManager? = null
    private var gridAdapter: GridAdapter? = null
    /**
     * Grid position of the last opened section; handleSectionsUpdate reads the same position to
     * refresh the open categories when new data arrives.
     */
    var curSectionId = 0

    constructor(context: Context) : super(context) {
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
    }

    /**
     * Runs from the timeout callback set in init; it swaps the spinner for the no-internet text
     * unless the activity is finishing.
     */
    fun setError() {
        if (!activity().isFinishing) {
            loading?.visibility = View.GONE
            noInternet?.visibility = View.VISIBLE
        }
    }

    override fun init() {
        // The guard makes repeated calls no-ops; reset clears the flag to rebuild the views.
        if (initialized) {
            return
        }
        initialized = true

        RelativeLayout.inflate(context, R.layout.fragment_videos, this)

        mainContainer = rootView!!.findViewById<View>(R.id.main_container) as RelativeLayout

        Log.d("Rhytm101", "VideosFragment: onCreateView")

        loading = rootView?.findViewById<ProgressBar>(R.id.progressBar)!!
        scrollView = rootView?.findViewById<ScrollView>(R.id.scrollView)!!
        noInternet = rootView?.findViewById<TextView>(R.id.noInternet)!!
        expListView = findViewById(R.id.expListView)

        // Starts empty; initScrollView or handleSectionsUpdate fill it later.
        expandableAdapter = CustomExpandableListAdapter(main()!!, ArrayList())
        // Toggles a group. When expanding, it scrolls the group header to the top, and
        // navigateToContent calls it with withAnimation false.
        expandableAdapter?.onGroupClicked = {
            index, withAnimation ->
                if (expListView.isGroupExpanded(index)) {
                    expListView.collapseGroup(index)
                    // -1 means no group is animating.
                    expandableAdapter?.animationForGroup = -1
                    expandableAdapter?.resetVideosAnimations()
                } else {
                    // Flat list position of the header: each earlier group counts 1 for its header
                    // plus its children if expanded. For index 2, with group 0 expanded holding 3
                    // children and group 1 collapsed, this gives 3+1+1 = 5.
                    var toPosition = 0
                    for (i in 0 until index) {
                        if (expListView.isGroupExpanded(i)) {
                            toPosition += if (expandableAdapter != null) { expandableAdapter!!.getChildrenCount(i)} else 0
                        }
                        toPosition++
                    }
                    if (withAnimation) {
                        expandableAdapter?.animationForGroup = index
                    } else {
                        expandableAdapter?.animationForGroup = -1
                        expandableAdapter?.resetVideosAnimations()
                    }
                    expListView.expandGroup(index)
                    expListView.smoothScrollToPositionFromTop(toPosition, 0)
                }
            }
        expListView.setAdapter(expandableAdapter)

        // Runs once, on the first layout, because it unregisters itself. It counts how many 70dp
        // rows fit below a 60dp strip, rounded up; the division is in floats. For example, a
        // height of 1000px at density 2 gives (1000-120)/140 = 6.29, so 7.
        mainContainer.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                mainContainer.viewTreeObserver.removeOnGlobalLayoutListener(this)
                if (expandableAdapter != null) {
                    expandableAdapter!!.maxAnimatedItems = Math.ceil(((mainContainer.height - dp2px(60f)) / dp2px(70f)).toDouble()).toInt()
                }
            }
        })

        gridView = rootView?.findViewById<View>(R.id.gridView) as GridView

        gridAdapter = GridAdapter(activity())
        gridView?.adapter = gridAdapter
        gridView?.setOnItemClickListener { parent, view, position, id ->
            curSectionId = position
            onCardClicked(gridAdapter?.getItem(position))
        }

        // Spreads the space left beside two columns into the grid's horizontal spacing for this
        // flavor only.
        if (BuildConfig.FLAVOR == "project19") {
            val horizontalSpace = dp2px(50f)
            val displaymetrics = DisplayMetrics()
            activity()?.windowManager?.getDefaultDisplay()?.getMetrics(displaymetrics)
            val width = displaymetrics.widthPixels

            val minSpace = dp2px(200f)
            val space = dp2px(20f)
            // Columns are 200dp when two of them fit beside the 50dp and 20dp margins, otherwise
            // half the remaining width. At density 1 and width 600: 600-70-400 = 130, so columns
            // are 200 and spacing is 130. At width 400 the result is negative, so columns are 165
            // and spacing is 0.
            var columnWidth = (width - horizontalSpace - space) - (2 * minSpace)
            if (columnWidth < 0) { // if width occupied by 2 columns of min width becomes greater than available view width.
                columnWidth = ((width - space - horizontalSpace) / 2).toFloat()
            } else {
                columnWidth = minSpace
            }

            val horizontalSpacing = width.toFloat() - horizontalSpace - space - (2.toFloat() * columnWidth)

            gridView?.horizontalSpacing = horizontalSpacing.toInt()
        }

        listView = rootView?.findViewById<View>(com.rhythm401.android.R.id.listView) as ListView

        assetFileManager = main()?.assetFileManager
        main()?.setTitle(Config.topText)

        showControls()

        // The section handlers call stopTimer once data is on screen; if none arrives first,
        // setError shows the no-internet text.
        startTimeoutTimer {
            setError()
        }

        startListeningForSections()
    }

    /**
     * Converts dp to pixels using the display density; 60dp at density 2.0 gives 120f.
     */
    fun dp2px(dp: Float): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics)
    }

    /**
     * Shows cached sections straight away, but only when the grid is still empty and the cache has
     * data, then subscribes to network updates. The error callback does nothing.
     */
    fun startListeningForSections() {
        val cache = Cache.get(activity())
        if (gridAdapter?.items != null && gridAdapter!!.items.size == 0 && cache.sections.size > 0) {
            gridAdapter?.updateItems(cache.sections)
            loading?.visibility = View.GONE
            noInternet?.visibility = View.GONE
            stopTimer()
        }
        Network.startListeningForSections({
            sections ->
            handleSectionsUpdate(sections)
        }, { })
    }

    /**
     * With a non-empty cache, the grid and the open section's lists refresh only when
     * cache.setSections reports a change. The last update time is set either way. With an empty
     * cache this is the first load: sections go straight to the grid, the spinner and timer stop,
     * and the data is saved.
     */
    fun handleSectionsUpdate(sections: ArrayList<Section>) {
        val cache = Cache.get(activity())
        if (cache.sections.size > 0) {
            if (!activity().isFinishing) {
                if (cache.setSections(context, sections)) {
                    gridAdapter?.updateItems(cache.sections)
                    curCategories = gridAdapter?.getItem(curSectionId)?.categories
                    if (curCategories != null) {
                        // The flat list is refreshed with the first category's videos, and both
                        // adapter lists are reset as in initScrollView.
                        adapter?.setValues(curCategories!![0].videosList())
                        expandableAdapter?.initialItems = curCategories!!
                        expandableAdapter?.setItems(curCategories!!)
                    }
                }
                setLastUpdateTime()
            }
        } else {
            if (!activity().isFinishing) {
                log(sections)
                gridAdapter?.updateItems(sections)
                loading?.visibility = View.GONE
                noInternet?.visibility = View.GONE
                stopTimer()
                cache.sections = sections
                cache.save(activity())
            }
        }
    }

    override fun resume() {
        super.resume()
    }

    /**
     * Slides the grid up by its own height and the chosen list to its resting position. A duration
     * of 0 makes the swap instant. The keyboard mode becomes resize while a list is up and goes
     * back to pan in showGridHideList.
     */
    fun showListAndHideGrid(showScrollView: Boolean = false, withAnimation: Boolean = true) {
        var duration = anim(350L)
        if (!withAnimation) {
            duration = 0
        }
        gridView?.animate()?.translationY(-(gridView?.height?.toFloat() ?: 0f))?.setDuration(duration)?.start()
        shown = true
        main()!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        if (showScrollView) {
            expListView.animate()?.translationY(0f)?.setDuration(duration)?.start()
        } else {
            listView?.animate()?.translationY(0f)?.setDuration(duration)?.start()
        }
        scrollViewShown = showScrollView
    }

    /**
     * Reverse of showListAndHideGrid. It also clears the asset manager's downloading flags and
     * collapses every group before sliding the expandable list down by scrollView's height.
     */
    private fun showGridHideList(noAnim: Boolean = false) {
        main()!!.assetFileManager?.setAllDownloadingsFalse()
        gridView?.animate()?.translationY(0f)?.setDuration(if (noAnim) { 0L } else { anim(350L) })?.start()
        shown = false
        main()!!.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        if (scrollViewShown) {
            scrollViewShown = false
            val count = expandableAdapter?.getGroupCount() ?: 0
            for (i in 0 until count) {
                expListView.collapseGroup(i)
            }
            expListView.animate()?.translationY(scrollView?.height?.toFloat() ?: 0f)?.setDuration(if (noAnim) { 0L } else { anim(350L) })?.start()
        } else {
            listView?.animate()?.translationY(listView?.height?.toFloat() ?: 0f)?.setDuration(if (noAnim) { 0L } else { anim(350L) })?.start()
        }
    }

    /**
     * True when the expandable list, rather than the flat list, is the one on screen.
     */
    var scrollViewShown = false
    fun reset() {
        gridView?.translationY = 0f
        scrollView?.translationY = scrollView?.height?.toFloat() ?: 0f
        listView?.translationY = listView?.height?.toFloat() ?: 0f
        scrollViewShown = false
        // Clearing the flag lets init() run fully again instead of returning at its guard. The
        // old views go first, so init() inflates the only copy of the layout.
        initialized = false
        removeAllViews()
        init()
    }

    /**
     * Stores the current height in the view's tag so expand can restore it, then animates the
     * layout height down to 0 over 175 ms.
     */
    private fun collapse(view: View) {
        val finalHeight = view.height
        view.setTag(finalHeight)

        val heightAnimator = ValueAnimator.ofInt(finalHeight, 0)
        heightAnimator.setInterpolator(DecelerateInterpolator())
        heightAnimator.addUpdateListener { animation ->
            view.layoutParams.height = animation.animatedValue as Int
            view.requestLayout()
        }
        heightAnimator.duration = 175
        heightAnimator.start()
    }

    /**
     * Measures with no size limit and returns the view's natural height.
     */
    private fun measureHeight(view: View): Int {
        view.measure(View.MeasureSpec.UNSPECIFIED,
            View.MeasureSpec.UNSPECIFIED)
        return view.measuredHeight
    }

    /**
     * Prefers a non-zero Int height saved in the tag over the argument and stores the argument
     * otherwise. After collapsing a 240px view, expand(view, 100) still grows it back to 240.
     */
    private fun expand(view: View, finalHeight: Int) {
        var finalHeight = finalHeight
        val prevHeight = view.tag
        if (prevHeight is Int && prevHeight != 0) {
            finalHeight = prevHeight
        } else {
            view.setTag(finalHeight)
        }

        val heightAnimator = ValueAnimator.ofInt(0, finalHeight)
        heightAnimator.setInterpolator(DecelerateInterpolator())
        heightAnimator.addUpdateListener { animation ->
            view.layoutParams.height = animation.animatedValue as Int
            view.requestLayout()
        }
        heightAnimator.duration = 175
        heightAnimator.start()
    }

    /**
     * Each item starts transparent, rotated -50 degrees and shifted 500px right, and animates back
     * after position*100 ms, so item 3 starts at 300 ms and rows appear one after another.
     */
    private fun animateVideoView(view: View, position: Int) {
        log("show")
        view.alpha = 0f
        view.rotation = -50f
        view.translationX = 500f

        handler.postDelayed({
            view.animate().alpha(1f).rotation(0f).translationX(0f).start()
        }, position * 100L)
    }

    private fun animateRemoval(viewToRemove: View, position: Int, mListView: ViewGroup? = null) {
        // Even positions slide left and odd positions slide right while fading out.
        viewToRemove.animate().alpha(0f).translationX(if (position % 2 == 0) { -100f } else { 100f }).setDuration(anim(200)).start()
    }

    /**
     * Both lists are set so the adapter's initial and displayed items start out equal.
     */
    private fun initScrollView(categories: ArrayList<Category>, needExpandAll: Boolean = false) {
        expandableAdapter?.initialItems = categories

        expandableAdapter?.setItems(categories)
    }

    /**
     * Runs after 200 ms, so the stack size and `shown` change only then, not at return. The screen
     * fills the container and is initialised before it is added. Help screens don't bring back the
     * timer or generator toolbar buttons.
     */
    fun addFragmentToStack(fragment: AppFragment) {
        handler.postDelayed({
            fragment.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

            fragment.init()
            mainContainer.addView(fragment)

            fragmentsStack.add(fragment)

            showBack()
            shown = true

            if (sectionName == "Dive Generator" && fragment !is HelpFragment) {
                main()?.showDiveGeneratorHelpBtn()
            }

            if (sectionName == "Timer" && fragment !is HelpFragment) {
                main()!!.showTimerBtns()
            }

            if (fragment is SubscriptionFragment) {
                main()?.hideSearch()
            }
        }, 200L)
    }

    /**
     * With pushed screens it pops all of them and stays on the section. Only with an empty stack
     * does it hide search and back and return the grid after 500 ms.
     */
    fun clearStack() {
        main()!!.hideKeyboard()
        main()!!.hideCustomKeyboard()
        if (fragmentsStack.size > 0) {
            while (fragmentsStack.size > 0) {
                popStack()
            }
            return
        } else {
            main()?.hideSearch()
            hideBack()
        }
        handler.postDelayed({
            gridAdapter?.showItems()

            showGridHideList()
            main()?.setTitle(Config.topText)
        }, 500)
    }

    /**
     * View removal and button restoring run only if the top screen is still a child of the
     * container. Popping a help screen restores the buttons of its section. A timer at the bottom
     * of the stack in the Timer section is stopped before it goes.
     */
    fun popStack() {
        if (fragmentsStack.size > 0) {
            if (mainContainer.indexOfChild(fragmentsStack.last()) != -1) {
                if (fragmentsStack.last() is HelpFragment) {
                    if (sectionName == "Dive Generator") {
                        main()?.showDiveGeneratorHelpBtn()
                    } else {
                        main()?.showTimerBtns()
                    }
                }

                main()!!.hideKeyboard()
                main()!!.hideCustomKeyboard()

                if (fragmentsStack.size == 1 && sectionName == "Timer") {
                    (fragmentsStack.last() as TimerFragment).stop()
                }

                mainContainer.removeView(fragmentsStack.last())
            }

            // Read before removeAt, while last() is still the screen being popped.
            val showSearch = fragmentsStack.last() is SubscriptionFragment && !subscriptionFromMain

            if (fragmentsStack.last() is DiveGeneratorFragment || fragmentsStack.last() is TimerFragment) {
                main()!!.stopHelpAnimation()
            }

            fragmentsStack.removeAt(fragmentsStack.lastIndex)
            // When the stack empties, a subscription screen opened from inside a section returns
            // to that section's search. Otherwise it goes back to the grid title with back hidden.
            if (fragmentsStack.size == 0) {
                if (showSearch) {
                    main()?.setTitle(sectionName ?: "")
                    main()?.showSearch()
                } else {
                    shown = false
                    hideBack()
                    main()?.hideDiveGeneratorHelpBtn()
                    main()?.setTitle(Config.topText)
                }
            }
        }
    }

    /**
     * Acts only when a timer is on top and the focus is on its working-time field.
     */
    fun checkTimerKeyboard() {
        if (fragmentsStack.size > 0 && fragmentsStack.last() is TimerFragment) {
            val currentFocus = main()!!.currentFocus
            if (currentFocus != null && currentFocus.id == R.id.workingTime) {
                (fragmentsStack.last() as TimerFragment).checkWorkingTime()
            }
        }
    }

    /**
     * Offers two sends: the positive button shares the timer as plain text, the negative one
     * attaches its file through a FileProvider content URI. The top screen is read when a button
     * is clicked, not when the dialog is built.
     */
    fun shareTimer() {
        if (fragmentsStack.size > 0 && fragmentsStack.last() is TimerFragment) {
            val builder = AlertDialog.Builder(main()!!)
            builder.setTitle(context.getString(R.string.share_times_title))
            builder.setMessage(context.getString(R.string.share_message))

            builder.setPositiveButton(context.getString(R.string.btn_send_timer_text), DialogInterface.OnClickListener { _, _ ->
                val text = (fragmentsStack.last() as TimerFragment).getText()

                val sharingIntent = Intent()
                sharingIntent.action = Intent.ACTION_SEND
                sharingIntent.putExtra(Intent.EXTRA_TEXT, text)
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.share_subject_timer))
                sharingIntent.type = "text/plain"

                main()!!.startActivity(Intent.createChooser(sharingIntent, "Share"))
            })

            builder.setNegativeButton(context.getString(R.string.btn_send_timer_attach), DialogInterface.OnClickListener { _, _ ->
                val file = (fragmentsStack.last() as TimerFragment).getFile()

                val share = Intent()
                share.action = Intent.ACTION_SEND

                share.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(main()!!, "com.rhythm401.android.provider", file))

                share.putExtra(Intent.EXTRA_SUBJECT, main()!!.getResources().getString(R.string.share_subject_timer))

                share.type = "application/txt"

                // Without this flag the receiving app could not open the content URI.
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                main()!!.startActivity(Intent.createChooser(share, "Share"))
            })

            val dialog = builder.create()
            dialog.show()
        }
    }

    /**
     * fromMain is true when opened from a grid card. The title changes at once, although the
     * screen appears 200 ms later.
     */
    fun startSubscriptionFragment(fromMain: Boolean = false) {
        subscriptionFromMain = fromMain
        val newFragment = SubscriptionFragment(main()!!)
        newFragment.parentFragment = this
        addFragmentToStack(newFragment)
        main()?.setTitle("Subscribe for More...")
    }

    /**
     * Opens content from a path of name prefixes: section, then category if the section has
     * several, then item. Names lose every non-alphanumeric character and are lowercased, then
     * compared by prefix with the path component as given, so "Dive Generator" becomes
     * "divegenerator" and the path "dive" matches it. The first match wins. Each step is posted so
     * it runs after the previous click has built the lists.
     */
    fun navigateToContent(pathArray: List<String>) {
        if (!pathArray.isEmpty()) {
            var foundSection: Section? = null
            var foundCategory = -1
            var foundItemPath = -1

            // find section
            val sectionPathComponent = pathArray[0]
            val sections = gridAdapter?.items
            var i = 0
            if (sections != null) {
                for (section in sections) {
                    val sectionName = section.name.replace(Regex("[^A-Za-z0-9]"), "").toLowerCase()
                    if (sectionName.startsWith(sectionPathComponent)) {
                        foundSection = section
                        curSectionId = i
                        post {
                            onCardClicked(section)
                        }
                        break
                    }
                    i++
                }
            }

            // find category
            val categoriesSize = foundSection?.categories?.size ?: 0
            if (categoriesSize > 1 && pathArray.size > 1) {
                val categoryPathComponent = pathArray[1]
                // The item is at index 2 after section and category, for example
                // ["exits","basic","dive1"], or at index 1 when the section has no category list
                // to choose from.
                foundItemPath = if (pathArray.size > 2) 2 else -1
                i = 0
                for (category in foundSection!!.categories!!) {
                    val categoryName = category.name.replace(Regex("[^A-Za-z0-9]"), "").toLowerCase()
                    if (categoryName.startsWith(categoryPathComponent)) {
                        foundCategory = i
                        post {
                            expandableAdapter?.onGroupClicked?.invoke(foundCategory, false)
                        }
                        break
                    }
                    i++
                }
            } else if(pathArray.size > 1) {
                foundItemPath = 1
            }

            // find category item
            post {
                if (foundItemPath != -1) {
                    var items: ArrayList<MediaObject>? = null
                    val categoriesSize = foundSection?.categories?.size ?: 0
                    if (foundCategory == -1) {
                        foundCategory = 0
                        if (categoriesSize > foundCategory) {
                            items = adapter?.items
                        }
                    } else {
                        if (categoriesSize > foundCategory) {
                            items = expandableAdapter?.dataList!![foundCategory].videosList()
                        }
                    }
                    if (items != null) {
                        for (item in items) {
                            val itemName = item.title.replace(Regex("[^A-Za-z0-9]"), "").toLowerCase()
                            if (itemName.startsWith(pathArray[foundItemPath])) {
                                item.performClick(main()!!, null, null)
                                break
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Timer, generator and subscribe sections push their screen and return before any list is
     * touched. Other sections hide the grid items and open the expandable list for several
     * categories or the flat list for one. With zero categories neither list slides in.
     */
    private fun onCardClicked(section: Section?, withAnimation: Boolean = true) {
        if (section != null) {
            sectionName = section.name

            if (section.type == "timer") {
                val newFragment = TimerFragment(main()!!)
                newFragment.parentFragment = this
                addFragmentToStack(newFragment)
                main()?.setTitle(section.name)
                return
            }

            if (section.type == "generator") {
                val newFragment = DiveGeneratorFragment(main()!!)
                newFragment.parentFragment = this
                addFragmentToStack(newFragment)
                main()?.setTitle(section.name)
                return
            }

            if (section.type == "subscribe") {
                startSubscriptionFragment(true)
                return
            }

            when (section.name) {
                "Blocks", "Exits" ->  {
                    // The dropdown is turned on only for these two sections; filterCategories also
                    // filters them by league.
                    main()?.needDropDown = true
                } else -> {
                    main()?.needDropDown = false
                }
            }


            main()?.showSearch()

            gridAdapter?.hideItems(withAnimation)

            val categories = section.categories
            if (categories != null) {
                curCategories = categories
                if (categories.size > 1) {
                    initScrollView(categories)
                    showListAndHideGrid(true, withAnimation)
                    showBack()
                    main()?.setTitle(section.name)
                } else if (categories.size == 1) {
                    // Colours the rows with the section's color; a new AssetFileManager is used
                    // when the activity has none.
                    adapter = VideosAdapter(activity(), categories[0].videosList(), section.getColor(), main()?.assetFileManager ?: AssetFileManager(activity()))
                    listView?.setAdapter(adapter)
                    showListAndHideGrid(false, withAnimation)
                    showBack()
                    main()?.setTitle(section.name)
                }
            }
        }
    }

    /**
     * A single category is filtered by its adapter. Otherwise each category is copied with only
     * its matching items, and Exits and Blocks must also match the selected league, using 100 when
     * there is no activity. Categories left empty stay in the list, and every group is expanded
     * afterwards.
     */
    fun filterCategories(input: String) {
        val query = input.toLowerCase()
        if (curCategories != null) {
            if (curCategories!!.size == 1) {
                adapter?.filterItems(query)
            } else {
                val list = ArrayList<Category>()

                for (category in curCategories!!) {
                    val items = ArrayList<MediaObject>()
                    category.videosList().forEachIndexed { index, item ->
                        if (item.matchQuery(query)) {
                            if (sectionName == "Exits" || sectionName == "Blocks") {
                                if (item.matchLeague(main()?.selectedLeague ?: 100)) {
                                    items.add(category.videosList()[index])
                                }
                            } else {
                                items.add(category.videosList()[index])
                            }
                        }
                    }
                    val filteredCategory = Category(category.name, items, true)
                    // The filtered items are also written to _videoList.
                    filteredCategory._videoList = items
                    list.add(filteredCategory)
                }

                expandableAdapter?.filterItems(list)
                val count = expandableAdapter?.getGroupCount() ?: 0
                for (i in 0 until count) {
                    expListView.expandGroup(i)
                }
            }
        }
    }

    /**
     * Pops one pushed screen if there is one and stops there. Otherwise it hides search and back
     * and returns the grid after 500 ms, instantly when noAnim is set.
     */
    fun onBackClicked(noAnim: Boolean = false) {
        main()!!.hideKeyboard()
        main()!!.hideCustomKeyboard()
        if (fragmentsStack.size > 0) {
            popStack()
            return
        } else {
            main()?.hideSearch()
            hideBack()
        }
        handler.postDelayed({
            gridAdapter?.showItems()

            showGridHideList(noAnim)
            main()?.setTitle(Config.topText)
        }, 500)
    }

    /**
     * Forwards the new status to a subscription screen on top, then refreshes all three adapters
     * so their rows redraw.
     */
    fun updateSubscriptionStatus() {
        if (fragmentsStack.size > 0 && fragmentsStack.last() is SubscriptionFragment) {
            (fragmentsStack.last() as SubscriptionFragment).updateSubscriptionStatus()
        }

        if (listView != null) {
            adapter?.notifyDataSetChanged()
        }
        if (expListView != null) {
            expandableAdapter?.notifyDataSetChanged()
        }
        if (gridView != null) {
            gridAdapter?.notifyDataSetChanged()
        }
    }
}
