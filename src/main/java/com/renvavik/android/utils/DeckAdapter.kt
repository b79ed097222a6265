/*
 * Feeds a ViewPager an effectively endless run of pages. Page 0 shows the deck description, and
 * each later page gets a newly drawn card.
 */
package com.renvavik.android.utils

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

import com.renvavik.android.fragments.CardFragment
import com.renvavik.android.models.Card
import com.renvavik.android.models.Deck

class DeckAdapter(val fragmentManager: FragmentManager, var deck:Deck) : FragmentPagerAdapter(fragmentManager) {

    override fun getCount() = Int.MAX_VALUE

    var shuffledCards = ArrayList<Card>()

    /**
     * Passes the last card created so far to deck.newCard, then appends the new card to
     * shuffledCards.
     */
    override fun getItem(position: Int) : CardFragment {

        return if (position == 0) {
            CardFragment.newInstance(deck.description)
        }

        else {
            val prevCard = shuffledCards.lastOrNull()

            val card = deck.newCard(prevCard)
            shuffledCards.add(card)
            CardFragment.newInstance(card)
        }
    }

    /**
     * The current page must already be added to fragmentManager, or the null lookup fails the
     * cast.
     */
    fun getActiveFragment(viewPager: ViewPager): CardFragment {
        // tag that FragmentPagerAdapter gives the fragment it shows
        val name = "android:switcher:${viewPager.id}:${viewPager.currentItem}"
        return fragmentManager.findFragmentByTag(name) as CardFragment
    }

}
