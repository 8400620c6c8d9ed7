/*
 * Builds a three-tab message screen: tabTitles and fragments are parallel lists, and the pager
 * adapter serves each position from both. setupWithViewPager then ties the TabLayout to the
 * ViewPager. Last, resetTabLayoutLine reaches into the TabLayout's private views by reflection and
 * resizes each tab to its text width, so the selection line under a tab is only as wide as its
 * text. The resize has to run after the tabs exist and after the pager link.
 */
package com.calvonex.smart.anyang.m.ui.act

import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.content.ContextCompat
import android.widget.LinearLayout
import android.widget.TextView

import com.calvonex.smart.anyang.m.R
import com.calvonex.smart.anyang.m.ui.base.BaseActivity
import com.calvonex.smart.anyang.m.ui.frg.MessageFragment
import com.calvonex.zwf.commonutil.DensityUtil

import kotlinx.android.synthetic.main.activity_message.*

class MessageActivity : BaseActivity() {

    // Index-aligned with fragments: getCount uses this list's size while getItem indexes
    // fragments, so both lists must keep the same length and order.
    var tabTitles = listOf(R.string.title_exhibit, R.string.title_activity, R.string.title_msg_3)

    // Built once per activity instance when its fields are initialised; argument 1, 2 or 3 goes
    // with the title at the same index.
    var fragments = listOf(MessageFragment.newInstance(1), MessageFragment.newInstance(2), MessageFragment.newInstance(3))

    override fun getLayout(): Int {
        return R.layout.activity_message
    }

    override fun initUiDataEvent() {
        setupStatusBar(rlTop)
        tvTitle.text = getString(R.string.title_msg_0)
        tvTitle.setTextColor(ContextCompat.getColor(context, R.color.txtColor))
        ivBack.setOnClickListener {
            finish()
        }
        tlMessage.addTab(tlMessage.newTab().setText(getString(tabTitles[0])))
        tlMessage.addTab(tlMessage.newTab().setText(getString(tabTitles[1])))
        tlMessage.addTab(tlMessage.newTab().setText(getString(tabTitles[2])))

        vpMessage.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment {
                return fragments[position]
            }

            override fun getCount(): Int {
                return tabTitles.size
            }

            override fun getPageTitle(position: Int): CharSequence {
                return getString(tabTitles[position])
            }
        }

        tlMessage.setupWithViewPager(vpMessage)

        // Runs after setupWithViewPager so it resizes the final tab views.
        resetTabLayoutLine(tlMessage, 24f)
    }

    private fun resetTabLayoutLine(tabLayout: TabLayout, marginDp: Float) {
        // Posting defers the work until the TabLayout is attached and has laid out its tab views,
        // so text widths are usually known by then.
        tabLayout.post(Runnable {
            try {
                //拿到tabLayout的mTabStrip属性
                val mTabStripField = tabLayout.javaClass.getDeclaredField("mTabStrip")
                mTabStripField.setAccessible(true)

                val mTabStrip = mTabStripField.get(tabLayout) as LinearLayout

                val marginPx = DensityUtil.dp2px(context, marginDp)

                // Visits each tab view once; an empty strip runs zero times.
                for (i in 0..mTabStrip.childCount - 1) {
                    val tabView = mTabStrip.getChildAt(i)

                    //拿到tabView的mTextView属性
                    val mTextViewField = tabView.javaClass.getDeclaredField("mTextView")
                    mTextViewField.setAccessible(true)

                    val mTextView = mTextViewField.get(tabView) as TextView

                    // Padding is cleared so the tab's width comes only from its text and margins.
                    tabView.setPadding(0, 0, 0, 0)

                    //让tab与文字等宽，所以测量mTextView的宽度
                    var width = mTextView.width
                    // A width of 0 means the text view has not been laid out yet; measure(0, 0)
                    // passes UNSPECIFIED specs, giving the text's natural width.
                    if (width == 0) {
                        mTextView.measure(0, 0)
                        width = mTextView.measuredWidth
                    }

                    //用margin设置tab左右间距为marginDp dp
                    val params = tabView.layoutParams as LinearLayout.LayoutParams
                    // Example: text measuring 60px makes the tab 60px wide, with 24dp on each
                    // side, so adjacent tab texts end up 48dp apart.
                    params.width = width
                    params.leftMargin = marginPx
                    params.rightMargin = marginPx
                    // Assigning the params back triggers a new layout so the changed width and
                    // margins take effect.
                    tabView.layoutParams = params
                    tabView.invalidate()
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        })
    }

}
