/*
 * Hosts three RouteFragments, for types 1, 2 and 3, in a ViewPager linked to the tab strip. The
 * adapter hands out the list built with the activity and titles each page from tabTitles at the
 * same index.
 */
package com.calvonex.smart.anyang.m.ui.act

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter

import com.calvonex.smart.anyang.m.R
import com.calvonex.smart.anyang.m.ui.base.BaseActivity
import com.calvonex.smart.anyang.m.ui.frg.RouteFragment

import kotlinx.android.synthetic.main.activity_route_select.*

/**
 * Route types 1-3 (3 = custom) as tabs. The chosen tab's RouteFragment sets this screen's result
 * (GuideActivity.NAV_ROUTE = type) and finishes it.
 */
class RouteSelectActivity : BaseActivity() {

    // Tab i shows route type i + 1.
    var tabTitles = listOf(R.string.route_tab_1, R.string.route_tab_2, R.string.route_custom)

    var fragments = listOf(RouteFragment.newInstance(1), RouteFragment.newInstance(2), RouteFragment.newInstance(3))

    override fun getLayout(): Int = R.layout.activity_route_select

    override fun initUiDataEvent() {
        ivBack.setOnClickListener { finish() }
        // A limit of 2 keeps both other pages alive from any tab, so none of the three fragments
        // is torn down while swiping.
        viewPager.offscreenPageLimit = 2
        viewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment = fragments[position]

            override fun getCount(): Int = fragments.size

            override fun getPageTitle(position: Int): CharSequence = getString(tabTitles[position])
        }
        tabLayout.setupWithViewPager(viewPager)
    }
}
