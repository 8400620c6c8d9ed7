/*
 * Shows three tour guide pages as swipeable tabs. A list of title string ids and a matching list
 * of fragments feed one pager adapter, and the tab bar is then bound to that pager so tabs and
 * pages stay in step.
 */
package com.calvonex.smart.anyang.m.ui.act

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter

import com.calvonex.smart.anyang.m.R
import com.calvonex.smart.anyang.m.ui.base.BaseActivity
import com.calvonex.smart.anyang.m.ui.frg.TourGuideFragment

import kotlinx.android.synthetic.main.activity_tour_guide.*

class TourGuideActivity : BaseActivity() {

    // Its size is the page count and its positions index fragments, so both lists must stay the
    // same length.
    var tabTitles = listOf<Int>(
        R.string.tour_guide_tab_1,
        R.string.tour_guide_tab_2,
        R.string.tour_guide_tab_3
    )

    // Created once per activity instance and handed out by getItem.
    var fragments = listOf<TourGuideFragment>(
        TourGuideFragment.newInstance(2),
        TourGuideFragment.newInstance(3),
        TourGuideFragment.newInstance(4)
    )


    override fun getLayout(): Int {
        return R.layout.activity_tour_guide
    }

    override fun initUiDataEvent() {
        setupStatusBar(rlTop)
        tvTitle.text = getString(R.string.title_tour_guide)
        ivBack.setOnClickListener {
            finish()
        }

        // These tabs are temporary: setupWithViewPager below rebuilds the tabs from the adapter's
        // page titles.
        tlTourGuide.addTab(tlTourGuide.newTab().setText(getString(tabTitles[0])))
        tlTourGuide.addTab(tlTourGuide.newTab().setText(getString(tabTitles[1])))
        tlTourGuide.addTab(tlTourGuide.newTab().setText(getString(tabTitles[2])))

        vpTourGuide.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment {
                // Positions run from 0 to 2. Any index past fragments' size would throw.
                return fragments[position]
            }

            override fun getCount(): Int {
                return tabTitles.size
            }

            override fun getPageTitle(position: Int): CharSequence {
                return getString(tabTitles[position])
            }
        }

        // This must come after the adapter is set, so the tabs are built from its titles.
        tlTourGuide.setupWithViewPager(vpTourGuide)
    }
}
