package com.renvavik.android.activities

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.renvavik.android.R
import com.renvavik.android.utils.Config

/**
 * Shows the HTML "content" extra, or else the page at the "url" extra, under a toolbar titled
 * with "title" and coloured with the colour resource "color".
 */
class WebActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = intent.getStringExtra("title")
        toolbar.setTitleTextColor(Config.navBarTitleColour)
        toolbar.setBackgroundColor(ContextCompat.getColor(this, intent.getIntExtra("color", R.color.colour1)))
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val webView = findViewById<WebView>(R.id.webView)
        // Links open inside this screen.
        webView.webViewClient = WebViewClient()
        val content = intent.getStringExtra("content")
        if (content != null) {
            webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null)
        } else {
            webView.loadUrl(intent.getStringExtra("url") ?: "")
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
