package com.renvavik.android

import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import com.renvavik.android.activities.MainActivity
import com.renvavik.android.activities.VideoActivity
import com.renvavik.android.models.MediaObject
import com.renvavik.android.models.Section
import com.renvavik.android.utils.FilesBank
import com.renvavik.android.utils.Prefs
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FilesTest {
    private lateinit var server: HttpServer

    @Before
    fun serve() {
        server = serveContent()
        useDatabase(seedJson(server.base()))
        VideoActivity.isActive = false
    }

    @After
    fun stop() = server.stop(0)

    private fun openSection(name: String): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        val grid = activity.findViewById<GridView>(R.id.gridView)
        grid.performItemClick(null, (0 until grid.adapter.count).first { (grid.adapter.getItem(it) as Section).name == name }, 0)
        settle()
        return activity
    }

    private fun MainActivity.row(title: String): View {
        val list = findViewById<ListView>(R.id.listView)
        val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as MediaObject).title == title }
        list.setSelection(position)
        settle(300)
        return list.getChildAt(position - list.firstVisiblePosition)
    }

    private fun MainActivity.item(title: String) =
        findViewById<ListView>(R.id.listView).let { list -> (0 until list.adapter.count).map { list.adapter.getItem(it) as MediaObject }.first { it.title == title } }

    @Test
    fun explore2() {
        val gate = java.util.concurrent.CountDownLatch(1)
        val slow = HttpServer.create(java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0)
        slow.createContext("/") { exchange ->
            exchange.sendResponseHeaders(200, 3)
            exchange.responseBody.write(1); exchange.responseBody.flush()
            gate.await()
            exchange.responseBody.use { it.write(byteArrayOf(2, 3)) }
        }
        slow.start()
        useDatabase(seedJson(server.base()).replace(server.base() + "/guide.pdf", slow.base() + "/guide.pdf").replace("/picture.png", "/missing.png"))
        val activity = openSection("Resources")
        val row = activity.row("Sample Guide")
        val icon = row.findViewById<ImageView>(R.id.download)
        icon.performClick()
        settle(500)
        println("EXPLORE2 progress alpha=" + row.findViewById<ProgressBar>(R.id.progressBar).alpha + " icon alpha=" + icon.alpha)
        icon.performClick()
        settle(500)
        println("EXPLORE2 after cancel progress alpha=" + row.findViewById<ProgressBar>(R.id.progressBar).alpha + " icon alpha=" + icon.alpha + " toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        gate.countDown()
        settle()
        slow.stop(0)
        val item = activity.item("Sample Guide")
        println("EXPLORE2 after release exists=" + MediaObject.getFile(activity, item).exists() + " icon=" + (shadowOf(icon.drawable).createdFromResId == R.drawable.delete) + " started=" + shadowOf(activity).nextStartedActivity)

        val pic = activity.row("Sample Picture")
        pic.findViewById<ImageView>(R.id.download).performClick()
        settle()
        val dialog = activity.fragmentManager.findFragmentByTag("download_failed")
        println("EXPLORE2 failed dialog=" + dialog + " icon download=" + (shadowOf(pic.findViewById<ImageView>(R.id.download).drawable).createdFromResId == R.drawable.download))
        (dialog as? android.app.DialogFragment)?.dialog?.findViewById<View>(R.id.gotIt)?.performClick()
        settle(1000)
        println("EXPLORE2 failed dialog after gotIt=" + activity.fragmentManager.findFragmentByTag("download_failed"))

        val photo = activity.row("Sample Photo")
        val picon = photo.findViewById<ImageView>(R.id.download)
        picon.performClick(); settle()
        val pfile = MediaObject.getFile(activity, activity.item("Sample Photo"))
        println("EXPLORE2 photo exists=" + pfile.exists() + " started=" + shadowOf(activity).nextStartedActivity)
        picon.performClick(); settle(500)
        val confirm = activity.fragmentManager.findFragmentByTag("ConfirmDeleteDialog") as? android.app.DialogFragment
        println("EXPLORE2 confirm=" + confirm)
        confirm?.dialog?.findViewById<View>(R.id.btnDelete)?.performClick()
        settle(500)
        println("EXPLORE2 after delete exists=" + pfile.exists() + " folder=" + pfile.parentFile.exists() + " icon download=" + (shadowOf(picon.drawable).createdFromResId == R.drawable.download))

        val welcome = activity.item("Welcome")
        val wfile = MediaObject.getFile(activity, welcome)
        val wrow = activity.row("Welcome")
        println("EXPLORE2 welcome icon alpha=" + wrow.findViewById<ImageView>(R.id.download).alpha + " progress=" + wrow.findViewById<ProgressBar>(R.id.progressBar).alpha)
        wfile.delete()
        wrow.findViewById<View>(R.id.button).performClick()
        settle()
        println("EXPLORE2 welcome restored=" + wfile.exists() + " started=" + shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun exploreCards2() {
        val activity = openSection("Resources")
        activity.row("Bundled Flash Cards").findViewById<View>(R.id.button).performClick()
        settle(2000)
        val cards = Robolectric.buildActivity(com.renvavik.android.activities.CardsActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        settle(500)
        val pager = cards.findViewById<androidx.viewpager.widget.ViewPager>(R.id.pager)
        for (page in 0..6) {
            pager.currentItem = page
            settle(800)
            val f = cards.adapter!!.getActiveFragment(pager)
            println("EXPLORE3 page=$page card=${f.card} zoomF=${f.zoomFront?.visibility} zoomB=${f.zoomBack?.visibility} img=${f.image?.drawable}")
            f.button?.performClick()
            settle(800)
            println("EXPLORE3  after tap front=${f.cardView?.visibility} back=${f.cardBack?.visibility} return=${cards.returnButton?.visibility}")
            if (f.zoomFront?.visibility == View.VISIBLE) {
                f.zoomFront?.performClick()
                println("EXPLORE3  zoom started=" + shadowOf(cards).nextStartedActivity + " bitmap=" + com.renvavik.android.activities.ZoomImageActivity.bitmap?.width)
            }
        }
    }

    @Test
    fun explore() {
        val activity = openSection("Resources")
        val row = activity.row("Sample Guide")
        val icon = row.findViewById<ImageView>(R.id.download)
        println("EXPLORE icon res=" + shadowOf(icon.drawable).createdFromResId + " download=" + R.drawable.download + " vis=" + icon.visibility)
        icon.performClick()
        settle(300)
        println("EXPLORE progress alpha=" + row.findViewById<ProgressBar>(R.id.progressBar).alpha)
        settle()
        val item = activity.item("Sample Guide")
        val file = MediaObject.getFile(activity, item)
        println("EXPLORE file=" + file + " exists=" + file.exists() + " bank=" + Prefs(activity).getFilesBankJson())
        println("EXPLORE icon res=" + shadowOf(icon.drawable).createdFromResId + " delete=" + R.drawable.delete)
        println("EXPLORE started=" + shadowOf(activity).nextStartedActivity)
        val welcome = activity.item("Welcome")
        println("EXPLORE welcome=" + MediaObject.getFile(activity, welcome) + " exists=" + MediaObject.getFile(activity, welcome).exists() + " isFileExist=" + MediaObject.isFileExist(activity, welcome))
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        println("EXPLORE bank after restart=" + FilesBank.getInstance(again).files)
    }

    @Test
    fun exploreCards() {
        val activity = openSection("Resources")
        val row = activity.row("Sample Flash Cards")
        row.findViewById<ImageView>(R.id.download).performClick()
        settle(3000)
        val started = shadowOf(activity).nextStartedActivity
        println("EXPLORE cards started=" + started + " extras=" + started?.extras?.keySet())
        println("EXPLORE assets=" + Prefs(activity).getAssetsJson())
        val bundled = activity.row("Bundled Flash Cards")
        bundled.findViewById<View>(R.id.button).performClick()
        settle(3000)
        val started2 = shadowOf(activity).nextStartedActivity
        println("EXPLORE bundled cards started=" + started2 + " deck=" + started2?.getStringExtra("deck"))
    }

    @Test
    fun exploreVideo() {
        val activity = openSection("Fundamentals")
        val row = activity.row("Downloaded Sample Video")
        row.findViewById<View>(R.id.button).performClick()
        settle(3000)
        val started = shadowOf(activity).nextStartedActivity
        println("EXPLORE video started=" + started + " path=" + started?.getStringExtra("path"))
        println("EXPLORE file=" + MediaObject.getFile(activity, activity.item("Downloaded Sample Video")))
        if (started != null) {
            val video = Robolectric.buildActivity(VideoActivity::class.java, started).setup().get()
            settle()
            println("EXPLORE strip vis=" + video.findViewById<View>(R.id.thumbnailContainer).visibility)
        }
    }
}
