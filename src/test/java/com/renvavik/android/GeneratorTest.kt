package com.renvavik.android

import android.app.DialogFragment
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.renvavik.android.fragments.DiveGeneratorFragment
import com.renvavik.android.fragments.FormationsFragment
import com.renvavik.android.fragments.VideosFragment
import com.renvavik.android.models.Formation
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.io.OutputStream
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Robolectric has no PdfDocument: its pages are drawn into bitmaps and writeTo writes their count. */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val pages = ArrayList<Canvas>().also { lastPages = it }
    companion object { var lastPages = ArrayList<Canvas>() }

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        pages.add(Canvas(Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888)))
        return ReflectionHelpers.callConstructor(PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, pages.last()), ClassParameter.from(PdfDocument.PageInfo::class.java, info))
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) { }

    @Implementation
    fun writeTo(out: OutputStream) = out.write("%PDF pages=${pages.size}".toByteArray())
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPdfDocument::class])
class GeneratorTest {

    private fun RecyclerView.rows(): List<List<String>> {
        measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1000, 3000)
        return (0 until childCount).map { i -> listOf(R.id.number_text, R.id.jump1, R.id.jump2, R.id.jump3, R.id.jump4, R.id.jump5).map { getChildAt(i).findViewById<TextView>(it).text.toString() } }
    }

    private fun android.app.Activity.pick(tag: String, entry: String) {
        val dialog = (fragmentManager.findFragmentByTag(tag) as DialogFragment).dialog
        val list = dialog.findViewById<ListView>(R.id.list_view)
        val position = (0 until list.adapter.count).first { list.adapter.getItem(it) == entry }
        list.performItemClick(null, position, 0)
        settle(300)
    }

    @Test
    fun generatesADiveFromATemplate() {
        org.robolectric.Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider::class.java)
        val activity = openSection("Dive Generator")
        val videos = activity.findViewById<VideosFragment>(R.id.videoFragment)
        val generator = videos.fragmentsStack.last() as DiveGeneratorFragment
        println("title " + activity.toolbarTitle())

        generator.findViewById<View>(R.id.btn_jumps).performClick(); settle(300)
        activity.pick("NumberOfJumpsDialog", "3")
        generator.findViewById<View>(R.id.btn_league).performClick(); settle(300)
        activity.pick("LeagueDialog", "Rookie")
        println("league " + generator.findViewById<EditText>(R.id.league).text + " jumps " + generator.findViewById<EditText>(R.id.numberOfJumps).text + " " + generator.curLeagueNumber)
        generator.templateView.findViewById<View>(R.id.imageSwitcher5).performClick()
        generator.templateView.findViewById<View>(R.id.imageSwitcher5).performClick()
        generator.templateView.findViewById<View>(R.id.imageSwitcher5).performClick()

        val template = generator.jumps
        println("template " + template.rows())
        template.getChildAt(0).findViewById<View>(R.id.jump1).performClick()
        settle(300)
        for (k in listOf("A", "7", "C")) { activity.key(k); settle(100) }
        activity.key("⌫"); settle(100)
        println("template " + template.rows())
        activity.key("Done"); settle(300)

        activity.findViewById<View>(R.id.action_help).performClick(); settle(1000)
        println("help stack " + videos.fragmentsStack + " " + File(activity.cacheDir, "Dive Generator instructions.pdf").length())
        activity.findViewById<View>(R.id.imageBack).performClick(); settle(1000)
        println("after back stack " + videos.fragmentsStack)
        generator.findViewById<View>(R.id.btn_trash).performClick(); settle(300)
        println("trash " + template.rows())
        generator.findViewById<View>(R.id.btn_jumps).performClick(); settle(300)
        activity.pick("NumberOfJumpsDialog", "12")
        template.getChildAt(0).findViewById<View>(R.id.jump1).performClick()
        settle(300)
        try { for (i in 0 until 61) { activity.key(listOf("A", "B", "C", "D", "E", "F", "G", "H", "J", "K", "L", "M", "N")[i % 13]); settle(100) } } catch (e: Throwable) { e.printStackTrace() }
        println("full " + generator.curAdapter.jumpsList.map { j -> j.map { it?.value } })
        generator.findViewById<View>(R.id.btn_generate).performClick(); settle(1000)
        println("template vis " + generator.templateView.visibility + " result vis " + generator.resultView.visibility)
        println("result " + generator.jumpsResult.rows())
        generator.findViewById<View>(R.id.btn_shuffle).performClick(); settle(300)
        println("shuffled " + generator.jumpsResult.rows())
        generator.findViewById<View>(R.id.btn_refresh).performClick(); settle(300)
        println("refreshed " + generator.jumpsResult.rows())

        generator.findViewById<View>(R.id.btn_share).performClick(); settle(300)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); settle(300)
        println("text " + activity.sharedIntent().getStringExtra(Intent.EXTRA_TEXT))

        generator.findViewById<View>(R.id.btn_view_diagramm).performClick(); settle(1000)
        val formations = videos.fragmentsStack.last() as FormationsFragment
        println("formations rows " + formations.container.childCount)
        val row = formations.container.getChildAt(0)
        println((0 until 5).map { i -> listOf(R.id.formation1, R.id.formation2, R.id.formation3, R.id.formation4, R.id.formation5)[i].let { id -> row.findViewById<ViewGroup>(id).let { f -> f.visibility.toString() + " " + f.findViewById<TextView>(R.id.header_text).text + " " + f.findViewById<TextView>(R.id.name_text).text + " " + f.findViewById<android.widget.ImageView>(R.id.img).drawable } } })
        formations.btnShare.performClick(); settle(300)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        val t0 = System.currentTimeMillis()
        while (ShadowDialog.getLatestDialog().isShowing && System.currentTimeMillis() - t0 < 60000) settle(200)
        println("waited " + (System.currentTimeMillis() - t0))
        println("pdf file " + File(com.renvavik.android.utils.Prefs.getCurrentFilesPath(activity), "DivePlan.pdf").let { it.exists().toString() + " " + (if (it.exists()) it.readText() else "") })
        println("dialog " + ShadowDialog.getLatestDialog() + " " + ShadowDialog.getLatestDialog().isShowing)
        Thread.getAllStackTraces().filter { it.key.name.contains("AsyncTask") }.forEach { (t, st) -> println(t.name + " " + t.state + st.take(25).joinToString("\n  ", "\n  ")) }
        println("app started " + org.robolectric.Shadows.shadowOf(activity.application).peekNextStartedActivity())
        val pdf = activity.sharedIntent()
        val uri = pdf.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!
        ShadowPdfDocument.lastPages.forEach { println("PAGE " + (org.robolectric.shadow.api.Shadow.extract<Any>(it) as org.robolectric.shadows.ShadowLegacyCanvas).let { c -> (0 until c.textHistoryCount).map { i -> c.getDrawnTextEvent(i).text } }) }
        println("pdf " + pdf + " " + uri + " " + activity.contentResolver.openInputStream(uri)!!.reader().readText())
    }
}
