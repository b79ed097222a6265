package com.renvavik.android.activities

import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Keeps navigation inside the WebView and runs onPageLoaded each time a page has finished loading.
 */
class RedirectToAppClient(private val onPageLoaded: () -> Unit) : WebViewClient() {

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        onPageLoaded()
    }
}
