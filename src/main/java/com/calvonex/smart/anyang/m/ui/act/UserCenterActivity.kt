/*
 * Builds the user center. A header shows the nickname, signature and round avatar, refreshed from
 * AppConfig on every resume. Icons open settings and profile, and one opens a passport page. Three
 * fragment pages sit behind a tab bar. The passport icon first fetches a URL over the network
 * behind a progress dialog, then opens PassportActivity with that URL. After the tab bar is bound
 * to the pager, a posted reflection pass narrows each tab so its indicator spans only the text.
 */
package com.calvonex.smart.anyang.m.ui.act

import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.text.TextUtils
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.calvonex.smart.anyang.m.R
import com.calvonex.smart.anyang.m.app.AppConfig
import com.calvonex.smart.anyang.m.http.RetrofitHelper
import com.calvonex.smart.anyang.m.ui.base.BaseActivity
import com.calvonex.smart.anyang.m.ui.frg.UserCenterFragment
import com.calvonex.smart.anyang.m.util.CircleTransform
import com.calvonex.zwf.commonutil.DensityUtil

import io.reactivex.functions.Consumer

import kotlinx.android.synthetic.main.activity_user_center.*

import org.jetbrains.anko.error
import org.jetbrains.anko.startActivity

class UserCenterActivity : BaseActivity() {

    /**
     * Its size drives getCount, and its positions index fragments in parallel, so both lists need
     * three entries.
     */
    var tabTitles = listOf<Int>(
        R.string.uct_tab_1,
        R.string.uct_tab_,
        R.string.uct_tab_3
    )

    var fragments = listOf(
        UserCenterFragment.newInstance(1),
        UserCenterFragment.newInstance(2),
        UserCenterFragment.newInstance(3)
    )

    override fun getLayout(): Int {
        return R.layout.activity_user_center
    }

    override fun initUiDataEvent() {
        setupStatusBar(rlTop)
        ivBack.setOnClickListener { finish() }
        ivPassport.setOnClickListener { fetchPassportUrl() }
        ivSettings.setOnClickListener {
            startActivity<SettingActivity>()
        }

        tvNickname.setOnClickListener {
            startActivity<UserInfoActivity>()
        }

        // These tabs are temporary: setupWithViewPager below rebuilds them from getPageTitle.
        tlUserCt.addTab(tlUserCt.newTab().setText(getString(tabTitles[0])))
        tlUserCt.addTab(tlUserCt.newTab().setText(getString(tabTitles[1])))
        tlUserCt.addTab(tlUserCt.newTab().setText(getString(tabTitles[2])))

        vpUserCt.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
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
        tlUserCt.setupWithViewPager(vpUserCt)
        // This must follow setupWithViewPager, because the tab views it resizes are the ones that
        // binding creates. The margin is 20dp on each side.
        resetTabLayoutLine(tlUserCt, 20f)
    }

    override fun onResume() {
        super.onResume()
        // Done in onResume, so values changed while another screen was in front show up on return.
        // If userInfo is null or the nickname is empty, userName is shown instead. Signature falls
        // back to a hint string the same way.
        tvNickname.text =
            if (TextUtils.isEmpty(AppConfig.userInfo?.user_nicename)) AppConfig.userName else AppConfig.userInfo?.user_nicename
        tvSignature.text =
            if (TextUtils.isEmpty(AppConfig.userInfo?.signature)) getString(R.string.user_hint_no_signature) else AppConfig.userInfo?.signature

        // Logs the avatar value at error level through Anko's logger.
        error { AppConfig.userInfo?.avatar }

        // The default avatar shows until loading finishes, then CircleTransform crops the image to
        // a circle.
        Glide.with(context).load(AppConfig.userInfo?.avatar)
            .placeholder(R.mipmap.default_avator).transform(CircleTransform(context))
            .into(ivAvator)
    }


    /**
     * The dialog is shown before the request is made. Only the success path, through toPassport,
     * hides it in this class.
     */
    private fun fetchPassportUrl() {
        showPrgDialog(getString(R.string.waiting))
        RetrofitHelper.fetchPassportUrl().doOnSubscribe(onSubscribe)
            .subscribe(Consumer { toPassport(it) }, onError)
    }

    private fun toPassport(url: String) {
        hidePrgDialog()
        // The fetched address goes to PassportActivity under the same "Url" key the web activities
        // read.
        startActivity<PassportActivity>("Url" to url)
    }

    /**
     * Reflects into TabLayout's private mTabStrip and each tab's mTextView so the indicator spans
     * only the text. marginDp is the margin in dp on each side. Any reflection failure is caught and
     * logged, and the default tab layout stays.
     */
    private fun resetTabLayoutLine(tabLayout: TabLayout, marginDp: Float) {
        // Posted so it runs after the pending layout pass, when the rebuilt tab views exist and
        // may already have a width.
        tabLayout.post {
            try {
                val mTabStrip: LinearLayout =
                    tabLayout.javaClass.getDeclaredField("mTabStrip").let {
                        it.isAccessible = true
                        it.get(tabLayout) as LinearLayout
                    }
                val marginPx = DensityUtil.dp2px(context, marginDp)

                // The range is 0 through childCount - 1, so with no tabs the loop does not run.
                for (i in 0..(mTabStrip.childCount - 1)) {
                    val tabView = mTabStrip.getChildAt(i)
                    //拿到tabView的mTextView字段
                    val mTextView =
                        tabView.javaClass.getDeclaredField("mTextView").let {
                            it.isAccessible = true
                            it.get(tabView) as TextView
                        }

                    // Padding is cleared so the tab's content width equals the text width set
                    // below.
                    tabView.setPadding(0, 0, 0, 0)

                    //因为我想要的效果是   字多宽线就多宽，所以测量mTextView的宽度
                    var width = mTextView.getWidth()       //获得控件宽度
                    // A width of 0 means the text is not laid out yet. measure(0, 0) passes
                    // UNSPECIFIED for both axes, which gives the text's natural width.
                    if (width == 0) {
                        mTextView.measure(0, 0)
                        width = mTextView.getMeasuredWidth()   //获得控件宽度
                    }
                    //     设置tab左右间距,注意这里不能使用Padding 因为源码中线的宽度是根据 tabView的宽度来设置的
                    val params: LinearLayout.LayoutParams =
                        tabView.getLayoutParams() as LinearLayout.LayoutParams
                    // Example: with 60px text, marginDp 20 and density 2, the tab is 60px wide with 40px
                    // margins, so it occupies 140px in the strip.
                    params.width = width
                    params.leftMargin = marginPx
                    params.rightMargin = marginPx
                    tabView.layoutParams = params
                    // Setting layoutParams requests a new layout, so the strip's indicator picks
                    // up the new tab bounds.
                    tabView.invalidate()
                }

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
