/*
 * Shows one flash card whose front (question) and back (answer) layers sit in one layout and are
 * flipped together by a 3D rotation. newInstance stores the card as JSON in the arguments, and
 * onCreateView parses it, fills both sides' text and pictures, wires the click and zoom handlers
 * and applies each side's design code. onCardClicked animates both layers, and a delayed task
 * swaps their visibility halfway through. touchCount, touchBlocked and the Boolean kept in
 * cardView's tag hold the flip state, and resetRotation returns it to the front.
 */
package com.renvavik.android.fragments

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.renvavik.android.R
import com.renvavik.android.activities.CardsActivity
import com.renvavik.android.activities.ZoomImageActivity
import com.renvavik.android.activities.log
import com.renvavik.android.models.Card
import com.renvavik.android.models.RhythmAssets
import com.renvavik.android.utils.Prefs

import java.util.Random

class CardFragment : Fragment() {

    var card: Card? = null

    /**
     * Flips done since the last resetRotation; onCardClicked refuses more once this reaches the
     * card's turnsCount().
     */
    var touchCount = 0
    /**
     * True for the 600 ms of a running flip, so clicks during the animation are ignored.
     */
    var touchBlocked = false

    var cardView: RelativeLayout? = null
    var cardBack: RelativeLayout? = null
    var button: Button? = null
    var buttonBack: Button? = null

    var text: TextView? = null
    var textOverlay: TextView? = null
    var textOnly: TextView? = null

    var textBack: TextView? = null
    var textOverlayBack: TextView? = null
    var textOnlyBack: TextView? = null

    var image: ImageView? = null
    var imageBack: ImageView? = null
    var zoomFront: ImageButton? = null
    var zoomBack: ImageButton? = null

    /**
     * Kept in a field so the back zoom button reads it at click time and onDestroyView can recycle
     * it.
     */
    var answerBitmap: Bitmap? = null

    /**
     * Runs the mid-flip side swap and the unblock step after their delays.
     */
    val handler = Handler()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View? {
        val v = inflater.inflate(R.layout.fragment_card, container, false)
        // The card is parsed again each time the view is created, so a reversible card may show
        // the other way round after view recreation.
        if (arguments != null && requireArguments().containsKey("card") ) {
            val cardJson = requireArguments().getString("card")
            cardJson?.let {
                card = Card.fromJson(it)
                // Reversible cards randomly swap question and answer
                if (card!!.isReversible && Random().nextBoolean()) {
                    val s = card!!.q
                    card!!.q = card!!.a
                    card!!.a = s
                }
                log("=== CARD === " + card?.type)
                log("Q: " + card?.question?.toString())
                log("A: " + card?.answer?.toString())
                log("========================================")
            }
        }

        text = v.findViewById(R.id.text)
        textOverlay = v.findViewById(R.id.textOverlay)
        textOnly = v.findViewById(R.id.textOnly)

        textBack = v.findViewById(R.id.textBack)
        textOverlayBack = v.findViewById(R.id.textOverlayBack)
        textOnlyBack = v.findViewById(R.id.textOnlyBack)

        // A 1-pixel black shadow with no offset draws a thin outline around the glyphs on every
        // text view of both sides.
        addTextShadow(textOnly)
        addTextShadow(text)
        addTextShadow(textOverlay)
        addTextShadow(textBack)
        addTextShadow(textOverlayBack)
        addTextShadow(textOnlyBack)

        val question = card?.question?.text ?: ""
        text?.text = question
        textOverlay?.text = question
        textOnly?.text = question

        val answer = card?.answer?.text ?: ""
        textBack?.text = answer
        textOverlayBack?.text = answer
        textOnlyBack?.text = answer

        // Text of 150 or more characters keeps the layout's own gravity; e.g. a 149-character
        // question is centred, a 150-character one is not.
        if ( question.length < 150 ) {
            text?.gravity = Gravity.CENTER
            textOverlay?.gravity = Gravity.CENTER
            textOnly?.gravity = Gravity.CENTER
        }

        if ( answer.length < 150 ) {
            textBack?.gravity = Gravity.CENTER
            textOverlayBack?.gravity = Gravity.CENTER
            textOnlyBack?.gravity = Gravity.CENTER
        }

        button = v.findViewById(R.id.button)
        button!!.setOnClickListener(
            object: View.OnClickListener {
                override fun onClick(v: View) {
                    onCardClicked()
                }
            },
        )

        buttonBack = v.findViewById(R.id.buttonBack)
        buttonBack!!.setOnClickListener(
            object: View.OnClickListener {
                override fun onClick(v: View) {
                    onCardClicked()
                }
            },
        )


        cardView = v.findViewById(R.id.cardView) as RelativeLayout
        cardBack = v.findViewById(R.id.cardViewBack) as RelativeLayout
        // Needs the card to be parsed already, because the reset only runs for QA cards.
        resetRotation()

        image = v.findViewById(R.id.image) as ImageView
        imageBack = v.findViewById(R.id.imageBack) as ImageView

        image?.setOnLongClickListener(onLongClick())
        image?.isLongClickable = false

        imageBack?.setOnLongClickListener(onLongClick())
        imageBack?.isLongClickable = false

        zoomFront = v.findViewById(R.id.zoomFront) as ImageButton
        zoomFront?.visibility = View.GONE

        zoomBack = v.findViewById(R.id.zoomBack) as ImageButton
        zoomBack?.visibility = View.GONE

        // With no saved assets JSON no picture is loaded and both zoom buttons stay hidden.
        Prefs(activity!!).getAssetsJson()?.let {
            val assets = RhythmAssets.fromJson(it)

            // The call with true fills the front picture and the call with false fills the back. A
            // zoom button is shown only when its side has a bitmap.
            card?.getBitmap(assets, true)?.let { bitmap ->

                image?.setImageBitmap(bitmap)
                zoomFront?.visibility = View.VISIBLE

                zoomFront?.setOnClickListener {
                    // The bitmap is handed over through a static field on the zoom activity, not
                    // through the intent.
                    ZoomImageActivity.bitmap = bitmap
                    startActivity(Intent(activity, ZoomImageActivity::class.java))
                }

            }


            this.answerBitmap = card?.getBitmap(assets, false)
            this.answerBitmap?.let { bitmap ->

                imageBack?.setImageBitmap(bitmap)
                zoomBack?.visibility = View.VISIBLE

                zoomBack?.setOnClickListener {
                    ZoomImageActivity.bitmap = this@CardFragment.answerBitmap
                    startActivity(Intent(activity, ZoomImageActivity::class.java))
                }

            }
        }

        // Applied after the pictures are set; a null or unknown design code leaves the layout's
        // default visibility.
        makeDesignQ(card?.question?.design)
        makeDesignA(card?.answer?.design)

        return v
    }

    /**
     * A long press on a picture does what its zoom button does.
     */
    fun onLongClick(): View.OnLongClickListener {
        // Forwards to the zoom button of the pressed side and returns false when that button is
        // null.
        return View.OnLongClickListener { v ->
            (if (v == imageBack) zoomBack else zoomFront)?.callOnClick() ?: false
        }
    }

    /**
     * Shows the button when the bitmap is wider or taller than the view in either direction.
     * Before layout the view size reads 0, so any non-empty bitmap shows it.
     */
    fun prepareZoom(bitmap: Bitmap, imageView: ImageView?, button: ImageButton?) {
        val w = bitmap.width
        val h = bitmap.height

        val viewWidth = imageView?.width ?: 0
        val viewHeight = imageView?.height ?: 0

        if ( w > viewWidth || h > viewHeight ) {
            button?.visibility = View.VISIBLE
        } else {
            button?.visibility = View.GONE

        }
    }

    /**
     * Puts the front face-on and the back pre-rotated by 180 degrees. The flip then turns them to
     * 180 and 360, so the back ends up facing the viewer and not mirrored. A tag of true means the
     * front is showing.
     */
    fun resetRotation() {
        log("reset rotation")
        touchCount = 0
        // Cards that are not QA keep the layout's rotation and visibility; only touchCount is
        // reset for them.
        if ( card?.isQA == true) {
            cardView?.rotationY = 0f
            cardView?.visibility = View.VISIBLE
            cardView?.tag = true

            cardBack?.rotationY = 180f
            cardBack?.visibility = View.INVISIBLE
        }
    }

    override fun onDestroyView() {
        // Only the answer bitmap is recycled here; the front bitmap is not held in a field.
        answerBitmap?.recycle()
        answerBitmap = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    fun isLandscape(): Boolean {
        return resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    }

    fun onCardClicked() {
        // A null card counts as 0 turns and never flips. With turnsCount() of 2, two clicks go to
        // the answer and back, and then clicks do nothing until resetRotation.
        if ( touchBlocked == false && touchCount < (card?.turnsCount() ?: 0) ) {
            touchBlocked = true
            touchCount++

            val isLandscape = isLandscape()

            // Rotation is added to the current angle rather than set absolutely, so repeated flips
            // keep turning the same way (0, 180, 360 for the front).
            var rotationY = cardView?.rotationY ?: 0f
            var rotationYb = cardBack?.rotationY ?: 0f
            rotationY += 180f
            rotationYb += 180f

            val frontAnimator = cardView?.animate()
            val backAnimator = cardBack?.animate()

            frontAnimator?.rotationY(rotationY)?.setDuration(600)
            backAnimator?.rotationY(rotationYb)?.setDuration(600)

            // In landscape both layers also shrink to 10% while turning, and the mid-flip task
            // starts growing them back to full size.
            if ( isLandscape ) {
                frontAnimator?.scaleX(0.1f)?.scaleY(0.1f)
                backAnimator?.scaleX(0.1f)?.scaleY(0.1f)
            }

            frontAnimator?.start()
            backAnimator?.start()

                // Halfway through the flip, swap which side is visible
                handler.postDelayed(
                    object: Runnable {
                        override fun run() {
                            // At 300 ms the layers are edge-on at 90 degrees, so the visibility
                            // swap cannot be seen. A missing tag counts as the front showing.
                            if (cardView?.tag == null) {
                                cardView?.tag = true
                            }
                            val tag = cardView?.tag as Boolean
                            cardView?.tag = !tag
                            log(tag.toString() + " " + tag.toString())
                            // A tag of true (front was showing) hides the front and shows the
                            // back, and the tag is stored as false for the next flip.
                            cardView?.visibility = if (tag) View.INVISIBLE else View.VISIBLE;
                            cardBack?.visibility = if (tag) View.VISIBLE else View.INVISIBLE;

                            if (isLandscape) {
                                cardView?.animate()?.scaleX(1f)?.scaleY(1f)?.start()
                                cardBack?.animate()?.scaleX(1f)?.scaleY(1f)?.start()
                            }
                        }
                    }, 600L / 2,
                )

            // Matches the 600 ms rotation so the next click is accepted only once the flip has
            // ended.
            handler.postDelayed(
                object: Runnable {
                    override fun run() {
                        touchBlocked = false
                    }
                }, 600
            )

            val hostActivity = activity
            // Any accepted flip asks a CardsActivity host to show its return button; other hosts
            // are left alone.
            if (hostActivity is CardsActivity) {
                hostActivity.showReturnButton(true)
            }

        }
    }


    fun addTextShadow(textView: TextView?) {
        textView?.setShadowLayer(1f, 0f, 0f, Color.BLACK)
    }

    fun makeDesignQ(design: Int?) {
        // The codes only switch views: 1 shows just the picture, 2 shows text plus picture, 3
        // shows only textOnly, and 4 shows the picture with overlay text. Pictures are fitted
        // centred.
        when(design) {
            1 -> {
                text?.visibility = View.GONE
                textOverlay?.visibility = View.GONE
                textOnly?.visibility = View.GONE
                image?.visibility = View.VISIBLE
                image?.setScaleType(ImageView.ScaleType.FIT_CENTER)
            }
            2 -> {
                text?.visibility = View.VISIBLE
                image?.visibility = View.VISIBLE
                textOverlay?.visibility = View.GONE
                textOnly?.visibility = View.GONE
                image?.setScaleType(ImageView.ScaleType.FIT_CENTER)

            }
            3 -> {
                text?.visibility = View.GONE
                image?.visibility = View.GONE
                textOverlay?.visibility = View.GONE
                textOnly?.visibility = View.VISIBLE
            }
            4 -> {
                text?.visibility = View.GONE
                image?.visibility = View.VISIBLE
                textOverlay?.visibility = View.VISIBLE
                textOnly?.visibility = View.GONE
                image?.setScaleType(ImageView.ScaleType.FIT_CENTER)
            }
        }
    }


    fun makeDesignA(design: Int?) {
        // Same mapping as makeDesignQ, applied to the back's views.
        when(design) {
            1 -> {
                textBack?.visibility = View.GONE
                textOverlayBack?.visibility = View.GONE
                textOnlyBack?.visibility = View.GONE
                imageBack?.visibility = View.VISIBLE
                imageBack?.setScaleType(ImageView.ScaleType.FIT_CENTER)
            }
            2 -> {
                textBack?.visibility = View.VISIBLE
                imageBack?.visibility = View.VISIBLE
                textOverlayBack?.visibility = View.GONE
                textOnlyBack?.visibility = View.GONE
                imageBack?.setScaleType(ImageView.ScaleType.FIT_CENTER)

            }
            3 -> {
                textBack?.visibility = View.GONE
                imageBack?.visibility = View.GONE
                textOverlayBack?.visibility = View.GONE
                textOnlyBack?.visibility = View.VISIBLE
            }
            4 -> {
                textBack?.visibility = View.GONE
                imageBack?.visibility = View.VISIBLE
                textOverlayBack?.visibility = View.VISIBLE
                textOnlyBack?.visibility = View.GONE
                imageBack?.setScaleType(ImageView.ScaleType.FIT_CENTER)
            }
        }
    }

    companion object {

        /**
         * The card travels as JSON under the key "card", which onCreateView reads back, so the
         * fragment can be rebuilt from its arguments alone.
         */
        fun newInstance(card: Card): CardFragment {
            val fragment = CardFragment()
            val args = Bundle()
            args.putString("card", card.toJson())
            fragment.setArguments(args)
            return fragment
        }
    }


}
