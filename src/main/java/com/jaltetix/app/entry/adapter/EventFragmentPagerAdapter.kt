/*
 * Pager with two tabs: bookings at position 0 and the scanner at 1. Any other position falls back
 * to bookings, and getCount fixes the size at two.
 */
package com.jaltetix.app.entry.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.jaltetix.app.entry.booking.BookingsFragment
import com.jaltetix.app.entry.booking.ScannerFragment

class EventFragmentPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> BookingsFragment()
            1 -> ScannerFragment()
            else -> BookingsFragment()
        }
    }

    override fun getCount(): Int {
        return 2
    }
}
