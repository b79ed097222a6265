/*
 * Tests the dive generator screen and its model: templates typed on the custom keyboard, generated
 * and shuffled results, the shared text and PDF diagram, and the Generator's draws by league and
 * column style. ShadowPdfDocument stands in for PdfDocument, so each page is a real canvas whose
 * drawn text can be read back through its companion list. openGenerator opens the section and
 * picks a jump count in a chooser, and rows() reads the five cells of each laid-out row. The last
 * tests build Generator and CustomKeyboardView directly, with no screen.
 */
package com.renvavik.android

import android.app.Activity
import android.app.DialogFragment
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.otaliastudios.zoom.ZoomLayout
import com.renvavik.android.fragments.DiveGeneratorFragment
import com.renvavik.android.fragments.FormationView
import com.renvavik.android.fragments.FormationsFragment
import com.renvavik.android.models.ColumnStyle
import com.renvavik.android.models.ColumnStyle.BLOCK
import com.renvavik.android.models.ColumnStyle.EITHER
import com.renvavik.android.models.ColumnStyle.NONE
import com.renvavik.android.models.ColumnStyle.RANDOMS
import com.renvavik.android.models.Formation
import com.renvavik.android.models.Formations
import com.renvavik.android.models.Generator
import com.renvavik.android.models.Jump
import com.renvavik.android.models.JumpsAdapter
import com.renvavik.android.utils.CustomImageSwitcher
import com.renvavik.android.utils.CustomKeyboardView
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLegacyCanvas
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.OutputStream

/** Robolectric has no PdfDocument: here each page is drawn on a bitmap's canvas and writeTo writes the page count. */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    /**
     * Each new document replaces lastPages with its own list, so texts() always reads the most
     * recent document.
     */
    private val pages = ArrayList<Canvas>().also { lastPages = it }

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        // The page gets a bitmap of the size in its info, so drawing on it uses a real canvas.
        pages.add(Canvas(Bitmap.createBitmap(info.pageWidth, info.pageHeight, Bitmap.Config.ARGB_8888)))
        // PdfDocument.Page has no public constructor, so reflection builds one around the new
        // canvas and the page info.
        return ReflectionHelpers.callConstructor(PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, pages.last()), ClassParameter.from(PdfDocument.PageInfo::class.java, info))
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) { }

    /**
     * Writes only the page count, for example "pages 2", which the share test reads back.
     */
    @Implementation
    fun writeTo(out: OutputStream) = out.write("pages ${pages.size}".toByteArray())

    companion object {
        /** The pages of the last document made. */
        var lastPages = ArrayList<Canvas>()

        /** The texts drawn on each page. */
        fun texts() = lastPages.map { page -> Shadow.extract<ShadowLegacyCanvas>(page).let { c -> (0 until c.textHistoryCount).map { c.getDrawnTextEvent(it).text } } }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPdfDocument::class])
class GeneratorTest {

    private val cells = listOf(R.id.jump1, R.id.jump2, R.id.jump3, R.id.jump4, R.id.jump5)

    /** The cells each row of a jumps list shows, after its number (checked). */
    private fun RecyclerView.rows(): List<List<String>> {
        // The rows exist as children only after layout, so childCount is read after it.
        layOut()
        return (0 until childCount).map { i ->
            assertEquals("${i + 1}", getChildAt(i).findViewById<TextView>(R.id.number_text).text.toString())
            cells.map { getChildAt(i).findViewById<TextView>(it).text.toString() }
        }
    }

    /** Opens a chooser with its button and picks entry. */
    private fun Activity.choose(button: View, tag: String, entry: String) {
        button.performClick()
        settle(300)
        // Finds the chooser by its fragment tag and clicks the list position whose item equals the
        // entry. If no item matches, first throws.
        val list = (fragmentManager.findFragmentByTag(tag) as DialogFragment).dialog.findViewById<ListView>(R.id.list_view)
        list.performItemClick(null, (0 until list.adapter.count).first { list.adapter.getItem(it) == entry }, 0)
        settle(300)
    }

    private fun openGenerator(jumps: String): Pair<Activity, DiveGeneratorFragment> {
        val activity = openSection("Dive Generator")
        val generator = activity.top() as DiveGeneratorFragment
        activity.choose(generator.findViewById(R.id.btn_jumps), "NumberOfJumpsDialog", jumps)
        return activity to generator
    }

    /**
     * Fills a template, generates, shuffles, refreshes and clears, checking the rule set by the
     * two switchers that were changed.
     */
    @Test
    fun generatesADiveFromATemplate() {
        val (activity, generator) = openGenerator("3")
        activity.choose(generator.findViewById(R.id.btn_league), "LeagueDialog", "Rookie")
        assertEquals("Rookie", generator.findViewById<EditText>(R.id.league).text.toString())
        val switchers = listOf(R.id.imageSwitcher1, R.id.imageSwitcher2, R.id.imageSwitcher3, R.id.imageSwitcher4, R.id.imageSwitcher5)
            .map { generator.templateView.findViewById<CustomImageSwitcher>(it) }
        repeat(3) { switchers[0].performClick() }  // none
        repeat(2) { switchers[1].performClick() }  // blocks, which rookies have none of

        // Keys fill a cell and move on; backspace empties the cell being edited and stays there.
        val template = generator.jumps
        template.getChildAt(0).findViewById<View>(R.id.jump1).performClick()
        settle(300)
        for (k in listOf("A", "7", "B")) activity.key(k)
        template.getChildAt(0).findViewById<View>(R.id.jump2).performClick()
        settle(300)
        // Trace: A fills cell 1 and 7 fills cell 2, so B lands in cell 3. Tapping cell 2, then
        // backspace and C, replaces 7 with C, which gives A, C, B.
        for (k in listOf("⌫", "C", "Done")) activity.key(k)
        assertEquals(listOf(listOf("A", "C", "B", "", ""), List(5) { "" }, List(5) { "" }), template.rows())

        // The template's row stays; the others get three rookie formations, none in the first two columns.
        generator.findViewById<View>(R.id.btn_generate).performClick()
        // After Generate the result view is shown and the template view is hidden.
        settle(1000)
        assertEquals(View.VISIBLE, generator.resultView.visibility)
        assertEquals(View.INVISIBLE, generator.templateView.visibility)
        val rookie = Formations.rookie.map { it.value }
        fun checkResult(): List<List<String>> {
            val result = generator.jumpsResult.rows()
            assertEquals(listOf("A", "C", "B", "", ""), result[0])
            for (row in result.drop(1)) {
                // Column 1 is set to none, and column 2 to blocks, which rookies lack, so both
                // stay empty in every generated row.
                assertEquals("$row", listOf("", ""), row.take(2))
                // Each generated row gets three different rookie formations in columns 3 to 5.
                assertTrue("$row", row.drop(2).distinct().size == 3 && row.drop(2).all { it in rookie })
            }
            return result
        }
        val result = checkResult()
        generator.findViewById<View>(R.id.btn_shuffle).performClick()
        settle(300)
        // Shuffling keeps each row's formations and its empty positions, and may only change their
        // order.
        for ((before, after) in result.zip(generator.jumpsResult.rows())) {
            assertEquals(before.sorted(), after.sorted())
            assertEquals(before.map { it == "" }, after.map { it == "" })
        }
        // Refresh draws again under the same rules, so checkResult must still pass.
        generator.findViewById<View>(R.id.btn_refresh).performClick()
        settle(300)
        checkResult()

        generator.findViewById<View>(R.id.btn_template).performClick()
        settle(1000)
        assertEquals(View.VISIBLE, generator.templateView.visibility)
        generator.findViewById<View>(R.id.btn_trash).performClick()
        settle(300)
        // Trash empties every template cell, sets the result adapter's jumps to nulls and returns
        // each switcher to image 0.
        assertEquals(List(3) { List(5) { "" } }, template.rows())
        assertEquals(List(3) { List(5) { null } }, (generator.jumpsResult.adapter as JumpsAdapter).jumpsList)
        assertEquals(List(5) { 0 }, switchers.map { it.imageNumber })
        activity.checkHelp("Dive Generator instructions.pdf")
    }

    /**
     * On a 360dp-wide screen, a tap near the left edge of Refresh must not reach Template.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    fun atThreeHundredSixtyDpEachResultButtonTakesItsOwnTap() {
        val (activity, generator) = openGenerator("3")
        generator.findViewById<View>(R.id.btn_generate).performClick()
        settle(1000)
        // Near its left edge, where the template button ran over it.
        activity.tapOn(generator.findViewById(R.id.btn_refresh), 0.1f)
        // The result view is still showing, so the tap was handled by Refresh.
        assertEquals(View.VISIBLE, generator.resultView.visibility)
        activity.tapOn(generator.findViewById(R.id.btn_template))
        assertEquals(View.VISIBLE, generator.templateView.visibility)
    }

    @Test
    fun showsAndSharesTheDiagramOfAResult() {
        Robolectric.setupContentProvider(PicassoProvider::class.java)  // Robolectric starts no manifest provider by itself
        val (activity, generator) = openGenerator("5")
        generator.findViewById<View>(R.id.btn_generate).performClick()
        settle(1000)
        // Empty cells are dropped, so each row lists only its drawn formation codes.
        val rows = generator.jumpsResult.rows().map { row -> row.filter { it != "" } }

        generator.findViewById<View>(R.id.btn_share).performClick()
        settle(300)
        dialogButton(DialogInterface.BUTTON_POSITIVE)
        // The shared text looks like "Dive Plan\n\n1: X, Y, Z\n2: …\n", one numbered line per row
        // with the codes joined by ", ".
        assertEquals("Dive Plan\n\n" + rows.mapIndexed { i, row -> "${i + 1}: " + row.joinToString(", ") + "\n" }.joinToString(""),
            activity.shared().getStringExtra(Intent.EXTRA_TEXT))

        generator.findViewById<View>(R.id.btn_view_diagramm).performClick()
        settle(1000)
        val diagram = activity.top() as FormationsFragment
        // The diagram's container sits inside a ZoomLayout, and it has one line for each result
        // row.
        assertTrue(diagram.container.parent is ZoomLayout)
        assertEquals(rows.size, diagram.container.childCount)
        for ((i, row) in rows.withIndex()) {
            val line = diagram.container.getChildAt(i)
            assertEquals("${i + 1}", line.findViewById<TextView>(R.id.number_text).text.toString())
            val shown = listOf(R.id.formation1, R.id.formation2, R.id.formation3, R.id.formation4, R.id.formation5)
                .map { line.findViewById<FormationView>(it) }.filter { it.visibility == View.VISIBLE }
            assertEquals(row, shown.map { it.findViewById<TextView>(R.id.header_text).text.toString() })
            // Each visible formation shows its code as the header and Formation.getEnumName of
            // that code as its name.
            assertEquals(row.map { Formation.getEnumName(Formation.fromString(it)!!) }, shown.map { it.findViewById<TextView>(R.id.name_text).text.toString() })
            assertTrue(shown.all { it.findViewById<ImageView>(R.id.img).drawable != null })
        }

        // The PDF: four rows a page, numbered on from page to page, each formation's code and name.
        diagram.btnShare.performClick()
        settle(300)
        // The negative button of this choice leads to the PDF share.
        dialogButton(DialogInterface.BUTTON_NEGATIVE)
        val start = System.currentTimeMillis()
        // Waits for the latest dialog to close, for at most 60 seconds.
        while (ShadowDialog.getLatestDialog().isShowing && System.currentTimeMillis() - start < 60000) settle(200)
        val pdf = activity.shared()
        assertEquals("application/pdf", pdf.type)
        // Five rows at four rows a page make two pages.
        assertEquals("pages 2", activity.sharedStream(pdf))
        // Each expected line is the row number, followed by a code and its name for every
        // formation in the row.
        val lines = rows.mapIndexed { i, row -> listOf("${i + 1}") + row.flatMap { listOf(it, Formation.getEnumName(Formation.fromString(it)!!)) } }
        fun words(texts: List<String>) = texts.joinToString(" ").split(Regex("\\s+"))
        // The first two texts on each page are left out, and splitting on whitespace makes the
        // comparison ignore how the text was broken across draw calls.
        assertEquals(listOf(lines.take(4), lines.drop(4)).map { words(it.flatten()) }, ShadowPdfDocument.texts().map { words(it.drop(2)) })
    }

    /**
     * Typing at the end of a row moves into the next row, and in the last cell a new key
     * overwrites the old one.
     */
    @Test
    fun keyboardEntriesMoveOnToTheNextCellAndStopAtTheLastRow() {
        val (activity, generator) = openGenerator("2")
        val template = generator.jumps
        // A row's last cell leads on to the next row's first; the last row's last cell takes the next key again.
        template.getChildAt(0).findViewById<View>(R.id.jump4).performClick()
        settle(300)
        for (k in listOf("A", "B", "C", "D")) activity.key(k)
        template.getChildAt(1).findViewById<View>(R.id.jump5).performClick()
        settle(300)
        for (k in listOf("E", "F", "Done")) activity.key(k)
        // Trace: from row 1 cell 4, A and B fill cells 4 and 5, and then C and D go to row 2 cells
        // 1 and 2. In row 2 cell 5, F replaces E.
        assertEquals(listOf(listOf("", "", "", "A", "B"), listOf("C", "D", "", "", "F")), template.rows())
        // The adapter's data matches the cells shown, read in row order with the empty cells
        // removed.
        assertEquals(listOf("A", "B", "C", "D", "F"), generator.curAdapter.jumpsList.flatten().filterNotNull().map { it.value })
    }

    /**
     * With 20 jumps the list scrolls, so the row after the last visible one has no view yet.
     */
    @Test
    fun anEntryInTheLastShownRowMovesOnToTheRowBelowIt() {
        val (activity, generator) = openGenerator("20")
        val template = generator.jumps
        val last = template.getChildAt(template.childCount - 1)
        val below = template.getChildAdapterPosition(last) + 1
        assertNull(template.layoutManager!!.findViewByPosition(below))
        last.findViewById<View>(R.id.jump5).performClick()
        settle(300)
        // A fills the last cell of the last shown row, and B must land in the first cell of the
        // row below, in the adapter even without a view.
        activity.key("A")
        activity.key("B")
        assertEquals("B", generator.curAdapter.jumpsList[below][0]?.value)
    }

    /**
     * Pads the given formations with nulls up to five slots.
     */
    private fun jump(vararg formations: Formation?) = Jump().apply { addAll(formations); repeat(5 - formations.size) { add(null) } }

    /**
     * Sets up a Generator for the league and column styles, then fills the given jumps as a mask,
     * one result per jump.
     */
    private fun draw(league: Int, styles: List<ColumnStyle>, vararg mask: Jump) =
        Generator().apply { init(league, ArrayList(styles)) }.generate(arrayListOf(*mask), mask.size)

    /**
     * Checks point values, how many formations each league gets and which sets each column style
     * may draw from.
     */
    @Test
    fun leaguesStylesAndPointsDecideWhatIsDrawn() {
        // An empty jump is worth 0, a is worth 1 and b1 is worth 2, and a jump's worth is the sum,
        // so b1 with a is 3 and b1 with b2 is 4.
        assertEquals(listOf(0, 1, 2, 3, 4), listOf(jump(), jump(Formation.a), jump(Formation.b1), jump(Formation.b1, Formation.a), jump(Formation.b1, Formation.b2)).map { it.pointsCount() })
        // A jump is filled until it is worth the league's points: 3, 3, 4 and 5.
        assertEquals(listOf(3, 3, 4, 5), (0..3).map { league -> draw(league, List(5) { RANDOMS }, jump())[0].count { it != null } })
        for (league in 0..3) {
            val set = listOf(Formations.rookie, Formations.a, Formations.aa, Formations.aaa)[league]
            // Ten empty jumps give each column many draws under its style.
            val jumps = draw(league, listOf(EITHER, EITHER, BLOCK, RANDOMS, NONE), *Array(10) { jump() })
            for (j in jumps) {
                assertTrue("$j", j.filterNotNull().all { it in set })
                assertTrue("$j", j[2] == null || j[2] in Formations.blocks)
                assertTrue("$j", j[3] == null || j[3] in Formations.randoms)
                assertNull(j[4])
            }
        }
        // Rookies have no blocks, so a jump whose columns all require blocks stays empty.
        assertEquals(List(5) { null }, draw(0, List(5) { BLOCK }, jump())[0])
        // At league 1, the same all-block jump gets block formations in the first two slots and
        // nothing after them.
        assertEquals(listOf(true, true, false, false, false), draw(1, List(5) { BLOCK }, jump())[0].map { it in Formations.blocks })
    }

    @Test
    fun bagsDealEachFormationOnceAndShuffleKeepsEmptySlots() {
        // The template's formations leave the bag: with 15 of the 16 in it, an empty jump's first draw is the 16th.
        val rookie = Formations.rookie.toList()
        repeat(20) {
            // Five template jumps use the first 15 of the 16 rookie formations, three each.
            val template = List(5) { i -> jump(*rookie.subList(3 * i, 3 * i + 3).toTypedArray()) }
            // Repeated 20 times so the random draw is tested more than once, and the sixth jump's
            // first slot must be the 16th each time.
            assertEquals(rookie[15], draw(0, List(5) { RANDOMS }, *template.toTypedArray(), jump())[5][0])
        }

        // The other draws come once each until the bag is empty.
        val generator = Generator().apply { init(0, ArrayList(List(5) { RANDOMS })) }
        val jumps = generator.generate(arrayListOf(*Array(6) { jump() }), 6)
        // The first 16 formations drawn are all different.
        assertEquals(16, jumps.flatten().filterNotNull().take(16).distinct().size)

        // Copies are taken before the shuffle, since the comparison below expects the shuffle to
        // change the returned jumps in place.
        val before = jumps.map { ArrayList(it) }
        generator.shuffle()
        for ((was, now) in before.zip(jumps)) {
            assertEquals(was.map { it == null }, now.map { it == null })
            assertEquals(was.filterNotNull().sorted(), now.filterNotNull().sorted())
        }
    }

    /**
     * Every keyboard label apart from backspace and Done parses as a formation, giving all values
     * in order, and a letter that is not a code parses to null.
     */
    @Test
    fun everyKeyOfTheKeyboardIsAFormationCode() {
        val keyboard = CustomKeyboardView(RuntimeEnvironment.getApplication())
        // Collects the text of every TextView in the view tree, depth first.
        fun labels(v: View): List<String> = if (v is TextView) listOf(v.text.toString())
            else (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { labels(g.getChildAt(it)) } } ?: listOf()
        val keys = labels(keyboard) - listOf("⌫", "Done")
        // The keys map one to one onto Formation.values() in the same order.
        assertEquals(Formation.values().toList(), keys.map { Formation.fromString(it) })
        assertNull(Formation.fromString("I"))
    }
}
