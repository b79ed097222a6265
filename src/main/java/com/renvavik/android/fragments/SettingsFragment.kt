/*
 * Builds the settings screen as a custom view. The first init inflates the layout and wires the
 * version card, sign-up and privacy buttons; later calls only rebuild the list of rows. The items
 * list is shared state: initList, updateStorePath and showRestoreButton each change it, by
 * position or by matching a row's display text, then call updateList to redraw. Rows are rebuilt
 * from SettingsItem data on every redraw, so the list, not the views, holds the state.
 */
package com.renvavik.android.fragments

import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import com.renvavik.android.BuildConfig
import com.renvavik.android.R
import com.renvavik.android.activities.WebActivity
import com.renvavik.android.utils.AppLog
import com.renvavik.android.utils.BillingHelper
import com.renvavik.android.utils.Config
import com.renvavik.android.utils.Prefs
import com.renvavik.android.utils.SettingsItem
import com.renvavik.android.utils.anim
import java.io.File

class SettingsFragment : AppFragment {
	internal var btnSignUp: View? = null
	private var btnPrivacyPolicy: View? = null
	private var txtVersion: TextView? = null
	private var buttonsContainer: LinearLayout? = null
	/**
	 * The row model rendered into buttonsContainer; initList replaces it, and the store and
	 * restore rows are inserted at index 1.
	 */
	private var items = arrayListOf<SettingsItem>()
	constructor(context: Context) : super(context)

	override fun init() {
		// A repeat init only rebuilds the list, so labels from Prefs and the billing state refresh
		// without inflating the layout again or adding listeners twice.
		if (initialized) {
			initList()
			return
		}

		initialized = true

		Log.d("Rhytm101", "SettingsFragment: onCreateView")

		val versionString = String.format(resources.getString(R.string.version), "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")

		RelativeLayout.inflate(context, R.layout.fragment_settings, this)

		buttonsContainer = rootView?.findViewById(R.id.buttons_container)

		// Five quick taps on the version card share the log file
		val versionCard = rootView?.findViewById<CardView>(R.id.versionCard)
		// A gap of more than 1000 ms resets the count, so taps at 0, 400, 800, 1200 and 1600 ms
		// reach five, while an 1100 ms pause starts again at one.
		versionCard?.setOnTouchListener { _, event ->
			if (event.action == MotionEvent.ACTION_UP) {
				if(System.currentTimeMillis() - lastVersionTapTime > 1000){
					versionTapCount = 0
				}
				lastVersionTapTime = System.currentTimeMillis()
				versionTapCount ++
				if (versionTapCount == 5) {
					val shareIntent = Intent(Intent.ACTION_SEND)
					val file = File(AppLog.logFilePath)
					// If the log file is missing nothing is shared, but the counter is still reset
					// below.
					if (file.exists()) {
						val contents = file.readText()
						shareIntent.type = "text/plain"
						shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Sharing File...")
						shareIntent.putExtra(Intent.EXTRA_TEXT, versionString+"\n"+contents)
						activity().startActivity(Intent.createChooser(shareIntent, "Share Log File"))
					}
					versionTapCount = 0
					lastVersionTapTime = 0
				}
			}
			// Returning true consumes every touch on the card, so it gets no other click handling.
			true
		}

		initList()

		btnSignUp = rootView?.findViewById(R.id.info)
		btnSignUp?.setOnClickListener {
			// The callback hides the sign-up button once the dialog reports completion, so it does
			// not wait for the next init.
			SignUpDialog {
				btnSignUp?.visibility = View.GONE
			}.show(activity().fragmentManager, "SignUpDialog")
		}

		btnPrivacyPolicy = rootView?.findViewById(R.id.privacyPolicy)
		btnPrivacyPolicy?.setOnClickListener {
			// If no activity can open the link, the exception is caught and the tap does nothing.
			try {
				context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Config.privacyLink)) )
			} catch (e: ActivityNotFoundException) {

			}
		}

		txtVersion = rootView?.findViewById(R.id.version)
		txtVersion?.text = versionString

		btnSignUp?.visibility = if (!Prefs(context).isSignUpDone()) View.VISIBLE else View.GONE

		showControls()
	}

	private var lastVersionTapTime = 0L
	private var versionTapCount = 0

	private fun initList() {
		items = arrayListOf(
			SettingsItem(context.getString(R.string.email_us)) { feedBackIntent(activity()) },
			SettingsItem(context.getString(R.string.visit_our_website)) {
				val webIntent = Intent(activity(), WebActivity::class.java).apply {
					putExtra("url", Config.websiteLink)
					putExtra("title", Config.websiteLinkTitle)
					putExtra("color", R.color.colorAccent)
				}
				context.startActivity(webIntent)
			},
			SettingsItem(context.getString(R.string.rate_app)){ rateAppIntent(context) },
			SettingsItem(context.getString(R.string.invite_friend)){
				val shareIntent = Intent(Intent.ACTION_SENDTO)
				shareIntent.type = "text/plain"
				shareIntent.data = Uri.parse("mailto:")
				shareIntent.putExtra(Intent.EXTRA_SUBJECT, Config.sharingEmailTitle)
				shareIntent.putExtra(Intent.EXTRA_TEXT, Config.sharingEmailBody)
				context.startActivity(Intent.createChooser(shareIntent, "Send Email"))
			},
			SettingsItem(context.getString(R.string.show_tips), isSwitch = true, isChecked = Prefs(context).isShowTips()),
		)

		// This row is added only when more than one storage location exists; at index 1 it follows
		// the email row.
		if (Prefs.getFilesPathVariants(main()!!).size > 1)
			items.add(1, SettingsItem(context.getString(R.string.store_content)) {
				val dialog = StoreContentDialog().apply {
					callback = { index: Int ->
						val progressDialog = ProgressDialog.show(main()!!,
							"",
							"Moving downloaded content to the new location\u2026")

						if(!Prefs.moveFilesTo(main()!!, index, {
								// The refresh is posted to the UI thread because it rebuilds views
								// inside the completion callback of moveFilesTo.
								main()!!.runOnUiThread {
									updateStorePath()
								}
								progressDialog.dismiss()
							})) {
							// A false return from moveFilesTo closes the progress dialog and shows
							// the space error; the store dialog is dismissed either way.
							progressDialog.dismiss()
							val builder = android.app.AlertDialog.Builder(main()!!)
							builder.setTitle("Error")
								.setMessage("Not enough space!")
								.setPositiveButton("OK") { dialogInterface, _ ->
									dialogInterface.dismiss()
								}
							builder.create().show()
						}

						dismiss()
					}
				}
				dialog.show(main()!!.fragmentManager, "store_dialog")
			})

		updateList(items)
		// The restore row is also inserted at index 1, so when both are present it comes before
		// the store row.
		showRestoreButton()

		updateStorePath()
	}

	fun updateStorePath() {

		// The row is found by its display text; if the text matched more than once, the last match
		// would win.
		var pos = -1

		items.forEachIndexed { index, item ->
			if (item.text == context.getString(R.string.store_content)) {
				pos = index
			}
		}

		if (pos != -1) {
			val curPath = Prefs.getCurrentFilesPath(main()!!)
			// The absolute path begins with a separator, so element 0 is empty and element 2 is
			// the second directory: /storage/emulated/0 gives "emulated" and the internal label,
			// and any other name gives the shared label.
			val path = curPath.absolutePath.split(File.separator)
			var storePath = context.getString(R.string.internal_storage)
			if (path.size > 2) {
				if (path[2] != "emulated") {
					storePath = context.getString(R.string.shared_storage)
					val variants = Prefs.getFilesPathVariants(main()!!)
					// A number is added only when there are more than two variants; it is the
					// current path's index, so the third variant shows " 2".
					if (variants.size > 2) {
						var k = 0
						for (v in variants) {
							if (v == curPath) {
								storePath += " $k"
								break
							}
							k++
						}
					}
				} else {
					storePath = context.getString(R.string.internal_storage)
				}
			}

			items[pos].text2 = storePath

			updateList(items)
		}
	}

	fun showRestoreButton() {
		if (!Config.isPaid) return
		// With an empty list (before initList has run) this does nothing.
		if (items.size > 1) {
			var isFound = -1
			items.forEachIndexed { index, item ->
				if (item.text == context.getString(R.string.restore_purchases)) {
					isFound = index
				}
			}

			// The row is added while no subscription is active and removed once one is.
			if (!BillingHelper.isSubscriptionEnabled()) {
				if (isFound == -1) {
					items.add(1, SettingsItem(context.getString(R.string.restore_purchases)) {
						// The callback clears itself before showing the dialog, so each check
						// reports once; it is set before checkSubscriptionStatus so it is in place
						// for the result.
						BillingHelper.checkCallback = {
							BillingHelper.checkCallback = null
							val builder = AlertDialog.Builder(main()!!)
							builder.setPositiveButton(main()!!.getString(R.string.ok), DialogInterface.OnClickListener { _, _ ->

							})

							if (BillingHelper.isSubscriptionEnabled()) {
								builder.setTitle(main()!!.getString(R.string.subscription_updated_title))
									.setMessage(main()!!.getString(R.string.subscription_updated_message))
							} else {
								builder.setTitle(main()!!.getString(R.string.no_subscription_title))
									.setMessage(main()!!.getString(R.string.no_subscription_message))
							}
							val dialog: AlertDialog = builder.create()
							dialog.show()
						}
						BillingHelper.checkSubscriptionStatus(context)
					})
				}
			} else {
				if (isFound != -1) {
					items.removeAt(isFound)
				}
			}
			updateList(items)
		}
	}

	/**
	 * Every call removes all rows and inflates new ones from the items.
	 */
	private fun updateList(items: ArrayList<SettingsItem>) {
		buttonsContainer?.removeAllViews()
		for (item in items) {
			buttonsContainer?.addView(createSettingsItemView(item))
		}
	}

	private fun createSettingsItemView(item: SettingsItem): View {
		val view = LayoutInflater.from(context).inflate(R.layout.item_settings, null)

		val textView = view.findViewById<TextView>(R.id.text)
		val textView2 = view.findViewById<TextView>(R.id.text2)
		val switch = view.findViewById<Switch>(R.id.switcher)

		// An empty text2 hides the second line; updateStorePath fills it for the store row.
		if (item.text2 == "") {
			textView2.visibility = View.GONE
		} else {
			textView2.visibility = View.VISIBLE
			textView2.text = item.text2
		}

		textView.text = item.text
		if (item.isSwitch) {
			switch.visibility = View.VISIBLE
			switch.isChecked = item.isChecked
			// Any switch row writes the show-tips preference; the show-tips row is the only one
			// built with isSwitch.
			switch.setOnCheckedChangeListener { _, isChecked ->
				Prefs(context).setShowTips(isChecked)
				item.isChecked = isChecked
			}
		} else {
			switch.visibility = View.GONE
		}

		view.setOnClickListener {
			item.onClick()
		}

		return view
	}

	constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

	override fun resume() {
		// Each resume starts the view transparent and 300 px lower, then animates it into place
		// over anim(500).
		alpha = 0F
		translationY = 300F
		animate().alpha(1F).translationY(0F).setDuration(anim(500)).start()
	}
}
