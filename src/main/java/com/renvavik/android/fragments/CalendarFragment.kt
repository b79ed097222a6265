/*
 * Lists events, showing the on-disk cache first and then network data, and opens a tapped event in
 * WebActivity. init must run before resume: it inflates the layout, wires up the adapter and
 * starts the 30-second timeout that reveals the no-internet text. resume either shows cached
 * events and refreshes them in the background, or waits for the network and then saves the result;
 * both paths drop expired events.
 */
package com.renvavik.android.fragments

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.github.ksoichiro.android.observablescrollview.ObservableListView
import com.renvavik.android.R
import com.renvavik.android.activities.MainActivity
import com.renvavik.android.activities.WebActivity
import com.renvavik.android.activities.log
import com.renvavik.android.models.Event
import com.renvavik.android.utils.Cache
import com.renvavik.android.utils.ListAdapter
import com.renvavik.android.utils.Network

import java.util.Locale

class CalendarFragment : AppFragment {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    var listAdapter: ListAdapter? = null
    var progressBar: ProgressBar? = null
    var noInternet: TextView? = null

    override fun init() {
        // This guard stops repeated calls from inflating the layout again or starting a second
        // timeout.
        if (initialized) return
        initialized = true

        Log.d("Rhytm101", "CalendarFragment: onCreateView")
        RelativeLayout.inflate(context, R.layout.fragment_list, this)
        val listView = findViewById<View>(com.rhythm401.android.R.id.listView) as ObservableListView
        val infoSignUp = context.getString(R.string.info_sign_up)
        listAdapter = ListAdapter(context, infoSignUp)

        listView.adapter = listAdapter
        listView.setScrollViewCallbacks(getScrollCallback())
        listView.setOnItemClickListener { _, _, position, _ ->
            run { onItemClick(position) }
        }

        progressBar = findViewById<ProgressBar>(R.id.progressBar)
        noInternet = findViewById<TextView>(R.id.noInternet)
        // If neither resume path stops the timer within 30 seconds, setError hides the spinner and
        // shows the no-internet text.
        startTimeoutTimer {
            run { setError() }
        }
    }

    fun onItemClick(position: Int) {
        // Sends the event to both analytics helpers, then opens its URL in WebActivity; the color
        // extra is a resource id, not a color value.
        val event = listAdapter?.getItem(position) as Event
        event.firebaseAnalytics(activity() as MainActivity)
        event.flurryAnalytics()

        val intent = Intent(context, WebActivity::class.java)
        intent.putExtra("type", "events")
        intent.putExtra("url", event.url)
        intent.putExtra("title", event.name)
        intent.putExtra("color", R.color.colour3)
        context.startActivity(intent)
    }

    /**
     * Opens the first event whose name, reduced to ASCII letters and digits and lowercased, starts
     * with pathArray[0]. For example, "Open Day!" becomes "openday" and matches "open". Does
     * nothing on an empty path or an empty list.
     */
    fun navigateToContent(pathArray: List<String>) {
        if (pathArray.size > 0) {
            listAdapter?.events?.let {
                var i = 0
                for (event in it) {
                    val name = event.name.replace("[^A-Za-z0-9]".toRegex(), "").lowercase(Locale.getDefault())
                    if (name.startsWith(pathArray[0])) {
                        findViewById<ListView>(R.id.listView).smoothScrollToPosition(i)
                        onItemClick(i)
                        break
                    }
                    i += 1
                }
            }
        }
    }

    override fun resume() {
        val handler = Handler()
        val cache = Cache.get(context)

        val hasCache = cache.calendar.size > 0

        if (hasCache) {
            // Cached events go only into an empty adapter, so a later resume keeps what is on
            // screen. Expired events are filtered again because they may have lapsed after saving.
            if (listAdapter?.events?.size == 0) {
                listAdapter?.updateEvents(ArrayList(cache.calendar.filter { !it.isExpired }))
                progressBar?.visibility = View.GONE
                noInternet?.visibility = View.GONE

                // Clears the adapter's animation flag half a second after the first fill.
                handler.postDelayed({ run { listAdapter?.enableAnimation = false } }, 500)
            }

            // Cached content counts as loaded, so the timeout must not show the error view.
            stopTimer()

            if (updateNeeded()) {
                // On this path errors are only logged, so the cached events stay on screen.
                Network.getEvents(
                        { events ->
                            run {
                                // The callback can arrive after the activity starts finishing;
                                // view and cache work is skipped then.
                                if (!activity().isFinishing) {
                                    val calendar = ArrayList<Event>(events.filter { !it.isExpired })

                                    // The adapter is refreshed only when setCalendar returns true,
                                    // and it reads the stored list back from the cache.
                                    if (cache.setCalendar(context, calendar)) {
                                        listAdapter?.updateEvents(ArrayList<Event>(cache.calendar))
                                    }

                                    setLastUpdateTime()
                                }
                            }
                        },
                        { errMsg -> run { log(errMsg) } })
            }

        } else {
            // With no cache, a failed fetch shows the error view at once instead of after the
            // timeout.
            Network.getEvents(
                    { events ->
                        run {
                            if (!activity().isFinishing) {
                                val calendar = events.filter { !it.isExpired }
                                listAdapter?.updateEvents(ArrayList<Event>(calendar))

                                progressBar?.visibility = View.GONE
                                noInternet?.visibility = View.GONE
                                stopTimer()

                                // Filling and saving the cache sends the next resume down the
                                // cached path.
                                cache.calendar = ArrayList<Event>(calendar)

                                cache.save(context)

                                if (!hasCache) {
                                    Handler().postDelayed({ listAdapter?.enableAnimation = false }, 500)
                                }
                            }
                        }
                    },
                    { errMsg -> run { log(errMsg); setError() } })
        }
    }

    fun setError() {
        if (!activity().isFinishing) {
            progressBar?.visibility = View.GONE
            noInternet?.visibility = View.VISIBLE
        }
    }
}
