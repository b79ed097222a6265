/*
 * Shows a subscription screen that offers a yearly in-app purchase, or an email mailing-list
 * signup once the subscription is active. init inflates the layout once, fills the terms text and
 * the purchase button label with the price from BillingHelper, and wires both buttons. It then
 * calls updateSubscriptionStatus to choose which controls are visible. Purchases use
 * BillingHelper's stored subscription details, and signups go through Network.
 * updateSubscriptionStatus reads the views that init assigns, so it must not run before init.
 */
package com.renvavik.android.fragments

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.util.AttributeSet
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.TextView
import com.android.billingclient.api.BillingFlowParams
import com.google.android.material.textfield.TextInputLayout
import com.renvavik.android.R
import com.renvavik.android.activities.BaseActivity
import com.renvavik.android.utils.BillingHelper
import com.renvavik.android.utils.Network

class SubscriptionFragment : AppFragment {

  lateinit var bodyText: TextView
  lateinit var emailTextWrapper: TextInputLayout
  lateinit var emailField: EditText
  lateinit var subscribeEmailBtn: Button
  lateinit var subscribeBtn: Button
  lateinit var termsText: TextView


  constructor(context: Context) : super(context) {}

  constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {}

  override fun init() {
    // The initialized flag stops repeated calls from inflating the layout again and adding
    // duplicate listeners.
    if (initialized) return

    initialized = true
    RelativeLayout.inflate(context, R.layout.fragment_subscription, this)

    bodyText = findViewById(R.id.body_text)
    emailTextWrapper = findViewById(R.id.email_text__wrapper)
    emailField = findViewById(R.id.email_text)
    termsText = findViewById(R.id.terms_text)
    termsText.text = resources.getString(R.string.terms_privacy).replace("PRICE", BillingHelper.subscriptionPrice)

    var builder = SpannableStringBuilder()
    builder.append(resources.getString(R.string.terms_first).replace("PRICE", BillingHelper.subscriptionPrice))
    // getText keeps the styled spans of the privacy string, and concat preserves them after the
    // price-substituted first part. The movement method set next makes any links in it clickable.
    termsText.text = TextUtils.concat(builder, resources.getText(R.string.terms_privacy))

    termsText.movementMethod = LinkMovementMethod.getInstance()
    subscribeBtn = findViewById(R.id.btn_subscribe)
    subscribeEmailBtn = findViewById(R.id.btn_email_subscribe)

    // With an empty price the label has no amount; with a price of "$4.99" it reads "Subscribe Now
    // - $4.99/year".
    if (!BillingHelper.subscriptionPrice.equals("")) {
      subscribeBtn.text = "Subscribe Now - " + BillingHelper.subscriptionPrice + "/year"
    } else {
      subscribeBtn.text = "Subscribe Now"
    }

    subscribeEmailBtn.setOnClickListener {
      // An empty or malformed address shows only the error dialog, and nothing is sent to Network.
      if (isValidEmail(emailField.text.toString())) {
        BaseActivity.ForegroundHelper.updateLastDialogShown(activity())
        Network.setEmailSubscription(emailField.text.toString(),
        {
          // This is the success callback, so the thank-you dialog appears only after Network
          // reports the signup. Pressing OK leaves the screen through the host's back handling.
          var builder = AlertDialog.Builder(main() as Context)
          builder.setTitle("Mailing list")
              .setMessage("Thank you. You're subscribed now!")
              .setPositiveButton("OK") { dialog, id ->
                main()!!.onBackPressed()
              }
          val dialog = builder.create()
          dialog.show()
        }, { })
      } else {
        var builder = AlertDialog.Builder(main() as Context)
        builder.setTitle(R.string.email)
            .setMessage(R.string.please_enter_valid_email)
            .setPositiveButton("OK") { dialog, id ->
            }
        val dialog = builder.create()
        dialog.show()
      }
    }



    subscribeBtn.setOnClickListener {
      // Until BillingHelper has loaded subscription details, tapping this button does nothing.
      if (BillingHelper.subscriptionDetails != null) {
        BaseActivity.ForegroundHelper.updateLastDialogShown(activity())
        val flowParams = BillingFlowParams.newBuilder()
            .setSkuDetails(BillingHelper.subscriptionDetails)
            .build()

        BillingHelper.billingClient.launchBillingFlow(main() as Activity, flowParams)
      }
    }

    updateSubscriptionStatus()
  }

  fun isValidEmail(target: CharSequence): Boolean {
    return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches()
  }

  /**
   * Toggles the active and inactive layouts, so call it again whenever BillingHelper's
   * subscription state may have changed.
   */
  fun updateSubscriptionStatus() {
    if (BillingHelper.isSubscriptionEnabled()) {
      bodyText.text = resources.getString(R.string.subscription_body_active)
      emailTextWrapper.visibility = View.VISIBLE
      subscribeBtn.visibility = View.GONE
      subscribeEmailBtn.visibility = View.VISIBLE

      // Prefills the field with the stored address when it arrives. Errors are ignored, and the
      // field keeps whatever it already holds.
      Network.getEmailSubscription({ email ->
              emailField.setText(email)
          }, {
      })

    } else {
      bodyText.text = resources.getString(R.string.subscription_body_inactive)
      emailTextWrapper.visibility = View.GONE
      subscribeBtn.visibility = View.VISIBLE
      subscribeEmailBtn.visibility = View.GONE
    }
  }

}
