/*
 * Drives the main screen under Robolectric against a local HTTP server that serves the seed
 * content folder. The tests check that items download, are recorded, open in their viewers, are
 * deleted after a confirmation and are restored from the bundled archive. Each test begins in
 * serve, which loads a database seed pointing at the server's address, and ends in stop, which
 * shuts the server down. openSection builds MainActivity, taps a section in the grid and keeps its
 * controller so a test can recreate that screen. row, icon and tap then find a list row's views by
 * item title, and the last two tests call MediaObject.getFile and JavaHelper.unTar with no screen
 * at all.
 */
package com.renvavik.android

import android.app.DialogFragment
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.viewpager.widget.ViewPager
import com.renvavik.android.activities.CardsActivity
import com.renvavik.android.activities.MainActivity
import com.renvavik.android.activities.VideoActivity
import com.renvavik.android.activities.ZoomImageActivity
import com.renvavik.android.models.MediaObject
import com.renvavik.android.models.Section
import com.renvavik.android.utils.FilesBank
import com.renvavik.android.utils.JavaHelper
import com.renvavik.android.utils.Prefs
import com.sun.net.httpserver.HttpServer
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch

/** Jobs 2 (download), 3 (open files) and 4 (bundled archive), run from the Videos tab over the seed. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FilesTest {
    private lateinit var server: HttpServer
    /**
     * The path is relative, so it resolves against the test run's working directory. Both the
     * served files and the bytes each test expects come from this folder.
     */
    private val content = File("stubs/seed/content")

    @Before
    fun serve() {
        // The server starts first because the seed JSON has to contain its base address.
        server = serveContent(content)
        useDatabase(seedJson(server.base()))
        // The flag belongs to the class, so it keeps its value from one test to the next unless it
        // is reset here and in stop.
        VideoActivity.isActive = false
    }

    @After
    fun stop() {
        server.stop(0)
        VideoActivity.isActive = false
    }

    /**
     * openSection sets this, so recreate always acts on the last section that was opened.
     */
    private lateinit var controller: ActivityController<MainActivity>

    private fun openSection(name: String): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        settle()
        val grid = activity.findViewById<GridView>(R.id.gridView)
        // Clicks the adapter position of the first Section with that name. If no section matches,
        // first throws and the test fails.
        grid.performItemClick(null, (0 until grid.adapter.count).first { (grid.adapter.getItem(it) as Section).name == name }, 0)
        settle()
        return activity
    }

    /**
     * Reads every adapter item, not only the rows on screen, so a title that is scrolled out of
     * view is still found.
     */
    private fun MainActivity.items() = findViewById<ListView>(R.id.listView).adapter.let { a -> (0 until a.count).map { a.getItem(it) as MediaObject } }

    private fun MainActivity.file(title: String) = MediaObject.getFile(this, items().first { it.title == title })

    /** The list row of title, scrolled into view. */
    private fun MainActivity.row(title: String): View {
        val list = findViewById<ListView>(R.id.listView)
        val position = items().indexOfFirst { it.title == title }
        // setSelection scrolls the row into view so that it has a child view.
        list.setSelection(position)
        settle(300)
        // getChildAt counts only visible children, so the adapter position is shifted by the first
        // visible one. For example, position 12 with position 9 first on screen gives child 3.
        return list.getChildAt(position - list.firstVisiblePosition)
    }

    private fun View.icon() = findViewById<ImageView>(R.id.download)
    /**
     * Robolectric's drawable shadow keeps the resource id it was inflated from, so icons can be
     * compared with R.drawable ids.
     */
    private fun ImageView.res() = shadowOf(drawable).createdFromResId
    private fun View.tap() = findViewById<View>(R.id.button).performClick().also { settle() }

    /** What the viewer intent's FileProvider URI hands over. */
    private fun MainActivity.read(intent: Intent) = contentResolver.openInputStream(intent.data!!)!!.use { it.readBytes().toList() }

    /**
     * Downloads through the row icon, then checks the bytes, the icon, the viewer intent and the
     * record in FilesBank.
     */
    @Test
    fun theDownloadIconFetchesTheItemRecordsItAndMarksItDownloaded() {
        val activity = openSection("Resources")
        val icon = activity.row("Sample Guide").icon()
        assertEquals(R.drawable.download, icon.res())
        icon.performClick()
        settle()

        val file = activity.file("Sample Guide")
        // The arrays are turned into lists because assertEquals on two arrays would compare
        // identity, not contents.
        assertEquals(File(content, "guide.pdf").readBytes().toList(), file.readBytes().toList())
        assertEquals(R.drawable.delete, icon.res())
        assertEquals("application/pdf", shadowOf(activity).nextStartedActivity.type)
        // The record outlives the next start, which drops records of files that are gone.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Each FilesBank entry pairs a file name (the key) with its folder (the value), so the two
        // together rebuild the downloaded file.
        assertTrue(FilesBank.getInstance(again).files.any { File(it.value, it.key) == file })
    }

    /**
     * The row button of an item that is not downloaded yet downloads it first and then plays it
     * from the local path.
     */
    @Test
    fun aDownloadOnlyVideoPlaysFromItsFileOnceDownloaded() {
        val activity = openSection("Fundamentals")
        activity.row("Downloaded Sample Video").tap()

        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(VideoActivity::class.java.name, intent.component!!.className)
        val file = activity.file("Downloaded Sample Video")
        assertEquals(file.absolutePath, intent.getStringExtra("path"))
        // Only the length is compared for the video, not its bytes.
        assertEquals(File(content, "video.mp4").length(), file.length())
    }

    /**
     * A second server sends one of the three bytes it declares and then blocks on the latch, so
     * the download stays in progress while the test taps again.
     */
    @Test
    fun aTapDuringTheDownloadCancelsIt() {
        val gate = CountDownLatch(1)
        val stalled = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        stalled.createContext("/") { exchange ->
            exchange.sendResponseHeaders(200, 3)
            exchange.responseBody.apply { write(1); flush() }
            gate.await()
            exchange.responseBody.use { it.write(byteArrayOf(2, 3)) }
        }
        stalled.start()
        // Only the guide's URL is moved to the stalled server, and the other items still come from
        // the normal one.
        useDatabase(seedJson(server.base()).replace("${server.base()}/guide.pdf", "${stalled.base()}/guide.pdf"))
        val activity = openSection("Resources")
        val row = activity.row("Sample Guide")
        row.icon().performClick()
        settle(500)
        // While the download runs, the progress bar is fully visible and the icon is hidden.
        assertEquals(1f, row.findViewById<ProgressBar>(R.id.progressBar).alpha)
        assertEquals(0f, row.icon().alpha)

        row.icon().performClick()
        settle(500)
        // The latch is released after the cancelling tap so the handler can finish its reply
        // before stop.
        gate.countDown()
        settle()
        stalled.stop(0)
        assertEquals(0f, row.findViewById<ProgressBar>(R.id.progressBar).alpha)
        assertEquals(R.drawable.download, row.icon().res())
        // A cancelled download leaves no file behind and starts no viewer.
        assertFalse(activity.file("Sample Guide").exists())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    /**
     * Points the picture at a path that the served folder lacks, so its download gets an HTTP
     * error.
     */
    @Test
    fun anHttpErrorShowsDownloadFailedDialog() {
        useDatabase(seedJson(server.base()).replace("/picture.png", "/missing.png"))
        val activity = openSection("Resources")
        val icon = activity.row("Sample Picture").icon()
        icon.performClick()
        settle()

        val dialog = activity.fragmentManager.findFragmentByTag("download_failed") as DialogFragment
        assertEquals(activity.getString(R.string.sorry_download_connection_issues), dialog.dialog.findViewById<TextView>(R.id.tip).text)
        assertEquals(R.drawable.download, icon.res())
        // The icon comes back at full alpha after it was hidden during the attempt.
        assertEquals(1f, icon.alpha)
        assertFalse(activity.file("Sample Picture").exists())
        // The dialog outlives a rebuild of the screen.
        controller.recreate()
        settle()
        val rebuilt = controller.get().fragmentManager.findFragmentByTag("download_failed") as DialogFragment
        assertEquals(activity.getString(R.string.sorry_download_connection_issues), rebuilt.dialog.findViewById<TextView>(R.id.tip).text)
    }

    /**
     * Downloads a photo, then cancels and confirms the delete question, both before and after the
     * screen is recreated.
     */
    @Test
    fun theIconOfADownloadedItemAsksBeforeDeleting() {
        val activity = openSection("Resources")
        val icon = activity.row("Sample Photo").icon()
        icon.performClick()
        settle()
        val file = activity.file("Sample Photo")
        assertTrue(file.exists())

        fun confirm(button: Int) {
            icon.performClick()
            settle(500)
            (activity.fragmentManager.findFragmentByTag("ConfirmDeleteDialog") as DialogFragment).dialog.findViewById<View>(button).performClick()
            settle(500)
        }
        confirm(R.id.btnCancel)
        assertTrue(file.exists())
        confirm(R.id.btnDelete)
        // The delete removes the item's whole folder, not just the file.
        assertFalse(file.parentFile!!.exists())
        assertEquals(R.drawable.download, icon.res())
        // MediaObject.isFileExist gives the same answer as the file system.
        assertFalse(MediaObject.isFileExist(activity, activity.items().first { it.title == "Sample Photo" }))

        // Downloaded again, the question outlives a rebuild of the screen and still deletes the file.
        icon.performClick()
        settle()
        assertTrue(file.exists())
        icon.performClick()
        settle(500)
        controller.recreate()
        settle(500)
        (controller.get().fragmentManager.findFragmentByTag("ConfirmDeleteDialog") as DialogFragment).dialog.findViewById<View>(R.id.btnDelete).performClick()
        settle(500)
        assertFalse(file.parentFile!!.exists())
    }

    /**
     * Checks the viewer intents for audio and pictures, then the local playback path for a
     * streamed video after it has been downloaded.
     */
    @Test
    fun downloadedFilesOpenInTheirViewers() {
        val activity = openSection("Resources")
        for ((title, type) in listOf("Sample Count" to "audio/*", "Sample Picture" to "image/*")) {
            activity.row(title).tap()
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(type, intent.type)
            // The viewer gets a FileProvider content URI rather than a file path, and read pulls
            // the same bytes back through it.
            assertEquals("com.rhythm401.android.provider", intent.data!!.authority)
            assertEquals(activity.file(title).readBytes().toList(), activity.read(intent))
        }

        val videos = openSection("Fundamentals")
        videos.row("Streamed Sample Video").icon().performClick()
        settle()
        // Takes the viewer start caused by the download off the queue, so the next call returns
        // the intent from the tap.
        shadowOf(videos).nextStartedActivity
        videos.row("Streamed Sample Video").tap()
        val intent = shadowOf(videos).nextStartedActivity
        assertEquals(videos.file("Streamed Sample Video").absolutePath, intent.getStringExtra("path"))
        val video = Robolectric.buildActivity(VideoActivity::class.java, intent).setup().get()
        // A VideoActivity built from that intent shows its thumbnail container.
        assertEquals(View.VISIBLE, video.findViewById<View>(R.id.thumbnailContainer).visibility)
    }

    /**
     * Opens a flash-card deck, flips cards 1 to 12, zooms one question image and checks that the
     * shuffled order has no repeated neighbours.
     */
    @Test
    fun aFlashCardItemOpensItsDeckWhoseCardsTurnAndZoom() {
        val activity = openSection("Resources")
        activity.row("Sample Flash Cards").tap()
        val cards = Robolectric.buildActivity(CardsActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        settle(500)
        val pager = cards.findViewById<ViewPager>(R.id.pager)

        // The deck's description comes first, its front only, and doesn't turn.
        var page = cards.adapter!!.getActiveFragment(pager)
        // Page 0 is the deck's description text.
        assertTrue(page.textOnly!!.text.startsWith("Sample flash cards"))
        // Tapping the description page leaves its front showing and its back hidden.
        page.button!!.performClick()
        settle(800)
        assertEquals(View.VISIBLE, page.cardView!!.visibility)
        assertNotEquals(View.VISIBLE, page.cardBack!!.visibility)

        var zoomed = false
        for (n in 1..12) {
            pager.currentItem = n
            settle(800)
            page = cards.adapter!!.getActiveFragment(pager)
            page.button!!.performClick()
            settle(800)
            assertEquals(View.VISIBLE, page.cardBack!!.visibility)
            assertNotEquals(View.VISIBLE, page.cardView!!.visibility)
            // A rotation that is a whole number of turns means the back ends flat toward the
            // viewer, not mirrored.
            assertEquals(0f, page.cardBack!!.rotationY % 360f)
            // Only the first card whose question image is card_question.png is zoomed, and zoomed
            // makes sure at least one such card was seen.
            if (page.card!!.q.imageName == "card_question.png" && !zoomed) {
                page.zoomFront!!.performClick()
                val zoom = Robolectric.buildActivity(ZoomImageActivity::class.java, shadowOf(cards).nextStartedActivity).setup().get()
                val shown = (zoom.findViewById<ImageView>(R.id.image).drawable as BitmapDrawable).bitmap
                assertEquals(24, shown.width)
                zoomed = true
            }
        }
        assertTrue(zoomed)
        // No two neighbouring cards in the shuffled order are equal.
        cards.adapter!!.shuffledCards.zipWithNext().forEach { (a, b) -> assertNotEquals(a, b) }
    }

    /**
     * Items from the bundled archive exist as files from the first start, and their download icons
     * are hidden.
     */
    @Test
    fun theBundledArchiveCountsAsDownloadedAndRestoresADeletedFile() {
        val activity = openSection("Resources")
        for (title in listOf("Welcome", "Bundled Flash Cards", "Bundled Picture")) {
            assertTrue(title, activity.file(title).isFile)
            assertEquals(0f, activity.row(title).icon().alpha)
        }
        val welcome = activity.file("Welcome")
        // After the file is deleted, tapping the row brings it back from the archive and opens it
        // as a PDF.
        welcome.delete()
        activity.row("Welcome").tap()
        assertTrue(welcome.isFile)
        assertEquals("application/pdf", shadowOf(activity).nextStartedActivity.type)
    }

    /**
     * Checks the path rule. The folder is the md5 of the download link, or of the URL when the
     * link is empty, and the name is the title with ':' and '/' turned into '-' plus an extension
     * chosen by type.
     */
    @Test
    fun anItemsFileIsNamedByItsLinkAndType() {
        val context = RuntimeEnvironment.getApplication()
        val base = Prefs.getCurrentFilesPath(context)
        fun file(type: String, title: String, download: String = "") =
            MediaObject.getFile(context, MediaObject(type, "", "http://h/url", title, download, null, 0, "", "", false, null))
        assertEquals(File(base, JavaHelper.md5("http://h/url") + "/A-B-C.pdf"), file("pdf", "A:B/C"))
        // With a download link, the link picks the folder, and type "a" gives the extension .mp3.
        assertEquals(File(base, JavaHelper.md5("http://h/dl") + "/Song.mp3"), file("a", "Song", "http://h/dl"))
        // Type jpg gives .jpg and type flash gives .tar, while type vd uses the md5 of the cleaned
        // title with no extension, so "Clip: 1" becomes md5("Clip- 1").
        assertEquals(listOf("P.jpg", "D.tar", JavaHelper.md5("Clip- 1")), listOf(file("jpg", "P").name, file("flash", "D").name, file("vd", "Clip: 1").name))
    }

    /**
     * The archive holds a directory, a new file, an existing file written with "./", a "._" junk
     * file and an entry that climbs out with "../".
     */
    @Test
    fun unTarDropsTheCacheFolderAndSkipsJunkEscapesAndExistingFiles() {
        val context = RuntimeEnvironment.getApplication()
        val tar = File(context.cacheDir, "test.tar")
        TarArchiveOutputStream(tar.outputStream()).use { out ->
            for ((name, text) in listOf("cache/a/" to "", "cache/a/new.txt" to "new", "./cache/a/old.txt" to "new",
                    "cache/a/._new.txt" to "junk", "../out.txt" to "out")) {
                out.putArchiveEntry(TarArchiveEntry(name).apply { size = text.length.toLong() })
                out.write(text.toByteArray())
                out.closeArchiveEntry()
            }
        }
        val dir = File(context.cacheDir, "target/x")
        File(dir, "a").mkdirs()
        // This file is already there before unpacking, so the archive's copy must not replace it.
        File(dir, "a/old.txt").writeText("old")

        val entries = JavaHelper.unTar(context, tar, dir).map { it.path }
        // The returned paths drop the leading cache folder and keep the archive's order. The
        // existing file is still listed, while the junk entry and the escaping entry are not.
        assertEquals(listOf("a", "a/new.txt", "a/old.txt").map { File(dir, it).absolutePath }, entries)
        assertEquals("new", File(dir, "a/new.txt").readText())
        assertEquals("old", File(dir, "a/old.txt").readText())
        assertFalse(File(dir, "a/._new.txt").exists())
        // Nothing is written to the folder above the target.
        assertFalse(File(dir.parentFile, "out.txt").exists())
    }
}
