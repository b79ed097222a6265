/*
 * Lists news articles from a cached copy or from the network, and opens a chosen article in
 * WebActivity. init inflates the list, connects the adapter, scroll callbacks and item clicks, and
 * starts a timeout that calls setError. resume fills the list from Cache when it holds news and
 * fetches again only when updateNeeded says so; with no cache it waits for Network.getNews and
 * then stores the result. navigateToContent matches a path segment against article titles to open
 * one directly.
 */
package com.renvavik.android.fragments

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.github.ksoichiro.android.observablescrollview.ObservableListView
import com.renvavik.android.R
import com.renvavik.android.activities.MainActivity
import com.renvavik.android.activities.WebActivity
import com.renvavik.android.activities.log
import com.renvavik.android.models.Article
import com.renvavik.android.utils.Cache
import com.renvavik.android.utils.ListAdapter
import com.renvavik.android.utils.Network

class NewsFragment : AppFragment {

    var listAdapter: ListAdapter? = null
    var progressBar: ProgressBar? = null
    var noInternet: TextView? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun init() {
        if (initialized)
            return
        initialized = true
        Log.d("Rhytm101", "NewsFragment: onCreateView")
        RelativeLayout.inflate(context, R.layout.fragment_list, this)
        val listView: ObservableListView = findViewById(R.id.listView)
        listAdapter = ListAdapter(context, context.getString(R.string.read_more))
        listView.adapter = listAdapter
        listView.setScrollViewCallbacks(getScrollCallback())
        listView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                this@NewsFragment.onItemClick(position)
            }
        }
        progressBar = this.findViewById(R.id.progressBar)
        noInternet = this.findViewById(R.id.noInternet)
        // When the timeout fires, setError hides the spinner and shows the no-internet text. Both
        // branches of resume call stopTimer once articles are shown.
        startTimeoutTimer { setError() }
    }

    fun onItemClick(position: Int) {
        val article = listAdapter?.getItem(position) as Article
        val mainActivity = activity() as MainActivity
        article.firebaseAnalytics(mainActivity)
        article.flurryAnalytics()
        val intent = Intent(context, WebActivity::class.java)
        intent.putExtra("type", "news")
        intent.putExtra("content", article.content)
        intent.putExtra("title", article.title)
        // This passes the colour resource id, not a resolved colour value.
        intent.putExtra("color", R.color.colour2)
        context.startActivity(intent)
    }

    fun navigateToContent(pathArray: List<String>) {
        if (pathArray.size > 0) {
            listAdapter?.articles?.forEachIndexed { i, article ->
                val re = Regex("[^A-Za-z0-9]")
                // Titles are stripped of non-alphanumeric characters and lowercased before
                // comparing, so "Big News!" becomes "bignews" and matches the segments "bignews"
                // or "big". The segment itself is used as given, so any uppercase letter in it
                // never matches.
                if (re.replace(article.title, "").toLowerCase().startsWith(pathArray[0])) {
                    findViewById<ListView>(R.id.listView).smoothScrollToPosition(i)
                    onItemClick(i)
                    // This non-local return leaves navigateToContent from inside the inline
                    // forEachIndexed, so only the first matching article is scrolled to and
                    // opened.
                    return
                }
            }
        }
    }

    override fun resume() {
        val cache = Cache.get(context)
        val hasCache = cache.news.size > 0
        if (hasCache) {
            // Cached news is loaded only into an empty adapter, so coming back to the fragment
            // doesn't reset a list that is already shown.
            if (listAdapter?.articles?.size == 0) {
                listAdapter?.updateArticles(cache.news)
                progressBar?.visibility = View.GONE
                noInternet?.visibility = View.GONE
                // Animation is switched off 500 ms after the first fill, so later updates to the
                // list don't animate.
                Handler().postDelayed({ listAdapter?.enableAnimation = false }, 500)
            }
            stopTimer()
            if (updateNeeded()) {
                Network.getNews( fun(newsArticles: ArrayList<Article>) {
                    // The response can arrive after the activity has begun finishing; in that case
                    // it is ignored.
                    if (activity().isFinishing) return
                    // The list is refreshed only when setNews returns true, but the update time is
                    // recorded either way.
                    if (cache.setNews(context, ArrayList(newsArticles))) {
                        listAdapter?.updateArticles(cache.news)
                    }
                    setLastUpdateTime()
                }, fun(error: String) {
                    log(error)
                })
            }
        } else {
            Network.getNews( fun(newsArticles: ArrayList<Article>) {
                if(activity().isFinishing) return
                    listAdapter?.updateArticles(newsArticles)
                    progressBar?.visibility = View.GONE
                    noInternet?.visibility = View.GONE
                    stopTimer()
                    cache.news = newsArticles
                    cache.save(context)
                if (!hasCache) {
                   Handler().postDelayed({ listAdapter?.enableAnimation = false }, 500)
                }
            }, fun(error: String) {
                // With no cache, a failed fetch shows the no-internet message at once instead of
                // waiting for the timeout.
                log(error)
                setError()
            })
        }
    }

    fun setError() {
        if (activity().isFinishing) return
        progressBar?.visibility = View.GONE
        noInternet?.visibility = View.VISIBLE
    }
}
