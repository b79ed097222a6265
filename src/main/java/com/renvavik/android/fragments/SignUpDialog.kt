/*
 * Collects a new user's name, email, zip code, gender and dropzone in a dialog, then submits them
 * as a User record. onCreateDialog inflates the layout, stores the input views in the nullable
 * fields, attaches chooser pop-ups to the gender and dropzone fields, tints every input and builds
 * one regex validator per field. The Done handler validates all five fields, and only when every
 * check passes does it save the user, record sign-up as done, run onDone and close. Skip closes
 * the dialog without any of that.
 */
package com.renvavik.android.fragments

import android.app.AlertDialog
import android.app.Dialog
import android.app.DialogFragment
import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.rengwuxian.materialedittext.MaterialAutoCompleteTextView
import com.rengwuxian.materialedittext.MaterialEditText
import com.rengwuxian.materialedittext.validation.RegexpValidator
import com.renvavik.android.R
import com.renvavik.android.activities.OnTouch
import com.renvavik.android.utils.Config
import com.renvavik.android.utils.Network
import com.renvavik.android.utils.Prefs
import com.renvavik.android.utils.User

import java.text.SimpleDateFormat
import java.util.Date

/**
 * onDone runs only after a successful submission, not on Skip. It defaults to a no-op.
 */
class SignUpDialog(
        val onDone: () -> Unit = {}
): DialogFragment() {

    // These views are set in onCreateDialog and stay null until then, so every later use goes
    // through safe calls.
    var name: MaterialEditText? = null
    var zipcode: MaterialEditText? = null
    var email: MaterialEditText? = null
    var gender: MaterialAutoCompleteTextView?  = null
    var dropzone: MaterialAutoCompleteTextView? = null
    var btnDone: Button? = null
    var btnSkip: Button? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater: LayoutInflater = activity.layoutInflater
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)

        val v = inflater.inflate(R.layout.dialog_sign_up, null, false)

        name = v.findViewById(R.id.name)
        email = v.findViewById(R.id.email)
        zipcode = v.findViewById(R.id.zipcode)
        gender = v.findViewById<MaterialAutoCompleteTextView?>(R.id.gender)
        // Touching the field opens a chooser over the genders array instead of typing, and the
        // chosen string is written back into the field.
        gender?.setOnTouchListener(
                OnTouch {
                    ChooserDialog(R.array.genders, false)
                    { result: String -> gender?.setText(result) }
                            .show(fragmentManager, "GenderDialog")
                }
        )
        dropzone = v.findViewById<MaterialAutoCompleteTextView?>(R.id.dropzone)
        dropzone?.setOnTouchListener(
                OnTouch {
                    ChooserDialog(R.array.dropzones, true)
                    {
                        result: String -> dropzone?.setText(result)
                    }
                        .show(fragmentManager, "GenderDialog")
                }
        )

        v.findViewById<TextView>(R.id.signup_title).apply {
            text = Config.topText
        }

        // Each input takes the palette colour at its list position, wrapping around. For example,
        // with three colours gender (index 3) gets colour 0 and zipcode (index 4) gets colour 1.
        arrayListOf(name, email, dropzone, gender, zipcode).forEachIndexed {
            index, view: View? ->
            val color = Config.tableColours[index % Config.tableColours.size]
            // The list is typed as View, so each library class is matched separately to reach its
            // colour setters.
            if (view is MaterialEditText) {
                view.setBaseColor(color)
                view.setPrimaryColor(color)
                view.setTextColor(color)
            }
            else if (view is MaterialAutoCompleteTextView) {
                view.setBaseColor(color)
                view.setPrimaryColor(color)
                view.setTextColor(color)
            }
        }

        val zipcodeValidator = RegexpValidator(
                getString(R.string.error_zipcode),
                "\\d{5}$"
        )
        // Name and dropzone need at least one character. Gender needs at least one word character,
        // and email reuses the platform's email pattern.
        val nameValidator = RegexpValidator(
                getString(R.string.error_name),
                ".{1,}$"
        )
        val emailValidator =
                RegexpValidator(
                        getString(R.string.error_email),
                        Patterns.EMAIL_ADDRESS.toString()
                )
        val genderValidator =
                RegexpValidator(getString(R.string.error_gender), "\\w{1,}$")
        val dropzoneValidator =
                RegexpValidator(getString(R.string.error_dropzone), ".{1,}$")

        btnDone = v.findViewById<View>(R.id.btnDone) as Button
        btnDone?.setOnClickListener {
            // Every field is validated so that all errors are shown at once
            val status = arrayOf(false, false, false, false, false).apply {
                // A view that was never found yields false, which blocks submission rather than
                // crashing.
                this[0] = name?.validateWith(nameValidator) ?: false
                this[1] = email?.validateWith(emailValidator) ?: false
                this[2] = zipcode?.validateWith(zipcodeValidator) ?: false
                this[3] = gender?.validateWith(genderValidator) ?: false
                this[4] = dropzone?.validateWith(dropzoneValidator) ?: false
            }
            // The submission date is formatted as year-month-day text. The save happens before the
            // preference is set, and dismiss comes last, after the caller's callback.
            if (status.all{ it }) {
                val date = Date()
                val currentDate = SimpleDateFormat("yyyy-MM-dd").format(date)
                val emailText: String? = email?.text?.toString()
                val nameText: String? = name?.text?.toString()
                val dropzoneText: String? = dropzone?.text?.toString()
                val genderText: String? = gender?.text?.toString()
                val zipcodeText: String? = zipcode?.text?.toString()
                val user = User(emailText, nameText, dropzoneText, genderText, zipcodeText, currentDate, Config.app)
                Network.saveNewUser(user)
                Prefs(activity).setSignUpDone(true)
                onDone()
                dismiss()
            }
        }

        btnSkip = v.findViewById<View>(R.id.btnSkip) as Button
        // Skipping leaves the sign-up preference unset and does not call onDone.
        btnSkip?.setOnClickListener {
            dismiss()
        }
        builder.setView(v)
        return builder.create()
    }
}
