/*
 * Runs the indoor guide map: it loads the floors, builds a tiled map for the selected floor, and
 * places exhibit markers on it. It also handles the visited-hall overlay, the hall and facility
 * dialogs, and guided routes listed in a drawer. For positioning, beacons reported through
 * onBeaconListChange are buffered in bleList, flushed on a timer as BleEvent through EventBus, and
 * passed to the bound LocationService. That service answers with ReceiveLocationEvent, which
 * updates mCurrentLocation and queues points in mPositionCacheList for the animated location
 * marker. Every floor change goes through toggleMap, which rebuilds the tile view and reloads
 * markers, so anything attached to the old view must be recreated there.
 */
package com.calvonex.smart.anyang.m.ui.act

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.graphics.DashPathEffect
import android.os.Handler
import android.os.IBinder
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget
import com.calvonex.frame.numreceiver.HDNumService
import com.calvonex.frame.numreceiver.listener.NumManager
import com.calvonex.frame.tileview.HDTileView
import com.calvonex.smart.anyang.m.R
import com.calvonex.smart.anyang.m.adapter.NavigationListAdapter
import com.calvonex.smart.anyang.m.app.AppConfig
import com.calvonex.smart.anyang.m.bean.AutoNoEvent
import com.calvonex.smart.anyang.m.bean.ExhibitBean
import com.calvonex.smart.anyang.m.bean.MapInfo
import com.calvonex.smart.anyang.m.bean.MapMarker
import com.calvonex.smart.anyang.m.bean.MapPoint
import com.calvonex.smart.anyang.m.bean.NavigationChild
import com.calvonex.smart.anyang.m.continuous.Config
import com.calvonex.smart.anyang.m.continuous.bean.LogEvent
import com.calvonex.smart.anyang.m.continuous.ble.BleEvent
import com.calvonex.smart.anyang.m.continuous.tcp.LocationService
import com.calvonex.smart.anyang.m.continuous.tcp.bean.ReceiveLocationEvent
import com.calvonex.smart.anyang.m.continuous.tcp.bean.ReceiveMapInfoBean
import com.calvonex.smart.anyang.m.continuous.tcp.bean.ReceiveMapInfoEvent
import com.calvonex.smart.anyang.m.continuous.util.TileViewUtil
import com.calvonex.smart.anyang.m.dialog.ChangeFloorDialog
import com.calvonex.smart.anyang.m.dialog.MultiExhibitDialog
import com.calvonex.smart.anyang.m.effect.MarkerLocated
import com.calvonex.smart.anyang.m.http.RetrofitHelper
import com.calvonex.smart.anyang.m.ui.base.BaseActivity
import com.calvonex.smart.anyang.m.ui.wdg.GenericDrawerLayout
import com.calvonex.smart.anyang.m.util.Callback
import com.calvonex.smart.anyang.m.util.CommonUtil
import com.calvonex.smart.anyang.m.util.RxBus
import com.calvonex.smart.anyang.m.util.StatusBarUtil
import com.calvonex.smart.wusu.m.util.ExhibitionDialog
import com.calvonex.smart.wusu.m.util.FacilityDialog
import com.calvonex.zwf.commonutil.DensityUtil
import com.qozix.tileview.markers.MarkerLayout
import com.qozix.tileview.paths.CompositePathView
import com.qozix.tileview.widgets.ZoomPanLayout
import com.squareup.picasso.Picasso

import hyz.wakaka.continuouspositioning.bean.PositionBean

import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_guide.*

import org.altbeacon.beacon.Beacon
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.toast

import zhy.com.highlight.HighLight
import zhy.com.highlight.position.OnBottomPosCallback
import zhy.com.highlight.position.OnLeftPosCallback
import zhy.com.highlight.shape.CircleLightShape

/**
 * Implements NumManager.OnNumChangeListener so the beacon scan started in startContinuous calls
 * back into onBeaconListChange; onNumChange is left empty.
 */
class GuideActivity : BaseActivity(), NumManager.OnNumChangeListener {

    /**
     * Replaced with a new instance on every toggleMap, and null until the first floor info
     * arrives, hence the null-safe calls elsewhere.
     */
    var mTileView: HDTileView? = null
    private var mBleDisposable: Disposable? = null
    /**
     * Queue of received positions that the animation timer in toggleMap consumes from the head;
     * assigned only in startContinuous, so toggleMap and the timer rely on that having run first.
     */
    lateinit var mPositionCacheList: MutableList<PositionBean>
    /**
     * Animation timer for the current floor; toggleMap disposes it and creates a new one, and
     * onDestroy disposes the last one.
     */
    var animDisposable: Disposable? = null
    /**
     * Set back to null on each floor switch so the next location creates a fresh marker on the new
     * tile view.
     */
    var mLocationMarker: ImageView? = null
    //是否需要重置位置
    var needReset = false
    var mChangeFloorDialog: ChangeFloorDialog? = null

    /**
     * Marker last raised by locateMarker; a second tap on the same marker opens its exhibits
     * instead of locating it again.
     */
    var mLocatedMapMarker: MapMarker? = null //被定位的marker

    //当前定位位置
    var mCurrentLocation: MapMarker? = null

    lateinit var adapter: NavigationListAdapter
    var mPath: CompositePathView.DrawablePath? = null
    lateinit var tipsTx: TextView
    /**
     * Reset to false whenever requestMarkers reloads the marker lists.
     */
    var isLocated = false
    var isHallShowing = false

    lateinit var expandableListView: ExpandableListView
    /**
     * Base URL of the current floor's tiles and sample image, rebuilt in toggleMap from Config.ip,
     * the language and the floor.
     */
    var mapPath = ""
    var mShadowIv: ImageView? = null
    /**
     * True once a route list has loaded; it makes the route button open the drawer, makes
     * requestMarkers show only route markers, and makes toggleMap redraw the route path.
     */
    var isNavigation = false
    /**
     * Route type returned by RouteSelectActivity; the value 3 selects the custom route request in
     * onActivityResult.
     */
    var mRouteType = 0

    /**
     * Floors in server order; the rbFloor2 and rbFloor3 radio buttons read indexes 0 and 1.
     */
    var floors = mutableListOf<MapInfo>()
    /**
     * All markers of the current floor, while showMarker holds the subset actually placed: all of
     * them, or only the route markers during navigation.
     */
    var markers = mutableListOf<MapMarker>()
    var showMarker = mutableListOf<MapMarker>()
    /**
     * Flattened children of every route group, kept so that requestMarkers can rebuild the route
     * markers after a floor switch.
     */
    var routeItemList = mutableListOf<NavigationChild>()
    /**
     * All exhibits, used by processBleNum to match a beacon auto number to an exhibit and its
     * floor.
     */
    var mAllExhibits = mutableListOf<ExhibitBean>()

    companion object {
        /**
         * 导览路线
         * 0:导览路线
         */
        val NAV_ROUTE = "GuideActivity:NAV_ROUTE"
        // Request code for RouteSelectActivity; NAV_ROUTE is the extras key holding the chosen
        // route type.
        val TYPE_NAV_ROUTE = 0
    }

    /**
     * 服务设施Dialog
     */
    lateinit var facilityDialog: FacilityDialog

    /**
     * 展馆列表
     */
    lateinit var exhibitionDialog: ExhibitionDialog

    /**
     * 点位击中 多个展馆选择
     */
    var mMultiExhibitDialog: MultiExhibitDialog? = null

    /**
     * Created only in showTipView; btnSkip becomes visible only after that, so its click handler
     * can use this field.
     */
    lateinit var highLight: HighLight

    override fun getLayout(): Int {
        return R.layout.activity_guide
    }

    /**
     * Wires the views, starts the floor, exhibit and beacon-number loads, shows the first-run tips
     * and starts positioning.
     */
    override fun initUiDataEvent() {
        StatusBarUtil.setStatusBarColor(context, ContextCompat.getColor(context, R.color.tranBlackDark))
        ivBack.setOnClickListener { finish() }
        tvList.setOnClickListener { finish() }

        //我的位置
        ivMyLoc.setOnClickListener { slideToMyLocation() }

        // Changes floor by index into floors. changeFloor clicks these buttons, so the radio state
        // and the shown map stay in step.
        rb.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.rbFloor2 -> {
                    floors.takeIf { floors.isNotEmpty() }?.apply {
                        toggleMap(floors[0].floor, floors[0].width, floors[0].height)
                    }
                }
                R.id.rbFloor3 -> {
                    floors.takeIf { floors.isNotEmpty() }?.apply {
                        toggleMap(floors[1].floor, floors[1].width, floors[1].height)
                    }
                }
            }
        }

        // Toggles the visited-hall overlay for the current floor based on isHallShowing.
        ivHallVisited.setOnClickListener {
            if (isHallShowing) {
                removeHallVisited()
            } else {
                showHallVisited(currentFloor)
            }
        }

        ivFacility.setOnClickListener { showFacilityDialog() }

        ivHallList.setOnClickListener {
            showExhibitionDialog()
        }

        // While navigating, reopens the route drawer; otherwise asks for a route, and the result
        // arrives in onActivityResult.
        ivRoute.setOnClickListener {

            if (isNavigation) {
                genericDrawerLayout.open()
            } else {
                startActivityForResult<RouteSelectActivity>(TYPE_NAV_ROUTE)
            }
        }

        btnSkip.setOnClickListener {
            highLight.remove()
            btnSkip.visibility = View.GONE
        }
        initDrawerLayout()
        // The request is asynchronous; toggleMap for the first floor runs in its success callback.
        loadFloorInfo()
        loadAllData()

        registerBleNum()

        // Shows the tips only until showTipView sets the flag, posting the call 300 ms later on
        // the main looper.
        if (!AppConfig.isGuideTipDone) {
            Handler().postDelayed({
                showTipView()
            }, 300)

        }
        // Assigns mPositionCacheList, which toggleMap clears and the animation timer reads.
        startContinuous()
    }

    /**
     * Steps through six highlighted buttons, each advanced by a click. autoRemove(false) keeps
     * clicks from closing the guide, and removal hides btnSkip. The done flag is set at once, so
     * the tips are not shown again even if the user skips them.
     */
    fun showTipView() {
        highLight = HighLight(context)
                .anchor(rlRoot)
                .addHighLight(R.id.ivMyLoc, R.layout.layout_guide_tip_my_loc, OnLeftPosCallback(50f), CircleLightShape())
                .addHighLight(R.id.ivHallList, R.layout.layout_guide_tip_hall_list, OnLeftPosCallback(50f), CircleLightShape())
                .addHighLight(R.id.ivHallVisited, R.layout.layout_guide_tip_hall_visited, OnLeftPosCallback(50f), CircleLightShape())
                .addHighLight(R.id.ivRoute, R.layout.layout_guide_tip_route, OnLeftPosCallback(50f), CircleLightShape())
                .addHighLight(R.id.ivFacility, R.layout.layout_guide_tip_facility, OnLeftPosCallback(50f), CircleLightShape())
                .addHighLight(R.id.tvList, R.layout.layout_guide_tip_list, OnBottomPosCallback(50f), CircleLightShape())

        highLight.autoRemove(false).enableNext().setClickCallback { highLight.next() }.setOnRemoveCallback { btnSkip.visibility = View.GONE }
        highLight.show()
        btnSkip.visibility = View.VISIBLE

        AppConfig.isGuideTipDone = true
    }

    /**
     * The drawer shows the route list with 120 dp left visible and stays unopenable until a route
     * list loads. Its close button ends navigation by removing the path and restoring all markers,
     * while the pack-up button only hides the drawer.
     */
    fun initDrawerLayout() {
        genericDrawerLayout.setDrawerGravity(Gravity.LEFT)
        val rootView = LayoutInflater.from(this).inflate(R.layout.layout_route_nav_list, null)
        rootView.findViewById<Button>(R.id.close).setOnClickListener {
            genericDrawerLayout.close()
            genericDrawerLayout.setOpenable(false)
            isNavigation = false
            removePath()
            resetAllMarker()
        }
        rootView.findViewById<ImageView>(R.id.ivRoutePackUp).setOnClickListener {
            genericDrawerLayout.close()
            genericDrawerLayout.setOpenable(false)
        }
        expandableListView = rootView.findViewById(R.id.list)

        genericDrawerLayout.setContentLayout(rootView)
        genericDrawerLayout.setOpaqueWhenTranslating(true)
        val navHeight = DensityUtil.dp2px(this, 120f)
        genericDrawerLayout.setDrawerEmptySize(navHeight)
        genericDrawerLayout.setOpenable(false)
        genericDrawerLayout.setDrawerCallback(object : GenericDrawerLayout.DrawerCallback {
            override fun onTranslating(gravity: Int, translation: Float, fraction: Float) {}
            override fun onStartOpen() {
                ivRoutePackUpDark.visibility = View.GONE
            }

            override fun onEndOpen() {}
            override fun onStartClose() {

            }

            override fun onEndClose() {
                ivRoutePackUpDark.visibility = View.VISIBLE

            }

            override fun onPreOpen() {

            }
        })
        // The dark pack-up button is shown while the drawer is closed, and clicking it forwards to
        // ivRoute, which reopens the drawer during navigation.
        ivRoutePackUpDark.setOnClickListener { ivRoute.performClick() }

    }

    /**
     * 有两个物理楼层,正好与 楼层数据一一对应
     */
    var currentFloor = 2 //当前楼层,默认为2楼
    /**
     * Tears down the old tile view and builds a new one for the floor of size w by h. It then
     * restarts the animation timer, maps the floor to a server map id, redraws any active route
     * and requests the floor's markers. The tip label, overlay and location marker belonged to the
     * old view, so they are reset here.
     */
    fun toggleMap(floor: Int, w: Int, h: Int) {
        AppConfig.lastAutoNo = 0
        // The old tipsTx was attached to the destroyed view, so a new label is created.
        initTips()
        removeHallVisited()
        currentFloor = floor

        // Stops the old floor's animation and drops queued points from the old floor.
        animDisposable?.dispose()
        mPositionCacheList.clear()

        mTileView?.destroy()
        mapContainer.removeAllViews()

        //每次切换图层, 需要调用一次
        mTileView = HDTileView(this)
        CommonUtil.lang2Int()
        mapPath = "http://${Config.ip}:65510/" + "resource/map/" + AppConfig.defaultLanguage.toLowerCase() + "/" + floor
        // Four detail levels from full scale down to one eighth. The file names carry the scale in
        // thousandths, for example 0.5 uses 1_500, and the tile view fills in the two %d
        // placeholders for each tile.
        mTileView?.addDetailLevel(1f, mapPath + "/1_1000_%d_%d.png")
        mTileView?.addDetailLevel(.5f, mapPath + "/1_500_%d_%d.png")
        mTileView?.addDetailLevel(.25f, mapPath + "/1_250_%d_%d.png")
        mTileView?.addDetailLevel(.125f, mapPath + "/1_125_%d_%d.png")
        mTileView!!.init(2f, 0.5f, w, h, mapPath)
        mTileView!!.loadMapFromHttpUsePicasso()
        mTileView?.setMarkerLocatedEffect(MarkerLocated(this))
        // Low-resolution whole-map image from the same base path.
        mTileView?.addSample(mapPath + "/img.png", true)
        mTileView?.setMinimumScaleFullScreen()

        mTileView?.addZoomPanListener(object : ZoomPanLayout.ZoomPanListener {
            override fun onPanUpdate(x: Int, y: Int, origin: ZoomPanLayout.ZoomPanListener.Origination?) {

            }

            override fun onPanEnd(x: Int, y: Int, origin: ZoomPanLayout.ZoomPanListener.Origination?) {

            }

            override fun onZoomUpdate(scale: Float, origin: ZoomPanLayout.ZoomPanListener.Origination?) {

            }

            override fun onZoomBegin(scale: Float, origin: ZoomPanLayout.ZoomPanListener.Origination?) {

            }

            override fun onPanBegin(x: Int, y: Int, origin: ZoomPanLayout.ZoomPanListener.Origination?) {

            }

            // Only a finished zoom matters: it marks the next animation step to reset the marker's
            // position.
            override fun onZoomEnd(scale: Float, origin: ZoomPanLayout.ZoomPanListener.Origination?) {
                needReset = true
            }

        })
        // Every Config.animDuration ms on the main thread, with two or more queued points and
        // animation enabled, the marker moves along the queue and the head is dropped. With three
        // points queued, two ticks remove two of them, and the last point stays as the start for
        // the next arrival.
        animDisposable = Observable.interval(Config.animDuration.toLong(), TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .filter { mPositionCacheList.size > 1 }
                .subscribe {
                    if (Config.needAnim) {
                        Log.i("position list in map", mPositionCacheList.size.toString())
                        mTileUtil.move(mTileView, mLocationMarker, mPositionCacheList, needReset)
                        mPositionCacheList.removeAt(0)
                        needReset = false
                    }
                }
        mLocationMarker = null

        // Sets currentMapId, which ReceiveLocationEvent handling compares to decide whether a
        // position belongs to this floor.
        resetCurrentMapId(floor)
        // Path paint settings live on the tile view, so they are applied again to each new
        // instance.
        initPathPaint()
        if (isNavigation) {
            requestRoutePath(mRouteType)
        }
        mapContainer.addView(mTileView)

        // Marker views carry their MapMarker as tag. The first tap locates the marker, and a tap
        // on the already located marker loads the exhibits matching its blueteeth number.
        mTileView!!.setMarkerTapListener(object : MarkerLayout.MarkerTapListener {
            override fun onMarkerTap(view: View, x: Int, y: Int) {
                val tag = view.tag
                if (tag is MapMarker) {
                    if (isLocated && mLocatedMapMarker == tag) {
                        loadExhibitsByAutoNo(tag.blueteeth)
                    } else {
                        locateMarker(tag)
                    }
                }
            }
        })
        requestMarkers(floor)
    }

    var mTileUtil: TileViewUtil = TileViewUtil() //TileView 动画效果工具类

    /**
     * Stores the mapId of the mapInfo entry whose floorNum equals the floor; if several match, the
     * last one wins. Without mapInfo, currentMapId is unchanged until a ReceiveMapInfoEvent calls
     * this again.
     */
    private fun resetCurrentMapId(floor: Int) {
        if (mapInfo != null) {
            mapInfo!!.data.filter { TextUtils.equals(it.floorNum, floor.toString()) }
                    .forEach { currentMapId = it.mapId.toInt() }
        }
    }

    /**
     * One result opens its detail directly; any other count, including an empty list, goes to the
     * choice dialog.
     */
    private fun loadExhibitsByAutoNo(autoNo: Int) {
        RetrofitHelper.fetchExhibitByAutoNo(autoNo)
                .doOnSubscribe(onSubscribe)
                .filter { it != null }
                .subscribe({
                    if (it.size == 1) {
                        toExhibitDetail(it[0].sid)
                    } else {
                        showMultiExhibitDialog(it.toMutableList())
                    }
                }, onError)
    }

    /**
     * Finds the tile marker at the same coordinates that is not yet located and re-adds it
     * anchored bottom-centre on its point. It then pins tipsTx below the point, top-centre,
     * centres the map there and shows the title. If no marker matches, only the label and the
     * centring apply.
     */
    fun locateMarker(mapMarker: MapMarker) {
        for (marker in mTileView!!.markers) {
            if (marker.x == mapMarker.axis_x && marker.y == mapMarker.axis_y && !marker.isLocated) {
                mTileView!!.removeMarker(marker.markerView)
                mTileView!!.addMarker(marker.markerView, marker.x, marker.y, -.5f, -1f)
                isLocated = true
                mLocatedMapMarker = mapMarker
                break
            }
        }
        //添加标记
        mTileView!!.removeMarker(tipsTx)
        mTileView!!.addMarker(tipsTx, mapMarker.axis_x, mapMarker.axis_y, -.5f, 0f)
        mTileView!!.locateByMarkerPoint(mapMarker.axis_x, mapMarker.axis_y)
        tipsTx.text = mapMarker.title
        mTileView!!.moveMarker(tipsTx, mapMarker.axis_x, mapMarker.axis_y)
    }

    /**
     * Plain label view for a located marker's title, recreated for each tile view.
     */
    fun initTips() {
        tipsTx = TextView(this)
        tipsTx.textSize = 12f
        tipsTx.setPadding(8, 5, 8, 5)
        tipsTx.setBackgroundResource(R.drawable.bg_map_tips)
        tipsTx.setTextColor(ContextCompat.getColor(context, R.color.white))
    }

    /**
     * Appends the server floors and opens the first one.
     */
    fun loadFloorInfo() {
        RetrofitHelper.loadFloorInfo()
                .doOnSubscribe(onSubscribe)
                .subscribe({
                    floors.addAll(it)
                    toggleMap(floors[0].floor, floors[0].width, floors[0].height)
                }, onError)
    }

    /**
     * Fills mAllExhibits; until this returns, AutoNoEvents find no exhibit and do nothing.
     */
    private fun loadAllData() {
        RetrofitHelper.requestExhibits(null)
                .doOnSubscribe(onSubscribe)
                .filter { it != null }
                .subscribe({
                    mAllExhibits.addAll(it)
                }, onError)
    }

    /**
     * Listens on RxBus for beacon auto numbers and handles them on the main thread.
     */
    private fun registerBleNum() {
        RxBus.mBus.ofType(AutoNoEvent::class.java)
                .doOnSubscribe(onSubscribe)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(processBleNum())
    }

    /**
     * Takes the first exhibit whose blueteeth equals the event's number. Its floor string is
     * compared with currentFloor plus "F". For example, an exhibit on "3F" seen while on floor 2
     * offers floor 3; any mismatch while on floor 3 offers floor 2. On the same floor, it locates
     * the first shown marker with that number, so a marker hidden by a route is not located.
     */
    private fun processBleNum(): (AutoNoEvent) -> Unit = {
        val autoNo = it.autoNo
        val resultList = mAllExhibits.filter { bean -> bean.blueteeth == autoNo }.toMutableList()
        if (!resultList.isEmpty()) {
            val item = resultList[0]
            if (!TextUtils.equals(item.floor, currentFloor.toString() + "F")) {
                //不在一个楼层 提示切换

                if (currentFloor == 2)
                    showChangeFloorDialog(3)
                else
                    showChangeFloorDialog(2)

            } else {
                //在同个楼层 定位
                showMarker.filter { item.blueteeth == it.blueteeth }
                        .firstOrNull()?.let { locateMarker(it) }
            }
        }
    }

    /**
     * Replaces both marker lists and clears the located state. During navigation only the route's
     * markers are placed; otherwise all markers are placed.
     */
    fun requestMarkers(floor: Int) {
        RetrofitHelper.requestMarkers(floor)
                .doOnSubscribe(onSubscribe)
                .filter { it != null }
                .subscribe({
                    markers.clear()
                    showMarker.clear()
                    isLocated = false
                    markers.addAll(it)
                    showMarker.addAll(it)

                    if (isNavigation) resetRouteMarkers(routeItemList)
                    else addMarkers(showMarker)

                }, onError)

    }

    /**
     * 显示已参观展厅的高亮图层
     */
    fun showHallVisited(floor: Int) {
        // Fetches the overlay image for this device and floor and inserts it as child index 2 of
        // the tile view. Errors show a toast and hide the progress dialog.
        RetrofitHelper.reqHighlightHallPicUrl(AppConfig.deviceNo, floor)
                .doOnSubscribe(onSubscribe)
                .filter { it != null }
                .subscribe({
                    isHallShowing = true
                    ivHallVisited.setImageResource(R.mipmap.ic_hall_un_visited)
                    mShadowIv = ImageView(this)
                    Picasso.with(this).load(it).into(mShadowIv)
                    mTileView?.addView(mShadowIv, 2)
                }, {
                    toast(it.message.toString())
                    hidePrgDialog()
                })
    }

    /**
     * 移除已参观展厅的高亮图层
     */
    fun removeHallVisited() {
        // Resets the button icon and detaches mShadowIv from the current tile view.
        isHallShowing = false
        ivHallVisited.setImageResource(R.mipmap.ic_hall_visited)
        mTileView?.removeView(mShadowIv)
    }

    /**
     * If the position is on another floor, it switches first. The radio click runs toggleMap
     * synchronously, so the slide to scale 1.5 over 400 ms runs on the new tile view.
     */
    private fun slideToMyLocation() {
        if (mCurrentLocation == null) {
            toast(getString(R.string.no_location))
        } else {
            if (mCurrentLocation!!.floor != currentFloor) {
                changeFloor(mCurrentLocation!!.floor)
            }

            mTileView?.slideToPositionWithScale(mCurrentLocation!!.axis_x, mCurrentLocation!!.axis_y, 1.5f, 400)
        }
    }

    /**
     * 展馆列表
     */
    private fun showExhibitionDialog() {
        // The callback receives the chosen hall with floor and coordinates, switches floor if
        // needed, and slides to it at scale 0.75.
        exhibitionDialog = ExhibitionDialog(Callback {
            val item = it[0]
            if (item.floor != currentFloor) {
                changeFloor(item.floor)
            }
            mTileView?.slideToPositionWithScale(item.x, item.y, 0.75f, 400)
        })

        supportFragmentManager.beginTransaction()
                .add(exhibitionDialog, "ExhibitionDialog")
                .commitAllowingStateLoss()
    }

    /**
     * 点击服务设施按钮的Dialog
     */
    private fun showFacilityDialog() {
        // A chosen facility needs a known position; the map first switches to the user's floor, so
        // currentFloor in the route request is that floor.
        facilityDialog = FacilityDialog(Callback {
            if (mCurrentLocation == null) {
                toast(R.string.no_location)
            } else {
                if (mCurrentLocation!!.floor != currentFloor) {
                    changeFloor(mCurrentLocation!!.floor)
                }
                requestFacilityRoute(it[0].id)
            }
        })
        supportFragmentManager.beginTransaction()
                .add(facilityDialog, "FacilityDialog")
                .commitAllowingStateLoss()
    }

    /**
     * 请求选中服务设施的路径信息
     * @param id 服务设施的id
     */
    private fun requestFacilityRoute(id: Int) {
        // The current position is truncated to whole map units; the response's floor2 and floor3
        // strings are passed on to ServiceFacilitiesActivity together with floors.
        val myLocation = MapPoint(mCurrentLocation!!.axis_x.toInt(), mCurrentLocation!!.axis_y.toInt())
        RetrofitHelper.requestFacilityRoute(id, currentFloor, myLocation)
                .doOnSubscribe(onSubscribe)
                .subscribe({
                    ServiceFacilitiesActivity.open(this, currentFloor, floors, MapPoint.transformString(it.floor2),
                            MapPoint.transformString(it.floor3))
                }, onError)
    }

    /**
     * An empty list changes nothing. Otherwise it starts navigation, shows every group expanded in
     * the drawer, flattens the children into routeItemList and limits the markers to them.
     */
    private fun requestRouteListData(type: Int) {
        RetrofitHelper.requestNavRoutes(type)
                .doOnSubscribe(onSubscribe)
                .filter { it != null }
                .subscribe({
                    if (it.isNotEmpty()) {
                        isNavigation = true
                        adapter = NavigationListAdapter(this, it)
                        expandableListView.setAdapter(adapter)

                        expandableListView.setGroupIndicator(null)
                        expandableListView.setSelection(0)
                        for (i in it.indices) {
                            expandableListView.expandGroup(i)
                        }
                        genericDrawerLayout.setOpenable(true)
                        genericDrawerLayout.open()
                        val routeChildren = mutableListOf<NavigationChild>()
                        it.forEach { parent ->
                            parent.list?.let { children -> routeChildren.addAll(children) }
                        }
                        routeItemList.clear()
                        routeItemList.addAll(routeChildren)
                        resetRouteMarkers(routeChildren)
                    }
                }, onError)
    }

    /**
     * Same flow as requestRouteListData but with a fixed argument, and any non-null list starts
     * navigation, even an empty one.
     */
    private fun requestCustomRouteListData() {
        RetrofitHelper.requestCustomNavRoutes(1)
                .doOnSubscribe(onSubscribe)
                .filter { it != null }
                .subscribe({
                    isNavigation = true
                    adapter = NavigationListAdapter(this, it)
                    expandableListView.setAdapter(adapter)
                    expandableListView.setGroupIndicator(null)
                    expandableListView.setSelection(0)
                    for (i in it.indices) {
                        expandableListView.expandGroup(i)
                    }
                    genericDrawerLayout.setOpenable(true)
                    genericDrawerLayout.open()
                    val routeChildren = mutableListOf<NavigationChild>()
                    it.forEach { parent ->
                        parent.list?.let { children -> routeChildren.addAll(children) }
                    }
                    routeItemList.clear()
                    routeItemList.addAll(routeChildren)
                    resetRouteMarkers(routeChildren)
                }, onError)
    }

    /**
     * 重新设置路线的 Marker点
     */
    private fun resetRouteMarkers(dataList: List<NavigationChild>) {
        showMarker.clear()
        dataList.forEach {
            val (id) = it
            markers.filter { marker -> marker.sid == id }
                    .forEach { marker ->
                        showMarker.add(marker)
                    }
        }
        mTileView?.removeAllMarkers()
        addMarkers(showMarker)
    }

    fun showChangeFloorDialog(floor: Int) {
        // canShowFragmentDialog comes from BaseActivity; any earlier dialog is dismissed, so only
        // one floor prompt stays open.
        if (canShowFragmentDialog) {
            mChangeFloorDialog?.dismissAllowingStateLoss()
            mChangeFloorDialog = ChangeFloorDialog(Callback {
                // The callback's first element is the floor chosen in the dialog.
                val newFloor = it[0]
                changeFloor(newFloor)
            }, floor)
            supportFragmentManager.beginTransaction()
                    .add(mChangeFloorDialog, "ChangeFloorDialog")
                    .commitAllowingStateLoss()
        }
    }

    fun showMultiExhibitDialog(resultList: MutableList<ExhibitBean>) {
        // Replaces any open choice dialog; the chosen exhibit's sid opens its detail.
        if (canShowFragmentDialog) {
            val callback = Callback<Int> {
                val sid = it[0]
                toExhibitDetail(sid)
            }
            mMultiExhibitDialog?.dismissAllowingStateLoss()
            mMultiExhibitDialog = MultiExhibitDialog(callback, resultList)
            supportFragmentManager.beginTransaction()
                    .add(mMultiExhibitDialog, "MultiExhibitDialog")
                    .commitAllowingStateLoss()
        }
    }

    /**
     * 获取路径信息，开始绘制导览路线
     *
     * @param type 路线类型
     */
    private fun requestRoutePath(type: Int) {
        // Draws the route segment of the current floor; toggleMap calls this again after a floor
        // switch.
        RetrofitHelper.requestRoutePath(type, currentFloor)
                .doOnSubscribe(onSubscribe)
                .filter { it != null }
                .subscribe({ it ->
                    drawPath(MapPoint.transform(it.road))
                }, onError)
    }


    /**
     * Dashed line with 32 px on and 12 px off, started 1 px into the pattern, a 2 dp stroke and
     * the primary colour.
     */
    fun initPathPaint() {
        val defaultPathPaint = mTileView?.defaultPathPaint
        val effects = DashPathEffect(floatArrayOf(32f, 12f, 32f, 12f), 1f)
        defaultPathPaint?.pathEffect = effects
        defaultPathPaint?.strokeWidth = DensityUtil.dp2px(this, 2f).toFloat()
        defaultPathPaint?.color = ContextCompat.getColor(this, R.color.colorPrimary)
    }

    private var ivCurLoc: ImageView? = null
    /**
     * Clears the previous route, marks the first point with the current-location icon centred on
     * it, and draws the path; the list needs at least one point.
     */
    fun drawPath(list: List<DoubleArray>) {
        removePath()
        ivCurLoc = ImageView(this).apply { setImageResource(R.mipmap.ic_cur_loc) }
        mTileView?.addMarker(ivCurLoc, list[0][0], list[0][1], -.5f, -.5f)
        mPath = mTileView?.drawPath(list, null)
    }

    /**
     * Removes the drawn path and its start icon from the current tile view.
     */
    fun removePath() {
        mPath?.apply {
            mTileView?.removePath(this)
        }
        mTileView?.removeMarker(ivCurLoc)
    }

    /**
     * 重置所有 Marker
     */
    fun resetAllMarker() {
        showMarker.clear()
        showMarker.addAll(markers)
        mTileView?.removeAllMarkers()
        addMarkers(showMarker)
    }

    /**
     * Before opening the detail, swaps the tapped marker's image for poi_imgs, the image
     * addMarkers uses for visited exhibits. This cast assumes every marker view is tagged with a
     * MapMarker. The progress dialog is hidden on success; errors go to onError.
     */
    private fun toExhibitDetail(id: Int) {
        for (marker in mTileView!!.markers) {
            if ((marker.markerView.tag as MapMarker).sid == id) {
                Glide.with(this).load((marker.markerView.tag as MapMarker).poi_imgs)
                        .asBitmap()
                        .into(object : SimpleTarget<Bitmap>() {
                            override fun onResourceReady(resource: Bitmap?, glideAnimation: GlideAnimation<in Bitmap>?) {
                                resource?.apply {
                                    marker.markerView.setImageBitmap(this)
                                }
                            }
                        })
                break
            }
        }
        showPrgDialog(getString(R.string.waiting))
        RetrofitHelper.getExhibitDetail(id)
                .doOnSubscribe(onSubscribe)
                .subscribe({
                    hidePrgDialog()
                    startActivity<ExhibitActivity>("Exhibit" to it)
                }, onError)
    }

    /**
     * Exhibits whose sid is in AppConfig.mHasVisitList get the poi_imgs image, and the others get
     * poi_img.
     */
    private fun addMarkers(markers: MutableList<MapMarker>) {
        markers.forEach {
            if (AppConfig.mHasVisitList.contains(it.sid))
                mTileView?.placeMarkerWithScale(it.poi_imgs, it.axis_x, it.axis_y, it)
            else
                mTileView?.placeMarkerWithScale(it.poi_img, it.axis_x, it.axis_y, it)
        }
    }

    /**
     * Ignores null and the current floor, and acts only on floors 2 and 3 by clicking their radio
     * button so toggleMap runs.
     */
    private fun changeFloor(floor: Int?) {
        if (floor == currentFloor || floor == null) return
        when (floor) {
            2 -> {
                rbFloor2.performClick()
            }
            3 -> {
                rbFloor3.performClick()
            }
        }
    }


    /**
     * 刷新位置
     * @param x
     * @param y
     */
    fun refreshLocation(x: Int, y: Int) {
        if (mLocationMarker == null) {
            initLocationMarker(x, y)
        } else {
            if (!Config.needAnim) {
                mTileView?.moveMarker(mLocationMarker, x, y)
            }
        }
    }

    /**
     * Queues the point for the animation timer, which keeps consuming it while at least two points
     * are queued.
     */
    fun addLocationData(x: Int, y: Int) {
        mPositionCacheList.add(PositionBean(x, y))
    }

    /**
     * Creates the 40 dp location icon centred on the first received point.
     */
    private fun initLocationMarker(x: Int, y: Int) {
        mLocationMarker = ImageView(this)
        Glide.with(this).load(R.mipmap.ic_cur_loc)
                .override(DensityUtil.dp2px(this, 40f), DensityUtil.dp2px(this, 40f))
                .into(mLocationMarker)
        mTileView?.addMarker(mLocationMarker, x, y, -.5f, -.5f)
    }

    /**
     * Server map id of the current floor, 0 until mapInfo arrives; location events with another id
     * are only logged.
     */
    var currentMapId = 0

    /**
     * 开始连针定位
     */
    private fun startContinuous() {
        //开启蓝牙扫描
        HDNumService.startService(this, 1, 0)
        //注册监听蓝牙广播
        NumManager.registerNumChangeListener(this)

        //定时发送采集到的Ble列表
        mBleDisposable?.dispose()
        // Starts after 1 ms and fires every Config.signalInterval ms on RxJava's computation
        // scheduler. Each tick swaps out the buffered beacons under the lock and posts only
        // non-empty batches; errors are ignored.
        mBleDisposable = Flowable.interval(1, Config.signalInterval.toLong(), TimeUnit.MILLISECONDS)
                .subscribe({
                    val collectedBeacons = mutableListOf<Beacon>()
                    synchronized(bleList) {
                        collectedBeacons.addAll(bleList)
                        bleList.clear()
                    }
                    if (collectedBeacons.size > 0) EventBus.getDefault().post(BleEvent(collectedBeacons))
                }, { })
        // Binds LocationService with the server ip as an extra; BIND_AUTO_CREATE starts the
        // service when needed.
        val intent = Intent(this, LocationService::class.java)
        intent.putExtra("ip", Config.ip)
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        EventBus.getDefault().register(this)
        mPositionCacheList = mutableListOf()
    }

    /**
     * Null until the service connects; BleEvents that arrive before then are not sent.
     */
    var mService: LocationService? = null
    var mBound: Boolean = false

    val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName?, service: IBinder?) {
            Log.i("locationService", "onServiceConnected: ComponentName = 16842755")
            mService = (service as LocationService.LocalBinder).getService()
            mBound = true
        }

        override fun onServiceDisconnected(className: ComponentName?) {
            mService = null
            mBound = false
        }
    }
    var mapInfo: ReceiveMapInfoBean? = null

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: ReceiveMapInfoEvent) {
        // Only the first map info is kept, and it is used at once to resolve currentMapId.
        if (mapInfo == null) {
            mapInfo = event.item
            resetCurrentMapId(currentFloor)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: BleEvent) {
        if (mService != null) {
            mService?.sendBleList(event.bleList)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: LogEvent) {
    }

    /**
     * Updates mCurrentLocation for any floor so my-location can switch floors, but draws only when
     * mapId equals currentMapId. Errors during drawing, or points from another floor, are logged
     * as LogEvent. Without mapInfo, it asks the service for the map info again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: ReceiveLocationEvent) {
        if (mapInfo != null) {
            mapInfo!!.data.filter { TextUtils.equals(it.mapId, event.bean.mapId.toString()) }
                    .forEach { mCurrentLocation = MapMarker("", event.bean.locX.toDouble(), event.bean.locY.toDouble(), 0, "", "", it.floorNum.toInt(), 0) }

            if (event.bean.mapId == currentMapId) {
                try {
                    refreshLocation(event.bean.locX.toDouble().toInt(), event.bean.locY.toDouble().toInt())
                    addLocationData(event.bean.locX.toDouble().toInt(), event.bean.locY.toDouble().toInt())
                } catch (e: Exception) {
                    EventBus.getDefault().post(LogEvent("收到定位信息处理异常"))
                }

            } else {
                EventBus.getDefault().post(LogEvent("收到定位信息不在当前楼层"))
            }
        } else {
            mService?.sendRequestMapInfo()
            EventBus.getDefault().post(LogEvent("收到定位信息但地图未初始化..重亲请求地图信息"))
        }
    }

    /**
     * Shared between the beacon callback and the timer thread, so both touch it only inside
     * synchronized blocks.
     */
    private val bleList = mutableListOf<Beacon>()
    /**
     * Threshold read once at construction; beacons at or below it are discarded.
     */
    private var rssi = Config.rssi

    override fun onBeaconListChange(beacons: List<Beacon>?) {
        // Keeps beacons whose signal is strictly stronger than the threshold. With a threshold of
        // -80, a beacon at -75 is kept and one at -80 is dropped.
        synchronized(bleList) { beacons?.filter { it.rssi > rssi }?.forEach { bleList.add(it) } }
    }

    override fun onNumChange(num: Int) {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data == null) return
        val bundle = data.extras
        if (bundle == null) return
        when (requestCode) {
            TYPE_NAV_ROUTE -> {
                // A missing type falls back to 0; the path request for the current floor is sent
                // straight after the list request.
                mRouteType = bundle.getInt(NAV_ROUTE, 0)
                if (mRouteType == 3) {
                    requestCustomRouteListData()
                } else {
                    requestRouteListData(mRouteType)
                }
                requestRoutePath(mRouteType)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Lets the tile view resume its work with the activity.
        mTileView?.resume()
    }

    override fun onPause() {
        super.onPause()
        // Pauses the tile view while the activity is in the background.
        mTileView?.pause()
    }

    /**
     * Stops both timers and the tile view, ends beacon scanning and listening, unregisters from
     * EventBus, and unbinds and stops LocationService.
     */
    override fun onDestroy() {
        super.onDestroy()
        mBleDisposable?.dispose()
        animDisposable?.dispose()
        mTileView?.destroy()
        //注销蓝牙管理器监听
        NumManager.unregisterNumChangeListener(this)
        //停止蓝牙扫描服务
        HDNumService.stopService(this)

        EventBus.getDefault().unregister(this)
        unbindService(serviceConnection)
        stopService(Intent(this, LocationService::class.java))

        mPositionCacheList.clear()
    }

}
