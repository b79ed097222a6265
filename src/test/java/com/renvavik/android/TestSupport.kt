package com.renvavik.android

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.core.content.FileProvider
import com.google.firebase.database.FirebaseDatabase
import com.google.gson.Gson
import com.renvavik.android.utils.Cache
import com.renvavik.android.utils.Config
import com.sun.net.httpserver.HttpServer
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration

/*
 * Shared by the tests and the start: the stand-in database's contents, the app's static state, the main
 * looper and a loopback content server. The database tree and the app's singletons live as long as the
 * Robolectric sandbox, so each test sets the tree it needs.
 */

/** The seed of stubs/seed, its media links pointing at contentBase. */
fun seedJson(contentBase: String = "http://127.0.0.1:1"): String =
    File("stubs/seed/database.json").readText().replace("{{CONTENT}}", contentBase)

private fun tree(): Any {
    val reference = FirebaseDatabase.getInstance(Config.prodUrl).reference
    return reference.javaClass.getDeclaredField("tree").apply { isAccessible = true }.get(reference)
}

private fun treeField(name: String) = tree().javaClass.getDeclaredField(name).apply { isAccessible = true }

/**
 * Replaces the whole database with json, drops the listeners of earlier tests and forgets the app's
 * cached data and shared folders, so the app starts as on a new install with this database.
 */
fun useDatabase(json: String) {
    (treeField("watches").get(tree()) as MutableList<*>).clear()
    treeField("loadError").set(tree(), null)
    FirebaseDatabase.getInstance(Config.prodUrl).reference.setValue(Gson().fromJson(json, Map::class.java))
    Cache::class.java.getDeclaredField("cache").apply { isAccessible = true }.set(null, null)
    // FileProvider keeps the folders it read first (an earlier test's) as long as the sandbox lives.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}

/** From now on every read of the database fails, as when it can't be reached. */
fun breakDatabase() {
    useDatabase("{}")
    treeField("loadError").set(tree(), "The database can't be reached")
}

/** Runs the main looper for ms of clock time, letting background threads work meanwhile. */
fun settle(ms: Long = 2000) {
    repeat((ms / 100).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }
}

/** A finger's tap on view (in its middle, or at the share across its width), handed to the window as Android hands it on. */
fun Activity.tapOn(view: View, across: Float = 0.5f) {
    val at = IntArray(2).also { view.getLocationInWindow(it) }
    val x = at[0] + view.width * across
    val y = at[1] + view.height / 2f
    val time = SystemClock.uptimeMillis()
    window.decorView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
    window.decorView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
    settle()
}

/** An HTTP server on the loopback address serving the files of folder. */
fun serveContent(folder: File = File("stubs/seed/content")): HttpServer {
    val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    server.createContext("/") { exchange ->
        val file = File(folder, exchange.requestURI.path.trimStart('/'))
        if (file.isFile) {
            exchange.sendResponseHeaders(200, file.length())
            exchange.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
        } else {
            exchange.sendResponseHeaders(404, -1)
            exchange.close()
        }
    }
    server.start()
    return server
}

fun HttpServer.base() = "http://127.0.0.1:${address.port}"
