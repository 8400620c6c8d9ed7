/*
 * Shows the exhibits of one exhibition in two linked ViewPagers: a strip of round icons (vpIcon)
 * and a pager of detail cards (vpDetail), both backed by mExhibits. Selecting a page in either
 * pager moves the other to the same position, and an icon selection also updates the "n/count"
 * counter and the yellow highlight. The list is fetched on the first onResume; later resumes
 * refetch only the exhibit on screen and rebuild its card. AutoNoEvent numbers from RxBus move the
 * pagers to the first exhibit whose blueteeth matches. Tapping a detail card, or the icon that
 * matches the current card, fetches the full exhibit and opens ExhibitActivity.
 */
package com.calvonex.smart.anyang.m.ui.act

import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v4.view.animation.LinearOutSlowInInterpolator
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.calvonex.smart.anyang.m.R
import com.calvonex.smart.anyang.m.app.AppConfig
import com.calvonex.smart.anyang.m.bean.AutoNoEvent
import com.calvonex.smart.anyang.m.bean.ExhibitBean
import com.calvonex.smart.anyang.m.http.RetrofitHelper
import com.calvonex.smart.anyang.m.ui.base.BaseActivity
import com.calvonex.smart.anyang.m.ui.wdg.FixedSpeedScroller
import com.calvonex.smart.anyang.m.util.CircleTransform
import com.calvonex.smart.anyang.m.util.RxBus

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_exhibition.*

import org.jetbrains.anko.error
import org.jetbrains.anko.startActivity

/**
 * Filename: com.calvonex.smart.anyang.m.ui.act.ExhibitionActivity
 * Description（描述）： 展览
 */

class ExhibitionActivity : BaseActivity() {
    /**
     * Exhibition id from the ID extra, 0 if the extra is missing, and passed to requestExhibits.
     */
    var id = 0
    /**
     * Size of the last fetched list, used only as the denominator of the counter text.
     */
    var count = 0
    /**
     * Last beacon number handled; the filter in subscribeAutoNo drops events repeating it, so the
     * same number does not jump the pager twice.
     */
    var autoNo = 0
    /**
     * Shared by both adapters, whose getCount reads its size, so it must be filled before
     * notifyDataSetChanged is called.
     */
    var mExhibits = mutableListOf<ExhibitBean>()
    /**
     * Holds icon pages in the order they were first instantiated, not in position order, which is
     * why each one carries its position as a tag.
     */
    var mIconViews = mutableListOf<View>()

    override fun getLayout(): Int =R.layout.activity_exhibition

    override fun initUiDataEvent() {
        AppConfig.lastAutoNo = 0

        setupStatusBar(rlTop)
        id = intent.getIntExtra(ID, 0)
        tvFloor.text = "${intent.getIntExtra(FLOOR, 0)}F"
        tvExhibitionName.text = intent.getStringExtra(NAME)
        ivBack.setOnClickListener { finish() }
        tvMap.setOnClickListener { startActivity<GuideActivity>() }

        initVpIcon()
        initVpDetail()
    }

    override fun onResume() {
        super.onResume()
        subscribeAutoNo()
        // An empty list means nothing has loaded yet or the last fetch failed or was empty, so the
        // whole list is fetched again.
        if (mExhibits.size == 0) {
            fetchExhibits()
        } else {
            val exhibit = mExhibits[vpDetail.currentItem]
            getExhibitById(exhibit.id) {
                mExhibits[vpDetail.currentItem] = it[0]
                // Because getItemPosition returns POSITION_NONE, every page is re-instantiated,
                // and only the one whose tagged exhibit no longer matches is rebuilt.
                vpDetail.adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Runs on every onResume; the disposable from each subscription is handed to RxBus.subscribe
     * together with the context.
     */
    private fun subscribeAutoNo() {
        RxBus.mBus.ofType(AutoNoEvent::class.java)
                .doOnSubscribe { RxBus.subscribe(context, it) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .filter { it.autoNo != autoNo }
                .subscribe(onReceiveNo())
    }

    /**
     * The labelled return leaves the lambda at the first match. With blueteeth values 5, 7, 7 and
     * event 7, vpIcon moves to 1 and its listener moves vpDetail. With no match, autoNo is still
     * updated and no page changes.
     */
    private fun onReceiveNo(): (AutoNoEvent) -> Unit {
        return receive@ {
            autoNo = it.autoNo
            // Jump to the first exhibit bound to the received beacon number
            for (i in 0..mExhibits.size - 1) {
                if (mExhibits[i].blueteeth == it.autoNo) {
                    vpIcon.currentItem = i
                    return@receive
                }
            }
        }
    }

    private fun fetchExhibits() {
        // The dialog is hidden on success and on error, and the view animator shows the list as
        // child 0 or the no-data view as child 1.
        showPrgDialog(getString(R.string.waiting))
        RetrofitHelper.requestExhibits(id)
                .doOnSubscribe(onSubscribe)
                .subscribe({ exhibits ->
                    hidePrgDialog()
                    count = exhibits.size
                    if (count > 0) {
                        // With 12 exhibits the counter starts as "1/12", matching page 0.
                        tvExhibitCount.text = getString(R.string.exhibit_count, "1/$count")
                        vaContainer.displayedChild = 0
                        mExhibits.clear()
                        mIconViews.clear()
                        mExhibits.addAll(exhibits)
                        vpIcon.adapter.notifyDataSetChanged()
                        vpDetail.adapter.notifyDataSetChanged()
                    } else {
                        vaContainer.displayedChild = 1
                        setupStatusView(tvNoData, getString(R.string.no_data),
                                R.mipmap.bg_no_data, R.color.grey)
                    }
                }, {
                    error(it.message)
                    hidePrgDialog()
                    vaContainer.displayedChild = 1
                    setupStatusView(tvNoData, getString(R.string.no_data),
                            R.mipmap.bg_no_data, R.color.grey)
                })
    }

    private fun initVpIcon() {
        vpIcon.pageMargin = 0
        // Keeps up to six icon pages on each side of the current one attached.
        vpIcon.offscreenPageLimit = 6
        vpIcon.adapter = object : PagerAdapter() {
            var cacheView = SparseArray<View>(mExhibits.size);
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                var view = cacheView.get(position)
                // Icon views are built once per position and kept in cacheView, so a page removed
                // by destroyItem is added back unchanged.
                if (view == null) {
                    view = genVpIconItem(mExhibits[position])
                    // onPageSelected does not run for the first page shown, so the highlight for
                    // position 0 is set here.
                    if (position == 0) {
                        view.findViewById<ImageView>(R.id.ivYellowCircle).visibility = View.VISIBLE
                    }
                    // mIconViews gets each icon once, tagged with its page position, and
                    // onPageSelected walks it to move the highlight.
                    view.tag = position
                    mIconViews.add(view)
                    cacheView.put(position, view)
                }
                container.addView(view)
                return view
            }

            override fun destroyItem(container: ViewGroup?, position: Int, obj: Any?) {
                if (obj is View && container != null) {
                    container.removeView(obj)
                }
            }

            override fun isViewFromObject(view: View?, obj: Any?): Boolean =
                    view == obj

            override fun getCount(): Int = mExhibits.size
        }
        vpIcon.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageSelected(position: Int) {
                // Position 2 of 12 shows "3/12"; each icon keeps its circle only if its tag equals
                // the new position.
                tvExhibitCount.text = getString(R.string.exhibit_count, "${position + 1}/$count")
                (0..mIconViews.size - 1).forEach {
                    mIconViews[it].findViewById<ImageView>(R.id.ivYellowCircle).visibility =
                            if (mIconViews[it].tag == position) View.VISIBLE else View.GONE
                }
                // This fires vpDetail's listener, which sets vpIcon to the page it already shows,
                // and ViewPager ignores a set to the current page, so the two listeners do not
                // loop.
                vpDetail.currentItem = position
            }
        })
        // Touches anywhere in flIcon are forwarded to vpIcon, so the whole frame swipes the strip.
        flIcon.setOnTouchListener { _, motionEvent -> vpIcon.dispatchTouchEvent(motionEvent) }
    }

    private fun genVpIconItem(exhibit: ExhibitBean): View {
        val view = View.inflate(context, R.layout.item_exhibit_icon, null)
        val img = view.findViewById<ImageView>(R.id.imageview)
        // Loads the list image cropped to a circle, showing the default icon until it arrives.
        Glide.with(context).load(exhibit.list_img)
                .placeholder(R.mipmap.default_exhibit_icon)
                .transform(CircleTransform(context))
                .into(img)
        view.setOnClickListener {
            // Only a tap on the icon already showing in the detail pager opens the detail screen.
            // This compares the page position the icon is tagged with.
            if (view.tag == vpDetail.currentItem) {
                getExhibitById(exhibit.id) { toDetailActivity(it[0]) }
            }
        }
        return view
    }

    private fun initVpDetail() {
        vpDetail.pageMargin = 0
        vpDetail.offscreenPageLimit = 3
        vpDetail.adapter = object : PagerAdapter() {
            // Unlike the icon cache, entries here are replaced whenever the exhibit at their
            // position changes.
            var cacheView = SparseArray<View>();
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                var view = cacheView.get(position)
                // A page is made again when onResume has replaced the exhibit it shows.
                if (view == null || view.tag !== mExhibits[position]) {
                    view = genVpDetailItem(mExhibits[position])
                    view.tag = mExhibits[position]
                    cacheView.put(position, view)
                }
                container.addView(view)
                return view
            }

            override fun destroyItem(container: ViewGroup?, position: Int, obj: Any?) {
                if (obj is View && container != null) {
                    container.removeView(obj)
                }
            }

            override fun isViewFromObject(view: View?, obj: Any?): Boolean =
                    view == obj

            // Forces every page to be treated as removed on notifyDataSetChanged, so updated
            // exhibits are redrawn.
            override fun getItemPosition(obj: Any?): Int {
                return POSITION_NONE
            }

            override fun getCount(): Int = mExhibits.size
        }
        vpDetail.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageScrollStateChanged(state: Int) {}

            override fun onPageSelected(position: Int) {
                vpIcon.currentItem = position
            }
        })
        // Replace the ViewPager's private scroller to slow down page switching
        val field = Class.forName("android.support.v4.view.ViewPager").getDeclaredField("mScroller")
        val scroller = FixedSpeedScroller(this, LinearOutSlowInInterpolator())
        scroller.setDuration(1000)
        field.isAccessible = true
        field.set(vpDetail, scroller)
        // Forwards touches on flDetail to vpDetail, as flIcon does for the icon strip.
        flDetail.setOnTouchListener { _, motionEvent -> vpDetail.dispatchTouchEvent(motionEvent) }
    }

    private fun genVpDetailItem(exhibit: ExhibitBean): View {
        val view = View.inflate(context, R.layout.item_exhibit_detail, null)
        val img = view.findViewById<ImageView>(R.id.imageview)
        // Loads the first image resized to 400 by 600, with the default exhibit image as
        // placeholder.
        Glide.with(context).load(exhibit.img[0])
                .override(400, 600)
                .placeholder(R.mipmap.default_exhibit_image)
                .into(img)
        view.findViewById<TextView>(R.id.tvName).text = exhibit.title
        view.findViewById<TextView>(R.id.tvAbstract).text = exhibit.desc
        view.findViewById<TextView>(R.id.tvCollect).text = exhibit.likes.toString()
        // Any tap on the card fetches the full exhibit before opening it, so the detail screen
        // gets the server's current record.
        view.setOnClickListener { getExhibitById(exhibit.id) { toDetailActivity(it[0]) } }
        return view
    }

    /**
     * Wraps the single fetched exhibit in a one-element array, which is why every caller reads
     * it[0]; failures go to the inherited onError.
     */
    private fun getExhibitById(id: Int, callback: (Array<ExhibitBean>) -> Unit) {
        showPrgDialog(getString(R.string.waiting))
        RetrofitHelper.getExhibitDetail(id)
                .doOnSubscribe(onSubscribe)
                .subscribe({
                    hidePrgDialog()
                    callback(arrayOf(it))
                }, onError)
    }

    private fun toDetailActivity(item: ExhibitBean) {
        // The exhibit is passed to ExhibitActivity under the key "Exhibit".
        startActivity<ExhibitActivity>("Exhibit" to item)
    }

    /**
     * Intent extra keys read in initUiDataEvent for the exhibition id, floor number and name.
     */
    companion object {
        val ID = "ExhibitionActivity:ID"
        val FLOOR = "ExhibitionActivity:FLOOR"
        val NAME = "ExhibitionActivity:NAME"
    }
}
