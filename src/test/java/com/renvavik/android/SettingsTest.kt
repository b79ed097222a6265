/*
 * Drives the Settings tab, the sign-up dialog, the storage chooser and the subscription screen
 * through MainActivity under Robolectric. start sets the database and launches, and openSettings
 * switches to tab 3 and returns the SettingsFragment, whose rows are found by their text. Results
 * are read back from started intents, the latest dialog, Prefs, BillingHelper and, through read,
 * the Firebase database at Config.prodUrl. ownForTests sets which product the billing client
 * treats as owned, and every test that sets it resets it to null in a finally block.
 */
package com.renvavik.android

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.GridView
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.android.billingclient.api.ownForTests
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.renvavik.android.activities.BottomBar
import com.renvavik.android.activities.MainActivity
import com.renvavik.android.activities.WebActivity
import com.renvavik.android.fragments.ChooserDialog
import com.renvavik.android.fragments.SettingsFragment
import com.renvavik.android.fragments.SignUpDialog
import com.renvavik.android.fragments.StoreContentDialog
import com.renvavik.android.fragments.SubscriptionFragment
import com.renvavik.android.fragments.VideosFragment
import com.renvavik.android.utils.AppLog
import com.renvavik.android.utils.BillingHelper
import com.renvavik.android.utils.Config
import com.renvavik.android.utils.Prefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config as RobolectricConfig
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    /**
     * It is a getter, so each use asks Robolectric for the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * A null json keeps the database as it is, which the subscriber test uses for its second
     * launch.
     */
    private fun start(json: String? = "{}"): MainActivity {
        json?.let { useDatabase(it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle()
        return activity
    }

    private fun MainActivity.openSettings(): SettingsFragment {
        findViewById<BottomBar>(R.id.bottomBar).getTabAtPosition(3).performClick()
        settle(500)
        return findViewById(R.id.settingsFragment)
    }

    /**
     * Lists each row's text in the order the rows are shown.
     */
    private fun SettingsFragment.labels() = findViewById<android.view.ViewGroup>(R.id.buttons_container).let { rows ->
        (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.text).text.toString() }
    }

    /**
     * Finds the row whose text equals the string resource, and first throws if no row has that
     * label.
     */
    private fun SettingsFragment.item(label: Int): View = findViewById<android.view.ViewGroup>(R.id.buttons_container).let { rows ->
        (0 until rows.childCount).map { rows.getChildAt(it) }.first { it.findViewById<TextView>(R.id.text).text == context.getString(label) }
    }

    /**
     * Sends a down and an up at the same instant as touch events rather than performClick, so
     * views that react to touches get them.
     */
    private fun tap(view: View) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1f, 1f, 0))
    }

    /**
     * Clicks an entry using a freshly built row view, since the entry may have no laid-out child.
     */
    private fun ListView.tapItem(position: Int) = performItemClick(adapter.getView(position, null, this), position, position.toLong())

    /**
     * Reads the value at path once with a single-value listener and waits with settle(200). It
     * returns the snapshot's value, or null if no data arrived.
     */
    private fun read(path: String): Any? {
        var value: Any? = null
        FirebaseDatabase.getInstance(Config.prodUrl).reference.child(path).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { value = snapshot.value }
            override fun onCancelled(error: DatabaseError) {}
        })
        settle(200)
        return value
    }

    /**
     * Chooser intents wrap the real intent in EXTRA_INTENT, so this unwraps it and fails when it
     * is absent.
     */
    private fun Intent.chosen(): Intent = getParcelableExtra(Intent.EXTRA_INTENT)!!

    /**
     * Gives the title of the most recent dialog, read from the appcompat alert title view.
     */
    private fun latestTitle() = ShadowDialog.getLatestDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle).text.toString()

    @Test
    fun settingsItemsStartTheirIntentsAndTheTipsSwitchIsSaved() {
        val activity = start()
        val settings = activity.openSettings()
        val started = shadowOf(activity)

        settings.item(R.string.email_us).performClick()
        // Email and invite go through a chooser, so their intents are unwrapped first.
        val email = started.nextStartedActivity.chosen()
        assertEquals(Intent.ACTION_SENDTO, email.action)
        assertEquals(Config.contactUsRecipients.toList(), email.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())

        settings.item(R.string.visit_our_website).performClick()
        val web = started.nextStartedActivity
        assertEquals(WebActivity::class.java.name, web.component?.className)
        assertEquals(Config.websiteLink, web.getStringExtra("url"))

        settings.item(R.string.rate_app).performClick()
        assertEquals("market://details?id=com.rhythm401.android", started.nextStartedActivity.dataString)

        settings.item(R.string.invite_friend).performClick()
        assertEquals(Config.sharingEmailTitle, started.nextStartedActivity.chosen().getStringExtra(Intent.EXTRA_SUBJECT))

        settings.findViewById<View>(R.id.privacyPolicy).performClick()
        assertEquals(Config.privacyLink, started.nextStartedActivity.dataString)

        assertEquals("Version 1.7.7 (271)", settings.findViewById<TextView>(R.id.version).text.toString())

        assertTrue(Prefs(activity).isShowTips())
        // The switch writes its new state to Prefs at once, so isShowTips turns false with no save
        // step.
        settings.item(R.string.show_tips).findViewById<Switch>(R.id.switcher).performClick()
        assertFalse(Prefs(activity).isShowTips())
        // One storage location here (Robolectric's externalCacheDirs), so no choice of where to store.
        assertFalse(settings.labels().contains(activity.getString(R.string.store_content)))
    }

    @Test
    fun fiveQuickTapsOnTheVersionShareTheLogFile() {
        val activity = start()
        val card = activity.openSettings().findViewById<View>(R.id.versionCard)
        // Writes a known line so the shared text can be checked for it.
        AppLog.logEvent("a line of the log")

        // Four quick taps start nothing, and the fifth shares the log, which begins with the
        // version line and a newline.
        repeat(4) { tap(card) }
        assertNull(shadowOf(activity).nextStartedActivity)
        tap(card)
        val text = shadowOf(activity).nextStartedActivity.chosen().getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.startsWith("Version 1.7.7 (271)\n"))
        assertTrue(text.contains("a line of the log"))
    }

    @Test
    fun restorePurchasesAsksTheStoreAndSaysWhetherThereIsASubscription() {
        val settings = start().openSettings()
        try {
            settings.item(R.string.restore_purchases).performClick()
            settle(300)
            // With nothing owned, restore shows the no-subscription title and the subscription
            // stays off.
            assertEquals(app.getString(R.string.no_subscription_title), latestTitle())
            assertFalse(BillingHelper.isSubscriptionEnabled())

            ownForTests(BillingHelper.subscriptionId)
            settings.item(R.string.restore_purchases).performClick()
            settle(300)
            // Once the subscription id is owned, the same row reports an update and turns the
            // subscription on.
            assertEquals(app.getString(R.string.subscription_updated_title), latestTitle())
            assertTrue(BillingHelper.isSubscriptionEnabled())
        } finally {
            ownForTests(null)
        }
    }

    @Test
    @RobolectricConfig(shadows = [TwoStorages::class])
    fun theStorageItemMovesDownloadedContentToTheChosenLocation() {
        // The TwoStorages shadow gives two cache folders, and the content starts in the first.
        val (first, second) = app.externalCacheDirs
        File(first, "abc").mkdirs()
        File(first, "abc/video.mp4").writeText("clip")
        val settings = start().openSettings()
        fun choose(index: Int) {
            settings.item(R.string.store_content).performClick()
            settle(300)
            // The store_dialog list must offer both locations.
            val list = (settings.main()!!.fragmentManager.findFragmentByTag("store_dialog") as StoreContentDialog).listView
            assertEquals(2, list.adapter.count)
            list.tapItem(index)
        }

        // Choosing the location the content is already in keeps it there.
        val kept = first.walkTopDown().filter { it.isFile }.toList()
        choose(0)
        settle(1000)
        assertEquals(first, Prefs.getCurrentFilesPath(app))
        // Any recorded file that is no longer a file would appear in this list, and none may.
        assertEquals(listOf<File>(), kept.filter { !it.isFile })

        choose(1)
        // Waits up to 50 steps of settle(100) while the old folder still exists, since the move
        // does not finish at once.
        repeat(50) { if (File(first, "abc").exists()) settle(100) }

        assertEquals(second, Prefs.getCurrentFilesPath(app))
        // The content moved with its relative path and text, and the old folder was removed.
        assertEquals("clip", File(second, "abc/video.mp4").readText())
        assertFalse(File(first, "abc").exists())
    }

    /**
     * The sign-up dialog is opened from the info view on the Settings tab.
     */
    private fun MainActivity.openSignUp(): SignUpDialog {
        openSettings().findViewById<View>(R.id.info).performClick()
        settle(300)
        return fragmentManager.findFragmentByTag("SignUpDialog") as SignUpDialog
    }

    /** Taps field, optionally narrows its chooser with search, and picks the first entry. */
    private fun MainActivity.choose(field: View, search: String = ""): String {
        tap(field)
        settle(300)
        // Both the gender and the drop-zone fields open a chooser under the tag GenderDialog.
        val chooser = fragmentManager.findFragmentByTag("GenderDialog") as ChooserDialog
        // Setting the search text narrows the list before the first entry is read.
        if (search != "") chooser.dialog.findViewById<TextView>(R.id.search).text = search
        val list = chooser.dialog.findViewById<ListView>(R.id.list_view)
        // The entry is read before the tap, so the caller can check which value the field
        // received.
        val picked = list.adapter.getItem(0) as String
        list.tapItem(0)
        settle(300)
        return picked
    }

    @Test
    fun signUpSavesTheUserUnderUsersMarksItDoneAndHidesTheButton() {
        val activity = start()
        val dialog = activity.openSignUp()
        dialog.name!!.setText("Alex")
        dialog.email!!.setText("alex@example.com")
        dialog.zipcode!!.setText("85001")
        assertEquals("Male", activity.choose(dialog.gender!!))
        assertEquals("Skydive Perris", activity.choose(dialog.dropzone!!, "perr"))
        dialog.btnDone!!.performClick()
        settle(300)

        @Suppress("UNCHECKED_CAST")
        val user = (read("users") as Map<String, Map<String, Any>>).values.single()
        // Every field except date must match exactly, including app 401.
        assertEquals(mapOf("email" to "alex@example.com", "name" to "Alex", "dropZone" to "Skydive Perris",
            "gender" to "Male", "zip" to "85001", "app" to "401"), user - "date")
        assertTrue(Prefs(activity).isSignUpDone())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.info).visibility)
        // Done closes the dialog and hides the info view.
        assertFalse(dialog.isAdded)
    }

    @Test
    fun signUpShowsEveryErrorAtOnceAndSkipClosesWithoutSaving() {
        val activity = start()
        val dialog = activity.openSignUp()
        dialog.name!!.setText("Alex")
        dialog.email!!.setText("alex@example")
        dialog.zipcode!!.setText("1234")
        // The name is valid, while an email without a domain ending, a four-digit zip and the two
        // unchosen fields must each show their own error after one click.
        dialog.btnDone!!.performClick()
        assertNull(dialog.name!!.error)
        assertEquals(listOf(R.string.error_email, R.string.error_zipcode, R.string.error_gender, R.string.error_dropzone).map { activity.getString(it) },
            listOf(dialog.email!!.error, dialog.zipcode!!.error, dialog.gender!!.error, dialog.dropzone!!.error).map { it?.toString() })
        // With errors present, the dialog stays open.
        assertTrue(dialog.isAdded)

        dialog.btnSkip!!.performClick()
        settle(300)
        assertFalse(dialog.isAdded)
        // Skip saves nothing: there is no users entry, sign-up is not marked done and the info
        // view is still shown.
        assertNull(read("users"))
        assertFalse(Prefs(activity).isSignUpDone())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.info).visibility)
    }

    private fun MainActivity.videos() = findViewById<VideosFragment>(R.id.videoFragment)

    private fun MainActivity.openSection(position: Int) {
        // Clicks the grid item without a view, so the tile need not be laid out, then settles
        // longer so the screen appears.
        findViewById<GridView>(R.id.gridView).let { it.performItemClick(null, position, position.toLong()) }
        settle(1000)
    }

    /**
     * The subscription screen is the last screen pushed on the Videos tab's stack.
     */
    private fun MainActivity.subscriptionScreen() = videos().fragmentsStack.last() as SubscriptionFragment

    @Test
    fun aPaidItemOpensTheSubscriptionScreenWhoseFlowLeavesTheAppUnpaid() {
        val activity = start("""{"sections_401": [{"name": "Basics", "thumbnail": "basics", "categories": [{"name": "Basics", "videos": [
            {"type": "v", "title": "Free", "url": "http://127.0.0.1:1/a.mp4", "circle": "", "paid": false},
            {"type": "v", "title": "Paid", "url": "http://127.0.0.1:1/b.mp4", "circle": "", "paid": true}]}]}]}""")
        activity.openSection(0)
        val list = activity.videos().findViewById<ListView>(R.id.listView)
        val rows = (0..1).map { list.adapter.getView(it, null, list) }
        // The free and the paid row must get different card colours, first value for the free row
        // and second for the paid one.
        assertEquals(listOf(0xFFFFFFFF.toInt(), 0xFFAAAAAA.toInt()),
            rows.map { it.findViewById<CardView>(R.id.background_view).cardBackgroundColor.defaultColor })

        rows[1].findViewById<View>(R.id.button).performClick()
        settle(1000)
        val screen = activity.subscriptionScreen()
        assertEquals(activity.getString(R.string.subscription_body_inactive), screen.bodyText.text.toString())
        assertEquals(View.GONE, screen.emailTextWrapper.visibility)
        // The button and the terms must show the same expected price.
        assertEquals("Subscribe Now - \$19.99/year", screen.subscribeBtn.text.toString())
        assertTrue(screen.termsText.text.contains("\$19.99"))

        screen.subscribeBtn.performClick()
        settle(500)
        // Starting the purchase stamps lastDialogShown, but with nothing owned the subscription
        // stays off and the button stays shown.
        assertTrue(Prefs(activity).getLastDialogShown() > 0)
        assertFalse(BillingHelper.isSubscriptionEnabled())
        assertEquals(View.VISIBLE, screen.subscribeBtn.visibility)
    }

    @Test
    fun aSubscriberSavesTheMailingListAddressAndSeesItNextTime() {
        // The mailing-list address is stored under subscriptions at this device's subscription id,
        // and the database starts with a number there.
        val id = Prefs(app).getSubscriptionID()
        val sections = """{"sections_401": [{"name": "Subscribe", "thumbnail": "category-subscribe", "type": "subscribe"}]"""
        ownForTests(BillingHelper.subscriptionId)
        try {
            // The number stored at that id must not show as an address, so the field starts empty.
            val activity = start("""$sections, "subscriptions": {"$id": 42}}""")
            activity.openSection(0)
            val screen = activity.subscriptionScreen()
            assertEquals(activity.getString(R.string.subscription_body_active), screen.bodyText.text.toString())
            assertEquals(View.GONE, screen.subscribeBtn.visibility)
            assertEquals("", screen.emailField.text.toString())

            screen.emailField.setText("alex@")
            // An invalid address is not saved, so the number is still there after the click.
            screen.subscribeEmailBtn.performClick()
            assertEquals(42L, read("subscriptions/$id"))
            screen.emailField.setText("alex@example.com")
            screen.subscribeEmailBtn.performClick()
            settle(300)
            assertEquals("alex@example.com", read("subscriptions/$id"))
            assertEquals("Thank you. You're subscribed now!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())

            // start(null) keeps the database, so the new launch reads the saved address back into
            // the field.
            val next = start(null)
            next.openSection(0)
            assertEquals("alex@example.com", next.subscriptionScreen().emailField.text.toString())
        } finally {
            ownForTests(null)
        }
    }
}

/** The device has two storage locations: the app's cache folders "one" and "two". */
@Implements(className = "android.app.ContextImpl")
class TwoStorages : ShadowContextImpl() {
    /**
     * For tests that name this shadow, each call returns the folders one and two under the app's
     * cache dir, creating them if missing.
     */
    @Implementation
    fun getExternalCacheDirs(): Array<File> = arrayOf("one", "two").map { File(RuntimeEnvironment.getApplication().cacheDir, it).apply { mkdirs() } }.toTypedArray()
}
