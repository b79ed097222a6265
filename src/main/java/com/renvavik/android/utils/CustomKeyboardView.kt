/*
 * Builds an on-screen keypad in code and reports each tapped key's label to one listener as a
 * string. Both constructors call init. It inflates the base layout and puts a vertical container
 * into its main_container view. It then adds a top row with two text keys and a spacer, followed
 * by two letter rows and three number rows built by addLine. Every key shares btnClickListener,
 * which forwards the key's text to the listener set through setListener, so the listener can tell
 * keys apart only by that text.
 */
package com.renvavik.android.utils

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat

import com.renvavik.android.R

class CustomKeyboardView : RelativeLayout {

    /**
     * Listener interface for custom keyboard
     * User of the keyboard need to hook this interface
     */
    interface CustomOnKeyBoardActionListener {
        fun onText(text: String)
    }

    /**
     * Null until setListener is called. btnClickListener checks it on each tap, so taps before
     * then do nothing and the listener can be replaced later.
     */
    private var onKeyboardActionListener: CustomOnKeyBoardActionListener? = null

    lateinit var verticalContainer: LinearLayout

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    fun setListener(listener: CustomOnKeyBoardActionListener) {
        this.onKeyboardActionListener = listener
    }

    /**
     * Limits init to a single run per instance. It is set to false by property initialisation,
     * which runs before either constructor body calls init.
     */
    var initialized = false

    fun init() {
        if (initialized) {
            return
        }
        initialized = true

        // The inflated layout must contain a RelativeLayout with id main_container, or the cast
        // below throws.
        RelativeLayout.inflate(context, R.layout.view_keyboard, this)
        verticalContainer = LinearLayout(context)
        verticalContainer.orientation = LinearLayout.VERTICAL
        verticalContainer.setLayoutParams(RelativeLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        verticalContainer.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
        verticalContainer.dividerDrawable = resources.getDrawable(R.drawable.keyboard_divider)
        val mainContainer = findViewById<View>(R.id.main_container) as RelativeLayout
        mainContainer.addView(verticalContainer)

        run {
            val globalContainer = LinearLayout(context)
            globalContainer.layoutParams = LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
            globalContainer.orientation = LinearLayout.HORIZONTAL
            globalContainer.setBackgroundColor(Color.parseColor("#F9F9F9"))

            // The top-row weights total 8 (1.5 + 4.5 + 2.0), the same sum as the eight weight-1
            // keys in the first rows below. Each child has width 0, so these weights alone divide
            // up the row's width.
            addTextButton(globalContainer, "\u232b", 1.5f)

            val blankSpace = View(context)
            blankSpace.layoutParams = LinearLayout.LayoutParams(0, 0)
            (blankSpace.layoutParams as LinearLayout.LayoutParams).weight = 4.5f
            globalContainer.addView(blankSpace)

            addTextButton(globalContainer, "Done", 2.0f)

            verticalContainer.addView(globalContainer)
        }

        // two rows of letters (A-H, J-Q), then three rows of numbers (1-22)
        addLine(8, 65, true)
        // For letter rows, addLine turns startIndex + i into a character, so this row uses codes
        // 74 to 81. Number rows show the integers themselves, so the last row runs 16 to 22.
        addLine(8, 74, true)
        addLine(8, 1, false)
        addLine(7, 9, false)
        addLine(7, 16, false)
    }

    /**
     * Builds a plain TextView key with no key background, used only by the top row. It gets the
     * shared click listener, so tapping it sends its label, such as Done, to onText.
     */
    fun addTextButton(container: LinearLayout, text: String, weight: Float) {
        val button = TextView(context)
        val typeface = ResourcesCompat.getFont(context, R.font.font_regular)
        button.setTypeface(typeface)
        button.setLayoutParams(LinearLayout.LayoutParams(0, resources.getDimensionPixelSize(R.dimen.custom_key_height)))
        (button.layoutParams as LinearLayout.LayoutParams).gravity = Gravity.CENTER_VERTICAL
        button.setPadding(resources.getDimensionPixelOffset(R.dimen.text_key_padding), 0, resources.getDimensionPixelOffset(R.dimen.text_key_padding), 0)
        button.gravity = Gravity.CENTER
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            button.stateListAnimator = null
            button.elevation = 0f
        }
        (button.layoutParams as LinearLayout.LayoutParams).weight = weight
        // This colour is replaced by Config.labelColour a few lines later, and that later colour
        // is the one the key shows.
        button.setTextColor(resources.getColor(R.color.tabColorBlue401))
        button.isAllCaps = false
        button.text = text
        button.setTextColor(Config.labelColour)
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.custom_key_text_size))
        button.setOnClickListener(btnClickListener)
        container.addView(button)
    }


    /**
     * Builds one Button key with the key background. Each key gets weight 1 from addLine, which
     * gives every key in a row an equal share of the row's width.
     */
    private fun addButtonWithText(container: LinearLayout, text: String, weight: Float) {
        val button = Button(context)
        button.setLayoutParams(LinearLayout.LayoutParams(0, resources.getDimensionPixelSize(R.dimen.custom_key_height)))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            button.stateListAnimator = null
            button.elevation = 0f
        }
        (button.layoutParams as LinearLayout.LayoutParams).weight = weight
        button.setBackgroundResource(R.drawable.key_background)
        button.setTextColor(resources.getColor(R.color.tabColorBlue401))
        button.isAllCaps = false
        button.text = text
        button.setTextColor(Config.labelColour)
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.custom_key_text_size))
        button.setOnClickListener(btnClickListener)
        container.addView(button)
    }

    /**
     * Declared after init, yet already assigned when init runs, because property initialisers run
     * before a secondary constructor's body.
     */
    var btnClickListener: View.OnClickListener = object : View.OnClickListener {
        override fun onClick(v: View?) {
            if (onKeyboardActionListener != null) {
                if (v is Button) {
                    if (onKeyboardActionListener != null) {
                        onKeyboardActionListener!!.onText(v.text.toString())
                    }
                } else {
                    if (onKeyboardActionListener != null) {
                        onKeyboardActionListener!!.onText((v as TextView).text.toString())
                    }
                }
            }
        }
    }

    /**
     * Requires verticalContainer to have been created by init first, since each new row is
     * appended below the previous ones. For example, addLine(7, 9, false) adds keys 9 to 15.
     */
    fun addLine(count: Int, startIndex: Int, isChar: Boolean) {
        val container = LinearLayout(context)
        container.setLayoutParams(LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        container.orientation = LinearLayout.HORIZONTAL
        container.showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
        container.dividerDrawable = resources.getDrawable(R.drawable.keyboard_divider)
        container.setPadding(resources.getDimensionPixelOffset(R.dimen.keyboard_padding), 0, resources.getDimensionPixelOffset(R.dimen.keyboard_padding), 0)

        for (i in 0 until count) {
            if (isChar) {
                val character = (startIndex + i).toChar()
                addButtonWithText(container, character.toString(), 1f)

            } else {
                addButtonWithText(container, (startIndex + i).toString(), 1f)
            }
        }
        verticalContainer.addView(container)
    }
}
