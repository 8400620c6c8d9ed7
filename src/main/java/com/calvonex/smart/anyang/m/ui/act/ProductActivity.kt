/*
 * Shows three product lists as swipeable pages, each page a ProductFragment, with a TabLayout
 * bound to the ViewPager. The fragments are built when the activity is constructed, and they pair
 * with tabTitles by index. After binding, resetTabLayoutLine uses reflection on a posted callback
 * to shrink every tab to its text width, so the indicator spans only the text.
 */
package com.calvonex.smart.anyang.m.ui.act

import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.widget.LinearLayout
import android.widget.TextView

import com.calvonex.smart.anyang.m.R
import com.calvonex.smart.anyang.m.ui.base.BaseActivity
import com.calvonex.smart.anyang.m.ui.frg.ProductFragment
import com.calvonex.zwf.commonutil.DensityUtil

import kotlinx.android.synthetic.main.activity_product.*

import org.jetbrains.anko.startActivity

class ProductActivity : BaseActivity() {

    override fun getLayout(): Int = R.layout.activity_product

    var tabTitles = listOf(R.string.title_product_1, R.string.title_product_2, R.string.title_product_3)

    /**
     * Index must match tabTitles: position 0 gets newInstance(1) and position 2 gets
     * newInstance(0); getItem hands back these same instances.
     */
    var fragments = listOf(ProductFragment.newInstance(1), ProductFragment.newInstance(2),
            ProductFragment.newInstance(0))

    override fun initUiDataEvent() {
        setupStatusBar(rlTop)

        tvTitle.text = getString(R.string.title_product_0)
        ivBack.setOnClickListener { finish() }
        tvSearch.setOnClickListener { startActivity<ProductSearchActivity>() }

        tlShop.addTab(tlShop.newTab().setText(getString(tabTitles[0])))
        tlShop.addTab(tlShop.newTab().setText(getString(tabTitles[1])))
        tlShop.addTab(tlShop.newTab().setText(getString(tabTitles[2])))
        vpShop.adapter = object : FragmentPagerAdapter(supportFragmentManager) {

            override fun getItem(position: Int): Fragment = fragments[position]

            // Count comes from tabTitles, so fragments must be at least as long, or getItem throws
            // IndexOutOfBoundsException.
            override fun getCount(): Int = tabTitles.size

            override fun getPageTitle(position: Int): CharSequence {
                return getString(tabTitles[position])
            }
        }
        // setupWithViewPager rebuilds the tabs from the adapter, taking their titles from
        // getPageTitle.
        tlShop.setupWithViewPager(vpShop)
        // Must follow setupWithViewPager, because that call creates the tab views this method
        // resizes.
        resetTabLayoutLine(tlShop, 18f)
    }

    /**
     * 重新设置TabLayout的指示器
     * */
    private fun resetTabLayoutLine(tabLayout: TabLayout, marginDp: Float) {
        tabLayout.run {
            // Deferred until after layout so the text views usually already have a width.
            post {
                try {
                    // javaClass is the TabLayout's own class here, and getDeclaredField does not
                    // search superclasses, so a TabLayout subclass throws NoSuchFieldException,
                    // which the catch below handles.
                    val field = javaClass.getDeclaredField("mTabStrip")
                    field.isAccessible = true
                    val linearLayout = field[tabLayout] as LinearLayout

                    val marginPx = DensityUtil.dp2px(this@ProductActivity.context, marginDp)
                    // An empty strip gives the empty range 0..-1, so the loop does nothing.
                    for (j in 0..linearLayout.childCount - 1) {
                        val tabView = linearLayout.getChildAt(j)
                        val mTextViewField = tabView.javaClass.getDeclaredField("mTextView")
                        mTextViewField.isAccessible = true
                        val mTextView = mTextViewField.get(tabView) as TextView
                        tabView.setPadding(0, 0, 0, 0)
                        var width = mTextView.width
                        if (width == 0) {
                            // Both specs 0 mean UNSPECIFIED, so measuredWidth is the text's
                            // natural width.
                            mTextView.measure(0, 0)
                            width = mTextView.measuredWidth
                        }
                        val lp = (tabView.layoutParams as LinearLayout.LayoutParams)
                        // Each tab is as wide as its text, so the indicator spans only the text.
                        // With marginDp = 18, each side gets 18dp, so neighbouring texts sit 36dp apart.
                        lp.width = width
                        lp.leftMargin = marginPx
                        lp.rightMargin = marginPx
                        tabView.layoutParams = lp
                        tabView.invalidate()
                    }
                } catch (e: Exception) {
                    // Any reflection or cast failure leaves the default tab sizing in place.
                    e.printStackTrace()
                }
            }
        }
    }

}
