/*
 * Picks cards at random, weighted by per-card frequencies that are loaded lazily from Prefs under
 * "frequency" plus the title and saved after each change, so decks with the same title share
 * frequencies. frequency() loads or resets the map first, which lets the increase and decrease
 * methods write to it with !!.
 */
package com.renvavik.android.models

import com.google.gson.Gson
import com.renvavik.android.utils.App
import com.renvavik.android.utils.Prefs
import java.util.Random

data class Deck (var title: String = "Deck title",
                 var version: Int = 1,
                 var description: Card = Card(),
                 var cards: ArrayList<Card> = ArrayList()) {

    val frequencyPref = "frequency"
    var frequencyKey = ""
        get() = frequencyPref + title

    var frequencies: HashMap<String,Int>? = null

    fun resetFrequencies() {
        frequencies = HashMap<String,Int>()
        Prefs(App.applicationContext()).saveFrequencies( frequencyKey, frequencies!! )
    }

    /**
     * Each card other than notThisCard is added as many times as its frequency, so a card at 64
     * next to one at 8 is drawn 64 times in 72. At least one other card is needed, since
     * Random.nextInt(0) throws.
     */
    fun newCard( notThisCard: Card? ): Card {
        //Load up a deck with cards corresponding to their repetition frequencies
        val tempCards = ArrayList<Card>()
        for (card in cards) {
            if ( card != notThisCard ) {
                val f = frequency(card)
                for( i in 1..f)
                    tempCards.add(card)
            }
        }
        return tempCards[Random().nextInt(tempCards.size)]
    }

    fun increaseCardFrequency( card: Card ) {
        var f = frequency(card)
        // A frequency below 8 jumps to 8; otherwise it doubles up to a cap of 64, giving 8, 16,
        // 32, 64, 64.
        f = if( f >= 8 ) Math.min( f * 2, 64 ) else 8
        frequencies!![card.key] = f
        saveFrequencies()
    }

    fun decreaseCardFrequency( card: Card ) {
        val f = frequency(card)
        // The frequency halves with a floor of 1, giving 8, 4, 2, 1, 1.
        frequencies!![card.key] = Math.max(f/2,1)
        saveFrequencies()
    }

    fun saveFrequencies() {
        if (frequencies!=null) {
            Prefs(App.applicationContext()).saveFrequencies(frequencyKey,frequencies!!)
        }
    }

    fun frequency( card: Card ): Int {
        if (frequencies == null) {
            val savedFrequencies = Prefs(App.applicationContext()).getFrequencies(frequencyKey)
            if (savedFrequencies != null) frequencies = savedFrequencies else {
                resetFrequencies()
            }
        }
        // A card with no saved entry counts as 8.
        return if (frequencies == null) 8 else frequencies!![card.key] ?: 8
    }

    companion object {

    // Returns randomised deck with description
    val random: Deck
       get() {
           val deck = Deck()

           deck.description = Card.random
           deck.description.k = "q"

           deck.cards = ArrayList()
           // The range is inclusive, so nextInt(n) yields n+1 cards and the deck is never empty.
           for (i in 0..com.renvavik.android.models.random.nextInt(20)) {
               deck.cards.add(Card.random)
           }

           return deck
       }

        val randomJson: String
            get() = Gson().toJson(Deck.random)

        // Generates deck from valid JSON string
        fun fromJson(json: String): Deck = Gson().fromJson(json, Deck::class.java)

    }

}
