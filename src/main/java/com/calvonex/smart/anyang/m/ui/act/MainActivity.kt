/*
 * Builds the app's main screen: it wires the top and tab clicks to other screens, loads an
 * exhibition list into a swipeable pager, and starts three background services that onDestroy
 * stops again. initUiDataEvent drives setup. It requests exhibitions, which renderExhibitions
 * turns into pager pages built by genExhibitionItem, and it schedules a highlight tour that runs
 * only once. Pager scrolling sets panoramaUrl, and the 360 button reads it. Leaving the screen
 * with the back key takes two presses within 2000 ms.
 */
package com.calvonex.smart.anyang.m.ui.act

import android.graphics.Bitmap
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.os.Handler
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.util.SparseArray
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget
import com.calvonex.smart.anyang.m.R
import com.calvonex.smart.anyang.m.app.App
import com.calvonex.smart.anyang.m.app.AppConfig
import com.calvonex.smart.anyang.m.bean.Exhibition
import com.calvonex.smart.anyang.m.continuous.Config
import com.calvonex.smart.anyang.m.http.RetrofitHelper
import com.calvonex.smart.anyang.m.service.BleNoService
import com.calvonex.smart.anyang.m.service.PlayService
import com.calvonex.smart.anyang.m.service.PushService
import com.calvonex.smart.anyang.m.ui.base.CheckUpdateActivity
import com.calvonex.zwf.hdpush.common.Intents

import com.zxy.tiny.Tiny
import com.zxy.tiny.callback.BitmapCallback

import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.item_exhibition_main.view.*

import org.jetbrains.anko.error
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startService
import org.jetbrains.anko.stopService
import org.jetbrains.anko.toast

import zhy.com.highlight.HighLight
import zhy.com.highlight.interfaces.HighLightInterface
import zhy.com.highlight.position.OnBaseCallback
import zhy.com.highlight.position.OnBottomPosCallback
import zhy.com.highlight.shape.CircleLightShape

class MainActivity : CheckUpdateActivity() {

    override fun getLayout() = R.layout.activity_main

    /**
     * Time of the last back press that showed the exit toast. Starting at 0 means the first press
     * always shows the toast.
     */
    var mExitTime: Long = 0

    /**
     * Set only by the pager's scroll listener. It stays unset when the request fails or returns an
     * empty list.
     */
    lateinit var panoramaUrl: String

    override fun initUiDataEvent() {
        setupStatusBar(rlTop)

        iv360.setOnClickListener {
            // The isInitialized check keeps a tap before any exhibition has loaded from throwing
            // UninitializedPropertyAccessException.
            if (::panoramaUrl.isInitialized) startActivity<PanoramaActivity>("Url" to panoramaUrl)
        }
        ivSearch.setOnClickListener {
            startActivity<ExhibitSearchActivity>()
        }
        tvGuide.setOnClickListener {
            startActivity<GuideActivity>()
        }
        tvService.setOnClickListener {
            startActivity<ServiceActivity>()
        }
        tvShop.setOnClickListener {
            startActivity<ProductActivity>()
        }
        tvMsg.setOnClickListener {
            startActivity<MessageActivity>()
        }
        tvUser.setOnClickListener {
            toUserCenter()
        }

        fetchExhibitions()

        checkApp(false)

        startService<BleNoService>()
        startService<PlayService>()
        // PushService gets the device number, the server IP and a fixed port, which is passed as a
        // string.
        startService<PushService>(
                Intents.Extra.DEVICE_NO to AppConfig.deviceNo,
                Intents.Extra.SERVER_IP to Config.resIp,
                Intents.Extra.SERVER_PORT to "65513")

        // The tour is posted 300 ms later on a Handler created on the main thread. showTipView
        // sets isMainTipDone, so the tour appears at most once.
        if (!AppConfig.isMainTipDone) {
            Handler().postDelayed({
                showTipView()
            }, 300)
        }
    }

    /**
     * Stopping the services here ties their lifetime to this activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopService<BleNoService>()
        stopService<PlayService>()
        stopService<PushService>()
    }

    /**
     * Assigned in showTipView. The click and close callbacks that read it can only fire after
     * show(), so it is set by then.
     */
    lateinit var highLight: HighLight

    fun showTipView() {
        // Seven targets are highlighted in the order listed. Each click on the overlay calls
        // next() to step forward, and removing the tour hides ll_guide.
        highLight = HighLight(context)
                .anchor(flRoot)
                .addHighLight(R.id.tvGuide, R.layout.layout_guide_tip_main_guide, MyPosCallback(0f), CircleLightShape())
                .addHighLight(R.id.tvService, R.layout.layout_guide_tip_main_service, MyPosCallback(0f), CircleLightShape())
                .addHighLight(R.id.tvShop, R.layout.layout_guide_tip_main_wc, MyPosCallback(0f), CircleLightShape())
                .addHighLight(R.id.tvMsg, R.layout.layout_guide_tip_main_info, MyPosCallback(0f), CircleLightShape())
                .addHighLight(R.id.tvUser, R.layout.layout_guide_tip_main_mine, MyPosCallback(0f), CircleLightShape())
                .addHighLight(R.id.ivSearch, R.layout.layout_guide_tip_main_search, OnBottomPosCallback(50f), CircleLightShape())
                .addHighLight(R.id.iv360, R.layout.layout_guide_tip_main_360, OnBottomPosCallback(50f), CircleLightShape())
                .autoRemove(false)
                .enableNext()
                .setClickCallback(object : HighLightInterface.OnClickCallback {
                    override fun onClick() {
                        highLight.next()
                    }
                })
                .setOnRemoveCallback(object : HighLightInterface.OnRemoveCallback {
                    override fun onRemove() {
                        ll_guide.visibility = View.GONE
                    }
                })
                .show()

        // Removing and re-adding ll_guide makes it the last child of flRoot. It is then drawn over
        // whatever show() has just added to flRoot.
        flRoot.removeView(ll_guide)
        flRoot.addView(ll_guide)
        ll_guide.visibility = View.VISIBLE

        btn_close.setOnClickListener {
            highLight.remove()
        }

        // The flag is set as soon as the tour is shown, not when it ends, so leaving partway still
        // counts as done.
        AppConfig.isMainTipDone = true
    }

    /**
     * Places a tip at the target's left edge (right minus width), raised by the target's height
     * plus offset. Example: a rect from 100 to 300 wide and 80 high, with bottomMargin 20 and
     * offset 0, gives leftMargin 100 and bottomMargin 100.
     */
    inner class MyPosCallback constructor(offset: Float) : OnBaseCallback(offset) {
        override fun getPosition(rightMargin: Float, bottomMargin: Float, rectF: RectF, marginInfo: HighLight.MarginInfo) {
            marginInfo.leftMargin = rectF.right - rectF.width()
            marginInfo.bottomMargin = bottomMargin + rectF.height() + offset
        }
    }
    /**
     * 获取展览列表
     */
    private fun fetchExhibitions() {
        // Empty lists are filtered out, so renderExhibitions only ever gets at least one item.
        // Errors go to the base class's onError.
        RetrofitHelper.requestExhibitions()
                .doOnSubscribe(onSubscribe)
                .filter { it.isNotEmpty() }
                .subscribe(this::renderExhibitions, onError)
    }

    /**
     * 展示展览列表
     */
    private fun renderExhibitions(list: List<Exhibition>) {
        vpExhibition.pageMargin = 0
        // Keeps up to three pages on each side of the current one attached.
        vpExhibition.offscreenPageLimit = 3
        vpExhibition.adapter = object : PagerAdapter() {
            // Keeps every page ever built, keyed by position. A page that destroyItem removed is
            // re-added rather than inflated again, which also avoids reloading its image. Entries
            // are never evicted.
            var cacheView = SparseArray<View>()

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                var view = cacheView[position]
                if (view == null) {
                    view = genExhibitionItem(list[position])
                    cacheView.put(position, view)
                }
                // destroyItem has already detached a cached view, so adding it again does not hit
                // an existing parent.
                container.addView(view)
                return view
            }

            // instantiateItem returns the page view itself as its key, so identity comparison is
            // enough.
            override fun isViewFromObject(view: View?, item: Any?): Boolean = view == item

            override fun destroyItem(container: ViewGroup?, position: Int, item: Any?) {
                if (item is View && container != null) {
                    container.removeView(item)
                }
            }

            override fun getCount(): Int = list.size
        }

        vpExhibition.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {}

            // Runs while scrolling, not only on selection, so the floor label and panoramaUrl
            // follow whichever page is at the left edge. panoramaUrl is assigned only here, and
            // iv360's click does nothing until it is set.
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                var exhibition = list[position]
                // For example, floor 2 with num "A" shows "2F A".
                tvFloorName.text = "${exhibition.floor}F ${exhibition.num}"
                panoramaUrl = exhibition.url
            }

            override fun onPageSelected(position: Int) {}
        })

        circleIndicator.setViewPager(vpExhibition)

        // Touches anywhere on flExhibition are forwarded to the pager, so swipes outside its
        // bounds also scroll it. The pager's result decides whether the touch is consumed.
        flExhibition.setOnTouchListener { _, motionEvent -> vpExhibition.dispatchTouchEvent(motionEvent) }

    }

    /**
     * 生成列表中的each页
     */
    private fun genExhibitionItem(exhibition: Exhibition): View {
        val view = View.inflate(context, R.layout.item_exhibition_main, null)

        // Glide loads the image as a Bitmap, and Tiny then compresses it with default options.
        // Both steps are asynchronous, so the background appears after this method has returned
        // the view.
        Glide.with(context).load(exhibition.img).asBitmap()
                .into(object : SimpleTarget<Bitmap>() {
                    override fun onResourceReady(bitmap: Bitmap, glideAnimation: GlideAnimation<in Bitmap>) {
                        val options = Tiny.BitmapCompressOptions()
                        Tiny.getInstance().source(bitmap).asBitmap().withOptions(options).compress(object : BitmapCallback {
                            override fun callback(isSuccess: Boolean, bmp: Bitmap?) {
                                view.background = BitmapDrawable(resources, bmp)
                            }
                        })

                    }
                })

        view.findViewById<TextView>(R.id.tvTitle).text = exhibition.title
        view.tvIntro.text = exhibition.desc

        // Opens the exhibition's detail screen, passing its sid, floor and title.
        view.setOnClickListener {
            startActivity<ExhibitionActivity>(
                    ExhibitionActivity.ID to exhibition.sid,
                    ExhibitionActivity.FLOOR to exhibition.floor,
                    ExhibitionActivity.NAME to exhibition.title
            )
        }

        return view
    }

    /**
     * Example: a press at t=10000 with mExitTime 0 shows the toast and stores 10000. A press at
     * 11500 is 1500 ms later, which is within 2000, so the app exits. The method returns false for
     * every key and does not call super.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (System.currentTimeMillis() - mExitTime > 2000) {
                toast(getString(R.string.double_click_to_exit))
                mExitTime = System.currentTimeMillis()
            } else {
                App.exit()
                finish()
            }
        }
        return false
    }

    /**
     * When logged in, it refreshes AppConfig.userInfo before opening the user center. If that
     * request fails, it logs the message and opens the user center anyway with whatever userInfo
     * already held. When not logged in, it opens the login screen.
     */
    private fun toUserCenter() {
        if (AppConfig.isLogin) {
            RetrofitHelper.reqUserInfo().doOnSubscribe(onSubscribe).subscribe({
                AppConfig.userInfo = it
                startActivity<UserCenterActivity>()
            }, {
                error(it.message)

                startActivity<UserCenterActivity>()
            })
        } else {
            startActivity<LoginActivity>()
        }
    }
}
