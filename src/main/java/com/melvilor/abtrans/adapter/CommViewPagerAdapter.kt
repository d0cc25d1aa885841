/*
 * Serves a fixed list of fragments to a ViewPager: page count is the list size and page i is
 * fras[i].
 */
package com.melvilor.abtrans.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

class CommViewPagerAdapter(fm: FragmentManager, private val fras: ArrayList<Fragment>) : FragmentPagerAdapter(fm) {
    override fun getItem(position: Int): Fragment {
        return fras[position]
    }

    override fun getCount(): Int {
        return fras.size
    }
}
