/*
 * Runs a stopwatch view for timing a dive sequence. On start, the dive title becomes a cycling
 * list of formation labels, and each touch records a point with lap and elapsed times. A sound
 * plays once the working time runs out. init must run first: it inflates the layout, wires the
 * buttons, list and custom keyboard, and readies the two sound players. runTimer, stop, the reset
 * handler and updateTimerState share the run flags, timerMillis, curItems and curIndex, and
 * getText and getFile export the recorded points as comma-separated text.
 */
package com.renvavik.android.timer

import android.app.Activity
import android.content.Context
import android.media.MediaPlayer
import android.text.Editable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatEditText
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renvavik.android.R
import com.renvavik.android.fragments.AppFragment
import com.renvavik.android.utils.CustomKeyboardView
import com.renvavik.android.utils.Prefs
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.TimeUnit
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1

class TimerFragment : AppFragment {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    lateinit var startButton: Button
    lateinit var pointButton: Button
    lateinit var resetButton: Button
    lateinit var stopButton: Button
    lateinit var shareBtn: ImageButton
    lateinit var workingTime: EditText
    lateinit var diveTitle: EditText
    lateinit var headerRow: LinearLayout
    lateinit var points: RecyclerView
    /**
     * Set in init to the system touch slop, in pixels.
     */
    var CLICK_ACTION_THRESHOLD: Int = 0
    private var adapter = PointsAdapter()
    /**
     * Elapsed time in milliseconds, advanced by 10 on each delivered tick and set back to 0 only
     * by reset, so a stopped timer keeps its value.
     */
    private var timerMillis = 0
    /**
     * Position in curItems of the label the next point receives; it wraps to 0 after the last
     * label.
     */
    var curIndex = 0
    private var timerSubscription: Subscription? = null
    /**
     * Together with isTimerRunning this gives three states: idle (both false), running, and paused
     * (stopped but not reset).
     */
    var isTimerPaused = false
    private var isTimerRunning = false
    /**
     * Cleared at the start of each run and set by the first tick past workingTimeValue, so the
     * alarm sounds once per run.
     */
    var isLimitReached = false
    /**
     * Working time in milliseconds; an entry of 35 gives 35000.
     */
    var workingTimeValue: Float = 0f
    var curStartTime: Date? = null
    /**
     * Labels built from the dive title in runTimer; only reset clears them.
     */
    var curItems = ArrayList<String>()


    lateinit var mediaPlayer: MediaPlayer
    lateinit var secondMediaPlayer: MediaPlayer

    override fun init() {
        if (initialized) return
        initialized = true
        RelativeLayout.inflate(context, R.layout.activity_timer, this)
        CLICK_ACTION_THRESHOLD = ViewConfiguration.get(context).scaledTouchSlop

        mediaPlayer = MediaPlayer()
        secondMediaPlayer= MediaPlayer()

        startButton = findViewById(R.id.startButton)
        resetButton = findViewById(R.id.resetButton)
        stopButton = findViewById(R.id.stopButton)
        pointButton = findViewById(R.id.pointButton)
        shareBtn = findViewById(R.id.btn_share)
        shareBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                main()!!.shareTimer()
            }
        })
        // The placeholder players made above are released and replaced by players for the two
        // clips: sound1 is the working-time alarm, sound2 the start and point sound.
        secondMediaPlayer.release()
        secondMediaPlayer = MediaPlayer.create(main()!!, R.raw.sound1)
        mediaPlayer.release()
        mediaPlayer = MediaPlayer.create(main()!!, R.raw.sound2)
        shareBtn.visibility = View.GONE
        workingTime = findViewById(R.id.workingTime)
        diveTitle = findViewById(R.id.diveTitle)
        headerRow = findViewById(R.id.header_row)
        // Focusing the working-time field hides the custom keyboard, which only the dive title
        // opens.
        workingTime.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                if (hasFocus) main()!!.hideCustomKeyboard()
            }
        }
        main()!!.disableSoftInputFromAppearing(diveTitle)
        // A tap on the title hides the system keyboard and, when the custom keyboard is not
        // showing, focuses the title and opens the custom keyboard 300 ms later.
        diveTitle.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                hideKeyboard(main()!!)
                if (main()!!.mKeyboardView.visibility ==
                    View.INVISIBLE) {
                    diveTitle.postDelayed(object : Runnable {
                        override fun run() {
                            diveTitle.requestFocus()
                            openKeyboard(diveTitle)
                        }
                    }, 300)
                }
            }
        })
        // Gaining focus by any route hides the system keyboard and opens the custom one after the
        // same 300 ms delay.
        diveTitle.setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                if (hasFocus) {
                    hideKeyboard(main()!!)
                    diveTitle.postDelayed(object : Runnable {
                        override fun run() {
                            diveTitle.requestFocus()
                            openKeyboard(diveTitle)
                        }
                    }, 300)
                }
            }
        })


        // Key presses on the custom keyboard arrive in mOnKeyboardActionListener below.
        main()!!.mKeyboardView.setListener(mOnKeyboardActionListener)

        points = findViewById(R.id.points)
        points.layoutManager = LinearLayoutManager(main()!!.applicationContext)
        points.itemAnimator = DefaultItemAnimator()
        // While running, a touch on a row records a point, the same as a touch on the list itself.
        adapter.onTouchDown = { view ->
            if (isTimerRunning) {
                addPoint()
            }
        }
        // When not running, a row click passes that row's title to the adapter's filter.
        adapter.onClick = { view ->
            if (!isTimerRunning) {
                val pos = points.getChildLayoutPosition(view)
                var p = adapter.pointsList[pos]
                adapter.filter(p.title)
            }
        }
        points.adapter = adapter
        // Both flags start false, so this shows the idle layout.
        updateTimerState()


        // While running, a touch records a point; when idle, it starts the timer; when paused, it
        // does nothing. Returning false leaves the event to the list for scrolling and row clicks.
        points.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        if (isTimerRunning)
                            addPoint()
                        else if (!isTimerPaused)
                            startTimer()

                    }

                }
                return false
            }
        })

        // The buttons act on ACTION_DOWN instead of on release, and return true to consume the
        // rest of the gesture.
        startButton.setOnTouchListener({ v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    startTimer()
                }
            }
            true
        })

        stopButton.setOnTouchListener({ v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    stop()
                }
            }
            true
        })

        resetButton.setOnTouchListener({ v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Reset fades the header and list out over 200 ms and clears the run state
                    // only in the end action; startTimer fades them back in.
                    headerRow.animate().alpha(0f).duration = 200
                    points.animate()
                        .alpha(0f)
                        .setDuration(200)
                        .withEndAction {
                            timerMillis = 0
                            curIndex = 0
                            curItems.clear()
                            isTimerRunning = false
                            isTimerPaused = false
                            timerSubscription?.unsubscribe()
                            adapter.clear()
                            updateTimerState()
                        }
                }
            }
            true
        })

        pointButton.setOnTouchListener({ view, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    addPoint()
                }
            }
            true
        })


        // The keyboard shows a Done action, which the listener below reacts to.
        workingTime.imeOptions = EditorInfo.IME_ACTION_DONE
        // Returning false lets the field go on with its default Done handling after the check.
        workingTime.setOnEditorActionListener({ textView, actionId, event ->

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                checkWorkingTime()
            }
            false

        })
        main()!!.showHelpAnimation(false)


    }

    // A timer leaves the window only when it is popped or its activity goes, and is never shown
    // again, so its players are released.
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        mediaPlayer.release()
        secondMediaPlayer.release()
    }

    /**
     * Rewinding to 0 before start replays the clip from the beginning, even when it is still
     * playing from the last call.
     */
    fun playSound(soundResId: Int) {
        if (soundResId == R.raw.sound1) {
            secondMediaPlayer.seekTo(0)
            secondMediaPlayer.start()
        } else {
            mediaPlayer.seekTo(0)
            mediaPlayer.start()
        }
    }

    /**
     * Records a point for the current label at the present elapsed time, flagged by whether it is
     * at or under the working time. With 35000 ms, a point at 35000 is in time and one at 35010 is
     * not. With four labels, the fifth point gets the first label again.
     */
    fun addPoint() {
        val item = curItems[curIndex]
        val curTimerMillis = timerMillis
        adapter.addPoint(item, curTimerMillis, curTimerMillis <= workingTimeValue)
        curIndex++
        if (curIndex >= curItems.size) {
            curIndex = 0
        }
        // Scrolls so the newest point's row is visible.
        points.smoothScrollToPosition(adapter.itemCount - 1)
        playSound(R.raw.sound2)
    }

    fun startTimer() {
        playSound(R.raw.sound2)
        headerRow.animate().alpha(1f).duration = 200
        points.animate().alpha(1f).duration = 200
        runTimer()
    }


    /**
     * Stopping enters the paused state, so the start button stays hidden and list touches do
     * nothing until reset.
     */
    fun stop() {
        isTimerRunning = false
        isTimerPaused = true
        timerSubscription?.unsubscribe()
        updateTimerState()
    }

    /**
     * Fills in 35 when the field is left empty on Done.
     */
    fun checkWorkingTime() {
        if (workingTime.text.toString() == "") {
            workingTime.setText("35")
        }
    }

    /**
     * Builds the export as a header with dive title, working time and start time, then a column
     * line, then one line per point in adapter order. Each point line holds index, title, lap and
     * elapsed time, and ends in "X," when the point is not enabled.
     */
    fun getText(): String {
        val formatDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        var text = "Rhythm 401 Dive times" +
                "\nDive," + diveTitle.text.toString()+
                "\nWorkingTime," + workingTime.text.toString()+
                "\nDate," + formatDate.format(curStartTime)+
                "\n\n\n" +
                "Index,Formation,Lap, Elapsed time, Out of time"
        for(p: Point in adapter.pointsList){
            text += "\n" +
                    p.index + "," +
                    p.title + "," +
                    TimerUtils.formatMillis(p.lapTime) + "," +
                    TimerUtils.formatMillis(p.elapsedTime) + ","+
                    if(!p.isEnabled)"X,"else ""
        }

        return text

    }

    /**
     * Writes the export to DiveTimes.txt in the folder from Prefs, replacing any earlier file, and
     * returns it for sharing.
     */
    fun getFile(): File{
        val dir = Prefs.getCurrentFilesPath(main()!!)
        val file = File(dir, "DiveTimes.txt")
        file.writeText(getText())
        return file

    }


    fun hideKeyboard(activity: Activity) {
        val imm = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        //Find the currently focused view, so we can grab the correct window token from it.
        var view = activity.currentFocus
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            // A new view stands in when nothing is focused, so a window token can still be read
            // from it.
            view = View(activity)
        }
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun openKeyboard(v: View?) {
        main()!!.showCustomKeyboard(v)
    }

    /**
     * A run starts only when the working-time field parses as a number. Otherwise no subscription
     * is made, isTimerRunning stays false and updateTimerState keeps the idle layout.
     */
    private fun runTimer() {
        val startDate = Date()

        if (workingTime.text.toString().toFloatOrNull() != null) {
            workingTimeValue = workingTime.text.toString().toFloat() * 1000
        }
        isLimitReached = false
        curStartTime = Date(startDate.time)
        if (workingTime.text.toString().toFloatOrNull() != null) {
            // Each numeric segment of the title gives two labels, one with an up mark and one with
            // a down mark, while any other segment is kept as is. So "A-7-B" gives A, 7 up, 7
            // down, B.
            val segments = diveTitle.text.split("-")
            for (segment in segments) {
                if(segment.toIntOrNull() != null){
                    curItems.add("$segment \u21E1")
                    curItems.add("$segment \u21E3")
                }else{
                    curItems.add("$segment")
                }

            }
            isTimerRunning = true
            // Ticks come every 10 ms on the main thread, and ticks the main thread can't keep up
            // with are dropped. Because each delivered tick adds 10, timerMillis counts delivered
            // ticks. With a working time of 35000 ms, the alarm plays on the tick that reaches
            // 35010.
            timerSubscription = Observable.interval(10, TimeUnit.MILLISECONDS)
                    .onBackpressureDrop()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Action1<Long> {
                        override fun call(tick: Long) {
                            timerMillis += 10
                            main()!!.setTitle(TimerUtils.formatMillis(timerMillis, true))
                            if (!isLimitReached && timerMillis > workingTimeValue) {
                                isLimitReached = true
                                playSound(R.raw.sound1)
                            }

                        }
                    })
        }
        updateTimerState()
    }

    /**
     * Maps the two flags onto three layouts: running shows stop and point, paused shows share and
     * reset, and idle shows start with the timer title.
     */
    fun updateTimerState() {
        if (isTimerRunning) {
            main()!!.setTitle(TimerUtils.formatMillis(timerMillis, true))
            stopButton.visibility = Button.VISIBLE
            pointButton.visibility = Button.VISIBLE
            shareBtn.visibility = View.GONE
            resetButton.visibility = Button.GONE
            startButton.visibility = Button.GONE
            main()!!.hideShareBtn()
        } else {
            // Leaving the running state always ends the tick subscription.
            timerSubscription?.unsubscribe()
            if (isTimerPaused) {
                shareBtn.visibility = View.VISIBLE
                resetButton.visibility = Button.VISIBLE
                stopButton.visibility = Button.GONE
                startButton.visibility = Button.GONE
                pointButton.visibility = Button.INVISIBLE
            } else {
                main()!!.setTitle(resources.getString(R.string.timer_title))
                startButton.visibility = Button.VISIBLE
                stopButton.visibility = Button.GONE
                resetButton.visibility = Button.GONE
                shareBtn.visibility = View.GONE
                main()!!.hideShareBtn()
                pointButton.visibility = Button.INVISIBLE
            }
        }
    }


    /**
     * Applies custom keyboard keys to the focused field, but only when the focused view's class is
     * exactly AppCompatEditText. Text is kept as dash-separated segments.
     */
    private val mOnKeyboardActionListener: CustomKeyboardView.CustomOnKeyBoardActionListener =
            object : CustomKeyboardView.CustomOnKeyBoardActionListener {


                override fun onText(text: String) {
                    val focusCurrent = main()!!.window.currentFocus
                    if (null == focusCurrent || focusCurrent.javaClass != AppCompatEditText::class.java) {
                        return
                    }
                    val focusCurrentEditText: EditText = focusCurrent as EditText
                    var editable: Editable? = focusCurrentEditText.text
                    // This key removes the last segment with its dash, so "A-7" becomes "A" and
                    // "A" becomes empty.
                    if (text == "\u232b") {
                        val lastDashIndex = editable.toString().lastIndexOf("-")
                        if (lastDashIndex == -1) {
                            editable?.clear()
                        } else {
                            editable?.delete(lastDashIndex, editable.length)
                        }

                    } else if (text == "Done") {
                        main()!!.hideCustomKeyboard()
                    } else {
                        // Any other key appends a new segment, with a dash unless the field is
                        // empty, so "A" followed by 7 gives "A-7".
                        if (editable?.length == 0) {
                            focusCurrentEditText.setText("" + focusCurrentEditText.text.toString() + text)
                        } else {
                            focusCurrentEditText.setText("" + focusCurrentEditText.text.toString() + "-" + text)
                        }
                        editable = focusCurrentEditText.text
                        val length: Int = editable?.length ?: 0
                        // Puts the cursor back at the end of the replaced text, so the next
                        // segment follows it.
                        focusCurrentEditText.setSelection(length)
                    }

                }
            }

}
