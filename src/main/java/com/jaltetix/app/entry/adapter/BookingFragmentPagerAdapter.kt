/*
 * Supplies a two-tab pager. Position 0 shows remaining tickets, position 1 shows processed
 * tickets, and any other position falls back to remaining. The tab titles start from string
 * resources and can be replaced at run time.
 */
package com.jaltetix.app.entry.adapter

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.jaltetix.app.entry.R
import com.jaltetix.app.entry.booking.ProcessedTicketsFragment
import com.jaltetix.app.entry.booking.RemainingTicketsFragment

class BookingFragmentPagerAdapter(
    fm: FragmentManager,
    context: Context
) : FragmentPagerAdapter(fm) {
    private val tabTitles: Array<CharSequence> = arrayOf(context.getString(R.string.text_remaining), context.getString(R.string.text_entered))
    private val tabNumber: IntArray = intArrayOf(0, 0)
    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> RemainingTicketsFragment()
            1 -> ProcessedTicketsFragment()
            else -> RemainingTicketsFragment()
        }
    }

    override fun getPageTitle(position: Int): CharSequence {
        return tabTitles[position]
    }

    /**
     * Position must be 0 or 1, or the array write throws. notifyDataSetChanged makes the pager
     * read getPageTitle again, so the new title appears.
     */
    fun updateTitle(position: Int, title: CharSequence, number: Int){
        tabTitles[position] = title
        tabNumber[position] = number
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return 2
    }
}
