/*
 * The main screen activity hosts four content sections that are switched from a bottom tab bar.
 * Each switch shows one section view from the layout, hides the other three, and fades the toolbar
 * and status bar to that section's colour. onCreate wires up the toolbar, search view, filter
 * spinner and help and ask buttons, and starts billing. It then either follows a view intent's
 * query parameters into a section or arms a popup flow. Each onResume rechecks the subscription
 * and may show a sign-up dialog or request news and tips, whose callbacks meet in
 * checkIfDataLoaded to show at most one dialog. onBackPressed checks search, the custom keyboard
 * and the back state in a fixed order.
 */
package com.renvavik.android.activities

import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.InputType
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat

import com.andexert.library.RippleView
import com.google.firebase.analytics.FirebaseAnalytics
import com.renvavik.android.R
import com.renvavik.android.fragments.AppFragment
import com.renvavik.android.fragments.CalendarFragment
import com.renvavik.android.fragments.DiveGeneratorFragment
import com.renvavik.android.fragments.FormationsFragment
import com.renvavik.android.fragments.HelpFragment
import com.renvavik.android.fragments.NewsFragment
import com.renvavik.android.fragments.SettingsFragment
import com.renvavik.android.fragments.SignUpDialog
import com.renvavik.android.fragments.TipDialog
import com.renvavik.android.fragments.VideosFragment
import com.renvavik.android.fragments.WhatsNewDialog
import com.renvavik.android.models.WhatsNewEntry
import com.renvavik.android.timer.TimerFragment
import com.renvavik.android.utils.AdvertManager
import com.renvavik.android.utils.AppLog
import com.renvavik.android.utils.AssetFileManager
import com.renvavik.android.utils.BillingHelper
import com.renvavik.android.utils.Cache
import com.renvavik.android.utils.Config
import com.renvavik.android.utils.CustomKeyboardView
import com.renvavik.android.utils.HardCacheArchive
import com.renvavik.android.utils.Network
import com.renvavik.android.utils.Prefs
import com.renvavik.android.utils.anim


/**
 * Hosts the section views and the shared toolbar; public members such as videoFragment, showBack,
 * hideBack, scrollViewCallback and the keyboard helpers stay open to callers outside this class.
 */
class MainActivity : BaseActivity() {

    var assetFileManager: AssetFileManager? = null
    lateinit var searchView: SearchView
    private var bottomBar: BottomBar? = null
    var imageBack: ImageView? = null
    var toolbar: Toolbar? = null
    private var calendarFragment: CalendarFragment? = null
    private var newsFragment: NewsFragment? = null
    var videoFragment: VideosFragment? = null
    private var settingsFragment: SettingsFragment? = null
    /**
     * Set when the calendar, news or settings tab is chosen while the search view is visible, so
     * that returning to the videos tab shows search again; the videos branch clears it once used.
     */
    private var shouldRestoreSearch: Boolean = false

    /**
     * The help-button ripple loop, built in initToolBar; showHelpAnimation posts it and
     * stopHelpAnimation removes it.
     */
    private var runnable: Runnable? = null
    /**
     * True between showBack and hideBack; onBackPressed uses it to send the back key to the videos
     * section instead of the default behaviour.
     */
    private var canBack: Boolean = false
    var title: TextView? = null
    /**
     * Ten minutes in milliseconds (600000); a news or tip popup appears only when more than this
     * has passed since the time Prefs holds for the last dialog.
     */
    private val dialogTimeout = 10 * 60 * 1000
    /**
     * Guards showControls and hideControls so that a stream of scroll events in one direction
     * starts the slide animation only once.
     */
    private var controlsVisible: Boolean = true
    /**
     * A Handler built without a looper binds to the thread that creates the activity; it runs the
     * delayed title swap, the posted deep-link navigation and the subscription polling.
     */
    var handler = Handler()
    private var analytics: FirebaseAnalytics? = null
    /**
     * Delay of 60000 ms between the rechecks done by checkSubscriptionRunnable.
     */
    private var checkSubscriptionTime = 60 * 1000L
    /**
     * Calls checkSubscriptionStatus and then reposts itself, so once posted it repeats every
     * checkSubscriptionTime until removed from handler.
     */
    private lateinit var checkSubscriptionRunnable: Runnable
    /**
     * When true, expanding the search view also shows the filter spinner.
     */
    var needDropDown: Boolean = false
    /**
     * Scrolling down hides the toolbar and bottom bar, scrolling up brings them back.
     */
    val scrollViewCallback = ScrollViewCallback { isScrollDown ->
        if (isScrollDown)
            hideControls()
        else
            showControls()
    }

    /**
     * Replaced wholesale by each getWhatsNews response; processWhatsNew filters a copy, so this
     * list keeps the full response.
     */
    private var news = ArrayList<WhatsNewEntry>()
    /**
     * Start colour of the next toolbar fade; because it begins transparent, the first tab
     * selection fades in from transparent.
     */
    private var currentColor: Int = Color.TRANSPARENT

    /**
     * Both flags are reset by requestPopupData, set by its network callbacks, and read by
     * isExpectedDataLoaded.
     */
    private var tipsLoaded = false
    private var newsLoaded = false

    /**
     * True only when onCreate saw an intent whose action is not ACTION_VIEW; onResume requests
     * popup data only in that case.
     */
    private var shouldLaunchPopupDataMonitor = false
    /**
     * Used first in, first out: onRequestPermissionsResult answers and removes index 0, whatever
     * the request code was.
     */
    private val permissionsCallbackStack = arrayListOf<(Boolean) -> Unit>()
    private var helpAnimationHandler: Handler = Handler()
    /**
     * Y position of the custom keyboard once it has been pushed below its laid-out place;
     * showCustomKeyboard resets y to this value before sliding up.
     */
    var initKeyBoardPoint: Float = 0f
    fun analytics() = analytics
    lateinit var mKeyboardView: CustomKeyboardView
    /**
     * Window y of the video container's top edge, captured once after the first layout; it is 0
     * before that.
     */
    var topPx = 0

    /**
     * Fades the title out, then after a fixed 200 ms (not scaled by anim) swaps the text and fades
     * it back in; overlapping calls each schedule a swap, so the last one posted wins.
     */
    fun setTitle(text: String) {
        title?.animate()?.alpha(0f)?.setDuration(anim(200))?.start()
        handler.postDelayed({
            title?.text = text
            title?.animate()?.alpha(1f)?.setDuration(anim(200))?.start()
        }, 200)
    }

    /**
     * Slides both bars back to translationY 0; the bottom bar takes 600 against the toolbar's 500.
     */
    fun showControls() {
        if (!controlsVisible) {
            toolbar?.animate()?.translationY(0f)?.setDuration(anim(500))?.start()
            bottomBar?.animate()?.translationY(0f)?.setDuration(anim(600))?.start()
            controlsVisible = true
        }
    }

    /**
     * The toolbar moves up by its bottom coordinate, so it clears the top edge completely (bottom
     * 168 px gives -168); the bottom bar moves down by its own height.
     */
    fun hideControls() {
        if (controlsVisible) {
            toolbar?.animate()?.translationY(-(toolbar?.bottom ?: 0).toFloat())?.setDuration(anim(500))?.start()
            bottomBar?.animate()?.translationY((bottomBar?.height ?: 0).toFloat())?.setDuration(anim(600))?.start()
            controlsVisible = false
        }
    }

    //Get necessary data to display a popup dialog: news and tip
    private fun requestPopupData() {

        // Cleared before the requests so a true left over from an earlier round cannot let
        // checkIfDataLoaded act on stale data.
        tipsLoaded = false
        newsLoaded = false

        val prefs = Prefs(this)

        // Tips are fetched only when Prefs wants one; otherwise tipsLoaded stays false, which
        // isExpectedDataLoaded accepts because it asks needToShowTip again.
        if (prefs.needToShowTip()) {

            // The failure callbacks are empty, so if a required request fails, checkIfDataLoaded
            // is not reached from it and no popup appears this round.
            Network.getTips({ tips ->
                prefs.setTips(tips)
                tipsLoaded = true
                checkIfDataLoaded()
            }, { })
        }

        // News is always requested; when no tip is needed, this callback alone completes the
        // round.
        Network.getWhatsNews({ result ->
            news = result
            newsLoaded = true
            checkIfDataLoaded()
        }, { })
    }

    //Check if received all necessary data to display a popup dialog
    private fun checkIfDataLoaded() {

        //Don't show anything if activity is finishing
        if (isFinishing) {
            return
        }

        // Both callbacks call this, so the one that arrives first normally stops here and the
        // second one proceeds.
        if (isExpectedDataLoaded()) {

            AppLog.logEvent("isExpectedDataLoaded is true")

            val prefs = Prefs(this)
            // Example: the last dialog was 5 minutes ago, 300000 ≤ 600000, so nothing is shown; at
            // 11 minutes the check passes.
            val dialogShouldBeShown =
                (System.currentTimeMillis() - Prefs(this).getLastDialogShown()) > dialogTimeout
            if (dialogShouldBeShown) {

                AppLog.logEvent("dialogShouldBeShown is true")

                // News outranks tips; a tip is shown only when no unseen news entry is left.
                val newsItems = processWhatsNew()
                if (newsItems.size > 0) {
                    AppLog.logEvent("Showing what's new")
                    // show() can throw IllegalStateException once the activity state is saved. The
                    // dialog is then skipped, and neither the entry nor lastDialogShown is marked
                    // because those calls sit after show().
                    try {
                        val whatsNewDialog = WhatsNewDialog(newsItems)
                        whatsNewDialog.show(fragmentManager, "")
                        // The newest entry sits at index 0 after processWhatsNew, so storing its
                        // id makes the next round filter it out.
                        prefs.setLastNews(newsItems[0].id)
                        ForegroundHelper.updateLastDialogShown(this)
                    } catch (e: IllegalStateException) {
                        //Ignore exception
                    }
                } else if (prefs.needToShowTip()) {
                    AppLog.logEvent("Showing Tips")
                    Log.v("TAG", "need show TIP")
                    // As in the news branch, a failed show leaves lastDialogShown unchanged.
                    try {
                        TipDialog().show(fragmentManager, "TipDialog")
                        ForegroundHelper.updateLastDialogShown(this)
                    } catch (e: IllegalStateException) {
                        //Ignore exception
                    }
                }
            }
        }
    }

    /**
     * News is always required; tips are required only while Prefs says a tip should be shown.
     */
    private fun isExpectedDataLoaded(): Boolean {
        if (!newsLoaded) {
            return false
        }
        if (!tipsLoaded && Prefs(this).needToShowTip()) {
            return false
        }
        return true
    }

    /**
     * Returns zero or one entry: the highest id among the news, and only if it is newer than the
     * last one seen. Example: ids [3, 7, 5] with last seen 5 sort to [7, 5, 3], trim to [7], and 7
     * > 5 keeps it; with last seen 7 the result is empty.
     */
    private fun processWhatsNew(): ArrayList<WhatsNewEntry> {

        val prefs = Prefs(this)

        AppLog.logEvent("What's new got " + news.size + " entries")

        // Works on a copy so the news field keeps its order and size.
        val unseenNews = ArrayList(news)

        // Subtracting the second id from the first sorts by id in descending order, so the newest
        // entry comes first.
        unseenNews.sortWith(Comparator({ news1, news2 ->
            news2.id - news1.id
        }))

        if (unseenNews.size > 1) {
            unseenNews.subList(1, unseenNews.size).clear()
        }

        unseenNews.removeAll { item -> item.id <= prefs.getLastNews() }

        AppLog.logEvent("What's new unwatched " + unseenNews.size + " entries")

        return unseenNews
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AdvertManager.init(this)
        setContentView(R.layout.activity_main)

        mKeyboardView = findViewById(R.id.keyboardview) as CustomKeyboardView
        // The listener removes itself so the shift happens once: the keyboard is pushed down by
        // its own height so it starts hidden below its place (laid out at y 1200 with height 600,
        // it moves to 1800), and that y is recorded.
        mKeyboardView.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                mKeyboardView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                mKeyboardView.y = mKeyboardView.y + mKeyboardView.height
                initKeyBoardPoint = mKeyboardView.y
            }
        })

        val container = findViewById<FrameLayout>(R.id.videoFragmentContainer)
        // Read after the first layout because getLocationInWindow has no real position before it;
        // the listener removes itself so the value is captured once.
        container.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {

            override fun onGlobalLayout() {
                container.viewTreeObserver.removeOnGlobalLayoutListener(this)
                val location = IntArray(2)
                container.getLocationInWindow(location)
                topPx = location[1]

            }
        })

        analytics = FirebaseAnalytics.getInstance(this)

        // On Lollipop and later these flags let the window paint its own status bar colour, which
        // setToolbarColor then animates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }

        assetFileManager = AssetFileManager(this)

        toolbar = findViewById(R.id.toolbar)
        // The action bar's own title is emptied so only the custom title TextView shows text.
        if (toolbar != null) {
            toolbar?.title = ""
        }
        setSupportActionBar(toolbar)
        if (toolbar != null) {
            title = toolbar?.findViewById(R.id.toolbarTitle)
        }

        // Must run after toolbar and title are assigned, since it looks up views inside the
        // toolbar; it also assigns the lateinit searchView that onBackPressed, hideSearch and
        // searchVisible need.
        initToolBar()

        imageBack = toolbar?.findViewById(R.id.imageBack)
        // The cast throws NullPointerException if the layout has no such view.
        imageBack as ImageView
        imageBack?.setOnClickListener { onBackClicked() }

        bottomBar = findViewById(R.id.bottomBar)
        // Tab positions match the deep-link mapping below, 1 news, 2 calendar and 3 settings,
        // which leaves 0 for videos; Config gives each tab its colour by position.
        for (i in 0..3) {
            bottomBar!!.getTabAtPosition(i).barColorWhenSelected = Config.getTabBarColour(i)
        }
        bottomBar!!.updateBackgroundColor()
        // Reselecting the videos tab clears that section's stack; reselecting any other tab does
        // nothing.
        bottomBar?.setOnTabReselectListener { tabId ->
            if (tabId == R.id.tab_videos) {
                if (videoFragment != null) {
                    videoFragment?.clearStack()
                }
            }
        }
        bottomBar!!.setTabTitleTypeface(ResourcesCompat.getFont(this, R.font.font_regular))

        toolbar?.findViewById<View>(R.id.action_ask) as View
        // Every branch builds a new section object, but setContentFragment uses it only for its
        // type and shows the matching view it finds in the layout.
        bottomBar?.setOnTabSelectListener { tabId ->
            when (tabId) {
                R.id.tab_calendar -> {
                    Log.d("Rhythm101", "onTabSelectListener: tab_calendar")

                    // Remembers that search was open so that the videos branch can show it again.
                    if (searchVisible) {
                        shouldRestoreSearch = true
                    }

                    hideSearch()
                    setContentFragment(CalendarFragment(this))
                    hideBack()
                    setToolbarColor(Config.getNavBarColour(2))
                    showToolbar()
                }
                R.id.tab_videos -> {
                    Log.d("Rhythm101", "onTabSelectListener: tab_videos")

                    // Videos is the only tab that restores search; the other branches hide it.
                    if (shouldRestoreSearch) {
                        shouldRestoreSearch = false
                        showSearch()
                    }

                    // Unlike the other branches this one does not call hideBack;
                    // setContentFragment shows the back image again when the videos section has
                    // content open.
                    setContentFragment(VideosFragment(this))
                    setToolbarColor(Config.getNavBarColour(0))
                    showToolbar()
                }
                R.id.tab_news -> {
                    Log.d("Rhythm101", "onTabSelectListener: tab_news")

                    if (searchVisible) {
                        shouldRestoreSearch = true
                    }

                    hideSearch()
                    setContentFragment(NewsFragment(this))
                    setToolbarColor(Config.getNavBarColour(1))
                    showToolbar()

                }

                R.id.tab_settings -> {
                    Log.d("Rhytm101", "onTabSelectListener: tab_settings")

                    if (searchVisible) {
                        shouldRestoreSearch = true
                    }

                    hideSearch()
                    setContentFragment(SettingsFragment(this))
                    hideBack()
                    setToolbarColor(Config.getNavBarColour(3))
                    showToolbar()
                }
            }
        }

        HardCacheArchive.open(this)

        // Assigned before initBilling, so the callback is in place when billing starts; it passes
        // status changes on to the videos section.
        BillingHelper.updateSubscriptionStatus = { updateSubscriptionStatus() }
        BillingHelper.initBilling(this)

        checkSubscriptionRunnable = Runnable {

            BillingHelper.checkSubscriptionStatus(this)

            handler.postDelayed(checkSubscriptionRunnable, checkSubscriptionTime)
        }


        // Deep link: s names the section and p is a path split on underscores. Example:
        // s=news&p=12_3 selects tab 1 and posts navigateToContent(["12", "3"]) to the news
        // section. Without p nothing is navigated.
        val uri = intent?.data
        if (Intent.ACTION_VIEW == intent?.action) {

            var section: String? = null

            // A deep-link launch turns off the popup flow for this activity and stamps the last
            // dialog time.
            shouldLaunchPopupDataMonitor = false
            ForegroundHelper.updateLastDialogShown(this)

            if (uri != null) {
                section = uri.getQueryParameter("s")
            }

            if (uri != null) {
                val path = uri.getQueryParameter("p")
                if (path != null) {

                    val paths = path.split("_")

                    if (section != null) {
                        when (section) {
                            "events" -> {
                                bottomBar?.selectTabAtPosition(2)
                                // Posted so it runs after onCreate returns, reading the field at
                                // that moment; if the field is still null, the safe call does
                                // nothing.
                                handler.post { calendarFragment?.navigateToContent(paths) }
                                // Returning skips only the videos fallback below.
                                return
                            }
                            "news" -> {
                                bottomBar?.selectTabAtPosition(1)
                                handler.post { newsFragment?.navigateToContent(paths) }
                                return
                            }
                            "settings" -> {
                                // The settings link ignores the path.
                                bottomBar?.selectTabAtPosition(3)
                                return
                            }
                        }
                    }
                    // A missing or unknown section sends the path to the videos section.
                    handler.post { videoFragment?.navigateToContent(paths) }
                }
            }
        } else {

            shouldLaunchPopupDataMonitor = true
        }
    }


    private fun updateSubscriptionStatus() {
        videoFragment?.updateSubscriptionStatus()
    }

    override fun onResume() {
        super.onResume()

        // When an advert file was opened before leaving, the ad of that name is checked again on
        // return.
        if (AdvertManager.wasFileOpened) {
            AdvertManager.checkAds(AdvertManager.lastAdName)
        }

        BillingHelper.checkSubscriptionStatus(this)
        settingsFragment?.showRestoreButton()

        // Restarts the help ripple that onPause stopped, chosen by the top of the videos stack:
        // the generator and formations screens use the generator flag, the timer screen uses the
        // timer flag.
        val size = videoFragment?.fragmentsStack?.size ?: 0
        if (size > 0) {
            when (videoFragment?.fragmentsStack?.last()) {
                is DiveGeneratorFragment -> showHelpAnimation(true)
                is FormationsFragment -> showHelpAnimation(true)
            }
            when (videoFragment?.fragmentsStack?.last()) {
                is TimerFragment -> showHelpAnimation(false)
            }
        }
        // Popups run only when ForegroundHelper allows it; this return also skips the sign-up
        // dialog.
        if (!ForegroundHelper.getShouldMonitorPopupData()) {
            return
        }

        // The sign-up dialog takes precedence; when it is shown, no popup data is requested on
        // this resume.
        if (Prefs(this).needToShowSignUp()) {
            AppLog.logEvent("Show Sign Up dialog")
            Log.v("TAG", "need show SIGNUP")
            SignUpDialog().show(fragmentManager, "SignUpDialog")
            ForegroundHelper.updateLastDialogShown(this)
        } else if (shouldLaunchPopupDataMonitor && ForegroundHelper.getShouldMonitorPopupData()) {
            AppLog.logEvent("Request popup data")
            requestPopupData()
        }
    }

    // Back image in the toolbar steps back inside the videos section
    private fun onBackClicked() {
        videoFragment?.onBackClicked()


    }

    override fun onBackPressed() {
        // Back is handled in this order: an expanded search, then a visible custom keyboard, then
        // the back state, and only then the default behaviour.
        if (!searchView.isIconified) {
            // Clearing the query fires onQueryTextChange with an empty string, so the videos
            // filter resets before search collapses.
            searchView.setQuery("", false)
            searchView.isIconified = true
            title?.visibility = View.VISIBLE
            imageBack?.visibility = View.VISIBLE
        } else if (mKeyboardView.visibility == View.VISIBLE) {
            hideCustomKeyboard()
        } else if (canBack) {
            videoFragment?.onBackClicked()
        } else {
            if (!searchView.isIconified) {
                searchView.isIconified = true
                title?.visibility = View.VISIBLE
                imageBack?.visibility = View.VISIBLE
            } else {
                // Reached with search collapsed, the custom keyboard hidden and canBack false; the
                // videos section gets to handle its timer keyboard before the default back
                // behaviour.
                videoFragment?.checkTimerKeyboard()
                super.onBackPressed()
            }
        }
    }

    /**
     * Fades the back image in while rotating it to 180 degrees, turns on canBack, and sets the
     * toolbar to the videos colour (index 0), since only that section shows a back button.
     */
    fun showBack(darkIcon: Boolean = false) {
        val icon = if (darkIcon) R.drawable.x_dark else R.drawable.x

        imageBack?.setImageResource(icon)
        imageBack?.animate()?.alpha(1f)?.rotation(180f)?.setDuration(anim(500))?.start()
        imageBack?.isEnabled = true
        canBack = true
        setToolbarColor(Config.getNavBarColour(0))
        showToolbar()
    }

    override fun onPause() {
        super.onPause()
        // Ends the ripple loop while paused; onResume starts it again for the current screen.
        stopHelpAnimation()
    }

    /**
     * Reverses showBack's animation to alpha 0 and rotation 0 and disables clicks, so an invisible
     * image cannot trigger back.
     */
    fun hideBack() {
        imageBack?.animate()?.alpha(0f)?.rotation(0f)?.setDuration(anim(500))?.start()
        imageBack?.isEnabled = false
        canBack = false
    }

    /**
     * Does not move the toolbar: it resets the title colour and shows the ask button only when
     * Config has a title for it; the cast throws if the toolbar or the view is missing.
     */
    fun showToolbar() {
        val actionAsk = toolbar?.findViewById(R.id.action_ask) as View
        title?.setTextColor(Config.navBarTitleColour)
        if (Config.askRhythmButtonTitle != null) {
            actionAsk.visibility = View.VISIBLE
        } else {
            actionAsk.visibility = View.GONE
        }
    }

    /**
     * Hides only the ask button and resets the title colour; the toolbar itself stays in place.
     */
    fun hideToolbar() {
        val actionAsk = toolbar?.findViewById(R.id.action_ask) as View
        actionAsk.visibility = View.GONE
        title?.setTextColor(Config.navBarTitleColour)
    }

    private fun setToolbarColor(newColor: Int) {
        // Fades from currentColor to newColor over a fixed 500 ms, painting each frame on the
        // toolbar and, on Lollipop and later, the status bar.
        val colorAnimation = ValueAnimator.ofObject(ArgbEvaluator(), currentColor, newColor)
        colorAnimation.duration = 500
        colorAnimation.addUpdateListener { animator ->
            val intValue = animator.animatedValue as Int
            toolbar?.setBackgroundColor(intValue)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.statusBarColor = intValue
            }
        }
        colorAnimation.start()
        // Set to the target at once rather than at the end, so a call made during a fade starts
        // from the previous target, not from the colour on screen.
        currentColor = newColor
    }

    private fun setContentFragment(fragment: AppFragment) {
        // The four section views are looked up by id on every call and stored in the fields, so
        // those fields stay null until the first tab selection.
        val foundVideoFragment = findViewById<VideosFragment>(R.id.videoFragment)
        calendarFragment = findViewById(R.id.calendarFragment)
        newsFragment = findViewById(R.id.newsFragment)
        settingsFragment = findViewById(R.id.settingsFragment)
        if (fragment is VideosFragment) {
            videoFragment = foundVideoFragment

            // Returns early when videos is already showing, which also skips init, resume, the
            // title and showControls.
            if (videoFragment?.visibility == View.VISIBLE) return
            calendarFragment?.visibility = View.GONE
            newsFragment?.visibility = View.GONE
            settingsFragment?.visibility = View.GONE
            videoFragment?.visibility = View.VISIBLE
            videoFragment?.init()
            videoFragment?.resume()

            // shown true means the section has content open, so the back image is shown and the
            // right-hand buttons follow the top of the stack; otherwise the top-level title from
            // Config is used.
            if (videoFragment?.shown != null && videoFragment?.shown == true) {
                showBack()
                // The -1 default fails the size check, so a missing stack sets no buttons.
                val size = videoFragment?.fragmentsStack?.size ?: -1
                if (size > 0) {
                    if (videoFragment?.fragmentsStack?.last() is HelpFragment) {
                        hideAllRightButtons()
                    }
                    if (videoFragment?.fragmentsStack?.last() is DiveGeneratorFragment) {
                        showDiveGeneratorHelpBtn()
                    }
                    if (videoFragment?.fragmentsStack?.last() is FormationsFragment) {
                        showDiveGeneratorHelpBtn()
                    }
                    if (videoFragment?.fragmentsStack?.last() is TimerFragment) {
                        showTimerBtns()
                    }
                }
                val sectionName = videoFragment?.sectionName
                if (sectionName != null) {
                    setTitle(sectionName)
                }
            } else {
                setTitle(Config.topText)
            }
        } else if (fragment is CalendarFragment) {
            // Resets the right-hand buttons (ask shown, help and share hidden) before the
            // visibility check, so it runs even when the calendar is already showing.
            hideDiveGeneratorHelpBtn()
            if (calendarFragment?.visibility == View.VISIBLE) return
            calendarFragment?.visibility = View.VISIBLE

            newsFragment?.visibility = View.GONE
            settingsFragment?.visibility = View.GONE
            videoFragment?.visibility = View.GONE
            calendarFragment!!.init()
            calendarFragment?.resume()
            setTitle(getString(R.string.calendar))
        } else if (fragment is NewsFragment) {
            hideDiveGeneratorHelpBtn()
            if (newsFragment?.visibility == View.VISIBLE) return
            calendarFragment?.visibility = View.GONE
            newsFragment?.visibility = View.VISIBLE

            settingsFragment?.visibility = View.GONE
            videoFragment?.visibility = View.GONE
            newsFragment!!.init()
            newsFragment?.resume()
            setTitle(getString(R.string.news))
        } else if (fragment is SettingsFragment) {
            hideDiveGeneratorHelpBtn()
            if (settingsFragment?.visibility == View.VISIBLE) return
            calendarFragment?.visibility = View.GONE
            newsFragment?.visibility = View.GONE
            settingsFragment?.visibility = View.VISIBLE

            videoFragment?.visibility = View.GONE
            settingsFragment!!.init()
            setTitle(getString(R.string.settings))

        }
        // Every switch that is not cut short by an early return ends with both bars visible.
        showControls()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An interrupted request delivers empty results, treated as not granted
        val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        if (permissionsCallbackStack.size > 0) {
            // Answers the oldest pending callback and then removes it; with no callback waiting,
            // the result is dropped.
            permissionsCallbackStack[0].invoke(granted)
            permissionsCallbackStack.removeAt(0)
        }
    }

    /**
     * Stops any running loop first so two loops never stack, then starts the ripple after 2 s only
     * if the matching help has not been marked as seen. Example: the first visit to the timer
     * finds isTimerHelpShowed false, so the ripple starts at 2 s and repeats every 2 s.
     */
    fun showHelpAnimation(isGeneratorFragment: Boolean) {
        stopHelpAnimation()
        val prefs = Prefs(this@MainActivity)
        var isShowed: Boolean
        if (isGeneratorFragment) {
            isShowed = prefs.isGeneratorHelpShowed()
            if (!isShowed) {
                helpAnimationHandler.postDelayed(runnable, 2000)
            }
        } else {
            isShowed = prefs.isTimerHelpShowed()
            if (!isShowed) {
                helpAnimationHandler.postDelayed(runnable, 2000)
            }
        }
    }

    fun stopHelpAnimation() {
        // Removing the pending post ends the loop, because the runnable only keeps going by
        // reposting itself.
        helpAnimationHandler.removeCallbacks(runnable)
    }

    private fun initToolBar() {
        val spinner = toolbar?.findViewById(R.id.spinner) as Spinner
        spinner.setPopupBackgroundResource(R.drawable.popup_background)
        // Any change of filter reruns the videos filter with the current search text.
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {

            override fun onItemSelected(parent: AdapterView<*>?, selectedItemView: View?, position: Int, id: Long) {
                videoFragment?.filterCategories(searchView.query.toString())
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }
        val mArrayAdapter = ArrayAdapter.createFromResource(this, R.array.spinnerFilterItems, R.layout.item_spinner)
        mArrayAdapter.setDropDownViewResource(R.layout.item_spin)
        spinner.adapter = mArrayAdapter
        // Index 4 is the default, which selectedLeague maps to 100.
        spinner.setSelection(4)

        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        searchView = toolbar?.findViewById(R.id.action_search) as SearchView
        searchView.setSearchableInfo(searchManager
                .getSearchableInfo(componentName))
        // An unlimited max width lets the expanded search view take the full toolbar width.
        searchView.setMaxWidth(Integer.MAX_VALUE)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

            override fun onQueryTextSubmit(query: String): Boolean {
                // Returning true marks the submit as handled, so SearchView does not start its own
                // search action; filtering already happens as the user types.
                return true
            }

            override fun onQueryTextChange(query: String): Boolean {
                // Filters on every keystroke; returning false leaves SearchView's default
                // suggestion behaviour in place.
                videoFragment?.filterCategories(query)
                return false
            }
        })
        // Expanding search hides the title and back image; the spinner appears only when
        // needDropDown is set.
        searchView.setOnSearchClickListener {
            if (needDropDown) {
                spinner.visibility = View.VISIBLE
            }
            title?.visibility = View.GONE
            imageBack?.visibility = View.GONE
        }
        // Restores the title and back image; returning false lets SearchView clear and collapse
        // itself as usual.
        searchView.setOnCloseListener {
            spinner.visibility = View.GONE
            title?.visibility = View.VISIBLE
            imageBack?.visibility = View.VISIBLE
            false
        }
        val searchTextView = searchView.findViewById<SearchView.SearchAutoComplete>(R.id.search_src_text)
        // Only GO hides the keyboard, but returning true consumes every editor action.
        searchTextView.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_GO -> hideKeyboard()
            }
            true
        }

        // The double bang throws if the toolbar or help button is missing, so this method needs
        // both in the layout.
        val actionBtnHelp = toolbar?.findViewById<RippleView>(R.id.action_help)!!
        actionBtnHelp.setOnClickListener {
            // After 400 ms, the section named exactly "Dive Generator" gets the generator manual
            // and flag; any other section name gets the timer manual and sets the timer flag. Both
            // stop the ripple and push the help screen onto the videos stack.
            handler.postDelayed({
                val prefs = Prefs(this@MainActivity)
                val helpFragment: HelpFragment

                if (videoFragment?.sectionName == "Dive Generator") {
                    prefs.setGeneratorHelpShowed(true)
                    stopHelpAnimation()
                    helpFragment = HelpFragment(this@MainActivity, "Dive Generator instructions.pdf")
                    helpFragment.init()
                    videoFragment?.addFragmentToStack(helpFragment)
                    hideAllRightButtons()
                } else {
                    prefs.setTimerHelpShowed(true)
                    stopHelpAnimation()
                    helpFragment = HelpFragment(this@MainActivity, "Dive Timer instructions.pdf")
                    helpFragment.init()
                    videoFragment?.addFragmentToStack(helpFragment)
                    hideAllRightButtons()
                }
            }, 400)
        }

        // Ripples the help button every 2 seconds until stopped
        runnable = Runnable {
            // The ripple starts from the centre of the button, at half its width and half its
            // height.
            actionBtnHelp.animateRipple(actionBtnHelp.width / 2f, actionBtnHelp.height / 2f)
            helpAnimationHandler.postDelayed(runnable, 2000)
        }

        val icon = findViewById<ImageView>(R.id.icn_help).drawable
        if (icon != null) {
            // mutate gives this icon its own state, so the white filter does not tint other users
            // of the same drawable.
            icon.mutate()
            icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        }
        val shareIcon = toolbar?.findViewById<ImageView>(R.id.action_share)
        val shareDrawable = shareIcon?.drawable
        if (shareDrawable != null) {
            shareDrawable.mutate()
            shareDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
        }
        shareIcon?.setOnClickListener {
        }

        val actionAsk = toolbar?.findViewById(R.id.action_ask) as View

        // Opens a mail composer through ACTION_SENDTO with a mailto: URI, filling subject,
        // recipients and body from Config; if no app handles it, the exception is caught and a
        // toast is shown instead.
        actionAsk.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View) {
                val subject = Config.askRhythmEmailTitle
                val uri = Uri.parse("mailto:")
                val intent = Intent(Intent.ACTION_SENDTO, uri)
                intent.putExtra(Intent.EXTRA_SUBJECT, subject)
                intent.putExtra(Intent.EXTRA_EMAIL, Config.askRhythmRecipients)
                intent.putExtra("exit_on_sent", true)
                intent.putExtra(Intent.EXTRA_TEXT, Config.askRhythmEmailBody)

                try {
                    startActivity(intent)
                } catch (e: Exception) {
                    Toast.makeText(this@MainActivity, "Please install and configure an email application first.", Toast.LENGTH_SHORT).show()
                }

            }
        })


        val askButtonLabel = if (toolbar != null)
            toolbar?.findViewById<TextView>(R.id.ask_button_label)
        else
            null
        // Same rule as showToolbar: without a configured title, the ask button stays hidden.
        if (Config.askRhythmButtonTitle != null) {
            askButtonLabel?.text = Config.askRhythmButtonTitle
        } else {
            actionAsk.visibility = View.GONE
        }

        // Runs on every initToolBar call, once per onCreate: fresh adverts are stored in the cache
        // and then AdvertManager reloads them.
        Network.getAds { ads ->
            val cache = Cache.get(this)
            cache.setAdverts(this, ads)
            AdvertManager.setAds()
        }
    }


    /**
     * Has the same effect as showDiveGeneratorHelpBtn: ask hidden, help shown, share left as it
     * was.
     */
    fun showTimerBtns() {
        toolbar?.findViewById<View>(R.id.action_ask)?.visibility = View.GONE
        toolbar?.findViewById<View>(R.id.action_help)?.visibility = View.VISIBLE
    }

    fun hideShareBtn() {
        toolbar?.findViewById<View>(R.id.action_share)?.visibility = View.GONE
    }

    fun showDiveGeneratorHelpBtn() {
        toolbar?.findViewById<View>(R.id.action_ask)?.visibility = View.GONE
        toolbar?.findViewById<View>(R.id.action_help)?.visibility = View.VISIBLE
    }

    /**
     * The default button set for the calendar, news and settings sections.
     */
    fun hideDiveGeneratorHelpBtn() {
        toolbar?.findViewById<View>(R.id.action_ask)?.visibility = View.VISIBLE
        toolbar?.findViewById<View>(R.id.action_help)?.visibility = View.GONE
        toolbar?.findViewById<View>(R.id.action_share)?.visibility = View.GONE
    }

    fun hideAllRightButtons() {
        toolbar?.findViewById<View>(R.id.action_ask)?.visibility = View.GONE
        toolbar?.findViewById<View>(R.id.action_help)?.visibility = View.GONE
        toolbar?.findViewById<View>(R.id.action_share)?.visibility = View.GONE
    }

    private val searchVisible: Boolean
        get() = searchView.visibility == View.VISIBLE

    fun showSearch() {
        // Only makes the view visible; it stays collapsed until tapped.
        searchView.visibility = View.VISIBLE
    }

    val selectedLeague: Int
        get() {
            val spinner = toolbar?.findViewById(R.id.spinner) as Spinner
            // With an ArrayAdapter the item id equals the position, so index is the selected row
            // from 0 to 4.
            val index = spinner.selectedItemId.toInt()
            // The last spinner item (index 4) maps to 100
            return if (index == 4) 100 else index
        }

    fun hideSearch() {
        // Collapses before hiding so the search starts collapsed when shown again; the spinner is
        // hidden with it.
        searchView.isIconified = true
        searchView.visibility = View.GONE
        val spinner = toolbar?.findViewById<View>(R.id.spinner)
        spinner?.visibility = View.GONE
    }

    fun showSubscriptionFragment() {
        videoFragment?.startSubscriptionFragment()
    }

    fun hideKeyboard() {
        // Uses the focused view's window token; when nothing has focus, a new View stands in so
        // the call still has a view.
        var view = currentFocus
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        if (view == null) {
            view = View(this)
        }
        imm?.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun shareTimer() {
        videoFragment?.shareTimer()
    }

    fun hideCustomKeyboard() {
        if (mKeyboardView.visibility == View.VISIBLE) {
            // Slides the keyboard down by its height and only then marks it INVISIBLE; INVISIBLE
            // keeps its size in the layout for the next show.
            mKeyboardView.animate().translationYBy(mKeyboardView.height.toFloat()).withEndAction {
                mKeyboardView.visibility = View.INVISIBLE
            }
        }
    }

    fun showCustomKeyboard(v: View?) {
        if (mKeyboardView.visibility == View.INVISIBLE) {
            // y is reset to the recorded hidden position before the slide up, so repeated relative
            // moves cannot drift.
            mKeyboardView.y = initKeyBoardPoint
            mKeyboardView.visibility = View.VISIBLE
            mKeyboardView.animate().translationYBy(-mKeyboardView.height.toFloat())
        }
        // Hides the system keyboard for the given view so only the custom one shows; a null view
        // skips this.
        if (v != null)
            (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .hideSoftInputFromWindow(v.windowToken, 0)
    }

    /**
     * Lets the field take focus without the system keyboard, using API-level branches; on N and
     * later a click also hides the system keyboard, while below Lollipop the field is only made
     * selectable with a visible cursor.
     */
    fun disableSoftInputFromAppearing(editText: EditText) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            editText.setRawInputType(InputType.TYPE_NULL)
            editText.setInputType(InputType.TYPE_CLASS_NUMBER)
            editText.setShowSoftInputOnFocus(false)
            editText.setOnClickListener {
                hideKeyboard()
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            editText.setInputType(InputType.TYPE_CLASS_NUMBER)
            editText.setShowSoftInputOnFocus(false)
            editText.setOnClickListener {
                hideKeyboard()
            }
            editText.setRawInputType(InputType.TYPE_CLASS_NUMBER)
            editText.setTextIsSelectable(true)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            editText.setShowSoftInputOnFocus(false)
        } else {
            editText.setRawInputType(InputType.TYPE_CLASS_TEXT)
            editText.setCursorVisible(true)
            editText.setTextIsSelectable(true)
        }
    }
}

/**
 * Debug logging of any value.
 */
fun log(value: Any?) {
    // Kotlin's toString on a null Any? gives "null", so null values log without throwing.
    Log.d("Rhythm101", value.toString())
}

/**
 * The action bar height of the context's theme, in pixels.
 */
fun Context.toolbarHeight(): Int {
    val typedValue = TypedValue()
    theme.resolveAttribute(androidx.appcompat.R.attr.actionBarSize, typedValue, true)
    // Converts the resolved dimension to whole pixels for the current display; for example 56dp at
    // density 3.0 gives 168 px.
    return TypedValue.complexToDimensionPixelSize(typedValue.data, resources.displayMetrics)
}
