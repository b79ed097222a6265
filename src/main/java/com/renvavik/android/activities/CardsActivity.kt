package com.renvavik.android.activities

import android.os.Bundle
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager

import com.renvavik.android.R
import com.renvavik.android.models.Deck
import com.renvavik.android.utils.DeckAdapter

/**
 * Pages through the Deck passed as JSON in the "deck" extra, its description first; "title" names
 * the screen.
 */
class CardsActivity : AppCompatActivity() {

    var deck: Deck? = null
    var adapter: DeckAdapter? = null
    var pager: ViewPager? = null
    var returnButton: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cards)

        findViewById<Toolbar>(R.id.toolbar).title = intent.getStringExtra("title")

        deck = Deck.fromJson(intent.getStringExtra("deck")!!)
        adapter = DeckAdapter(supportFragmentManager, deck!!)
        pager = findViewById(R.id.pager)
        pager?.adapter = adapter
        pager?.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                showReturnButton(false)
            }
        })

        returnButton = findViewById(R.id.returnButton)
        // Turns the card on screen back to its front.
        returnButton?.setOnClickListener {
            adapter?.getActiveFragment(pager!!)?.resetRotation()
            showReturnButton(false)
        }
    }

    /**
     * CardFragment calls this with true after each turn of a card, which offers the return button;
     * false hides it again.
     */
    fun showReturnButton(show: Boolean) {
        returnButton?.visibility = if (show) View.VISIBLE else View.GONE
    }
}
