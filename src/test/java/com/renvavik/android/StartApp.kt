package com.renvavik.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.GridView
import android.widget.TextView
import com.renvavik.android.activities.BottomBar
import com.renvavik.android.models.Section
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start: launches the manifest's launcher as Android would (the App, then its activity)
 * on the stand-in database seeded from stubs/seed, with the seed's media served over loopback; lets it
 * settle, prints what the main screen shows and saves its picture to target/start-screen.png.
 * Run with `mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false`; not one of the tests.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val server = serveContent(File("stubs/seed/content"))
        val database = File("target/start-database.json")
        File("stubs/seed/database.json").copyTo(database, overwrite = true)
        System.setProperty("firebase.database.file", database.absolutePath)
        System.setProperty("firebase.database.content", server.base())

        val context: Context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<android.app.Activity>
        val controller = Robolectric.buildActivity(launcher, launch).setup()
        settle(5000)

        val activity = controller.get()
        val root = activity.window.decorView
        println("Toolbar title: " + root.findViewById<TextView>(R.id.toolbarTitle).text)
        val bar = root.findViewById<BottomBar>(R.id.bottomBar)
        println("Tabs: " + (0..3).joinToString(" | ") { bar.getTabAtPosition(it).text })
        val grid = root.findViewById<GridView>(R.id.gridView)
        println("Sections on the grid: " + (0 until (grid.adapter?.count ?: 0))
            .joinToString(" | ") { (grid.adapter.getItem(it) as Section).name })

        val width = 1080
        val height = 1920
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, width, height)
        val picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        val png = File("target/start-screen.png")
        png.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to " + png.absolutePath)

        controller.pause().stop().destroy()
        server.stop(0)
    }
}
