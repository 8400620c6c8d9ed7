/*
 * Shows a floor map for one of two floors, picked with a radio group, and overlays a dashed route
 * on it. The caller passes the starting floor, map sizes for each floor, and two lists of "x#y"
 * points, one for floor 2 and one for floor 3. Each radio change rebuilds the tile view in
 * toggleMap, which loads the tiles over HTTP, styles the path paint and calls drawPath. The
 * mCurrentFloor value set there decides which markers appear. When both route lists are non-empty
 * the route spans both floors, and a dialog names the other floor.
 */
package com.calvonex.smart.anyang.m.ui.act

import android.app.Activity
import android.graphics.DashPathEffect
import android.support.v4.content.ContextCompat
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RadioGroup
import com.calvonex.frame.tileview.HDTileView
import com.calvonex.frame.tileview.effect.Jumper
import com.calvonex.smart.anyang.m.R
import com.calvonex.smart.anyang.m.bean.MapInfo
import com.calvonex.smart.anyang.m.continuous.Config
import com.calvonex.smart.anyang.m.dialog.TextDialog
import com.calvonex.smart.anyang.m.ui.base.BaseActivity
import com.calvonex.smart.anyang.m.util.StatusBarUtil
import com.calvonex.zwf.commonutil.DensityUtil
import org.jetbrains.anko.startActivity
import java.util.Locale

class ServiceFacilitiesActivity : BaseActivity() {


    companion object {
        val FLOOR_ID: String = "FLOOR_ID"
        val ROUTE_LIST_2: String = "ROUTE_LIST_2"
        val ROUTE_LIST_3: String = "ROUTE_LIST_3"
        val MAP_INFO: String = "MAP_INFO"
        /**
         * Extras are read back by the lazy properties below under the same keys; the first MapInfo
         * entry serves the rb2 button and the second serves rb3.
         */
        fun open(
                fromActivity: Activity,
                floor: Int,
                mapInfo: List<MapInfo>,
                floor2List: java.util.ArrayList<String>,
                floor3List: java.util.ArrayList<String>
        ) {
            fromActivity.startActivity<ServiceFacilitiesActivity>(
                    Pair(FLOOR_ID, floor),
                    Pair(MAP_INFO, mapInfo),
                    Pair(ROUTE_LIST_2, floor2List),
                    Pair(ROUTE_LIST_3, floor3List)
            )
        }
    }

    /**
     * Defaults to 2 when no floor extra is present; any value other than 2 is treated as floor 3
     * here, in the radio preselection and in getFacilityFloor.
     */
    private val mFloor: Int by lazy { intent.getIntExtra(FLOOR_ID, 2) }
    private val floors: java.util.ArrayList<MapInfo> by lazy { intent.getParcelableArrayListExtra< MapInfo >(MAP_INFO) }
    private val mRouteList2: ArrayList<String> by lazy { intent.getStringArrayListExtra(ROUTE_LIST_2) }
    private val mRouteList3: ArrayList<String> by lazy { intent.getStringArrayListExtra(ROUTE_LIST_3) }

    private var isLeapFloor: Boolean = false
    private var mTileView: HDTileView? = null

    override fun getLayout(): Int = R.layout.activity_service_facilities

    override fun initUiDataEvent() {
        // The route counts as spanning both floors only when both lists have points. With one list
        // empty, only the starting floor gets a path, carrying both the start and end markers.
        isLeapFloor = mRouteList2.isNotEmpty() && mRouteList3.isNotEmpty()

        StatusBarUtil.setStatusBarColor(context, ContextCompat.getColor(context, R.color.tranBlackDark))

        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            finish()
        }
        findViewById<RadioGroup>(R.id.rb).setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.rb2 -> {
                    if (floors.isNotEmpty()) toggleMap(floors[0].floor,floors[0].width,floors[0].height)
                }
                R.id.rb3 -> {
                    if (floors.size > 1) toggleMap(floors[1].floor,floors[1].width,floors[1].height)
                }
            }
        }

        // Checking a button fires the listener registered above, which builds the first map, so
        // that listener has to be set before this call.
        when (mFloor) {
            2 -> findViewById<RadioGroup>(R.id.rb).check(R.id.rb2)
            else -> findViewById<RadioGroup>(R.id.rb).check(R.id.rb3)
        }

        if (isLeapFloor) {
            // The format string gets the other floor's label, for example "3F" when the route
            // starts on floor 2.
            val tips = String.format(Locale.getDefault(), getString(R.string.dialog_text_facility_tips), getFacilityFloor())
            val textDialog = TextDialog(tips)
            val ft = supportFragmentManager.beginTransaction()
            ft.add(textDialog, "FacilityDialog")
            // Allowing state loss lets the dialog be added even after the activity state was
            // saved, but then the dialog is not restored.
            ft.commitAllowingStateLoss()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mTileView?.destroy()
    }

    private var mCurrentFloor: Int = 0;

    /**
     * Destroys the old tile view and clears the container before building a new one, so only one
     * map and its markers exist at a time. Tiles come from four detail levels at scales 1, 0.5,
     * 0.25 and 0.125, and each URL pattern has two %d slots that the tile view fills.
     */
    private fun toggleMap(floor: Int,w:Int,h:Int) {
        mCurrentFloor = floor
        mTileView?.destroy()
        findViewById<FrameLayout>(R.id.mapContainer).removeAllViews()

        mTileView = HDTileView(this@ServiceFacilitiesActivity)
        val mapPath = "http://${Config.resIp}:65510/resource/map/$floor"
        mTileView?.addDetailLevel(1f, "$mapPath/1_1000_%d_%d.png")
        mTileView?.addDetailLevel(.5f, "$mapPath/1_500_%d_%d.png")
        mTileView?.addDetailLevel(.25F, "$mapPath/1_250_%d_%d.png")
        mTileView?.addDetailLevel(.125f, "$mapPath/1_125_%d_%d.png")
        mTileView?.init(3f, .5f, w, h, mapPath)
        mTileView?.loadMapFromHttpUsePicasso()

        mTileView?.setMarkerLocatedEffect(Jumper(600, 30))
        mTileView?.addSample("$mapPath/img.png", true)
        mTileView?.setMinimumScaleFullScreen()

        // The paint must be styled before drawPath runs, because the path is drawn with the
        // default path paint.
        initPathPaint()
        findViewById<FrameLayout>(R.id.mapContainer).addView(mTileView)
        drawPath()
    }

    private fun initPathPaint() {
        val defaultPathPaint = mTileView?.defaultPathPaint
        // The dash pattern is 32 px drawn and 12 px skipped, repeated, with a 1 px phase offset.
        val effects = DashPathEffect(floatArrayOf(32f, 12f, 32f, 12f), 1f)
        defaultPathPaint?.pathEffect = effects
        defaultPathPaint?.strokeWidth = DensityUtil.dp2px(this, 2f).toFloat()
        defaultPathPaint?.color = ContextCompat.getColor(this, R.color.colorPrimary)
    }

    /**
     * For example, with mFloor 2 and both lists set, rb2 shows list 2 with the start marker and
     * rb3 shows list 3 with the end marker. With only one list set, the other floor shows a bare
     * map.
     */
    private fun drawPath() {
        if (isLeapFloor) {
            if (mCurrentFloor == mFloor) {
                val points = transform(getFloorList(mCurrentFloor))
                addStartMarker(points)
                mTileView?.drawPath(points, null)
            } else {
                val points = transform(getFloorList(mCurrentFloor))
                addEndMarker(points)
                mTileView?.drawPath(points, null)
            }
        } else {
            if (mCurrentFloor == mFloor) {
                val points = transform(getFloorList(mCurrentFloor))
                addStartMarker(points)
                addEndMarker(points)
                mTileView?.drawPath(points, null)
            }
        }
    }

    /**
     * Takes the first point, so the list needs at least one entry.
     */
    private fun addStartMarker(list: List<DoubleArray>) {
        val ivStart = ImageView(this)
        ivStart.setImageResource(R.mipmap.ic_marker_start)
        mTileView?.addMarker(ivStart, list[0][0], list[0][1], -.291f, -.888f)
    }

    private fun addEndMarker(list: List<DoubleArray>) {
        val ivEnd = ImageView(this)
        ivEnd.setImageResource(R.mipmap.ic_marker_end)
        mTileView?.addMarker(ivEnd, list[list.size - 1][0], list[list.size - 1][1], -.291f, -.888f)
    }

    /**
     * Each entry is "x#y", so "120.5#340" becomes [120.5, 340.0]. An entry with no "#" or with
     * non-numeric text throws.
     */
    fun transform(list: ArrayList<String>): List<DoubleArray> {
        val resultList = ArrayList<DoubleArray>()
        list.forEach {
            resultList.add(doubleArrayOf(it.split("#")[0].toDouble(), it.split("#")[1].toDouble()))
        }
        return resultList
    }

    /**
     * Gives the floor other than the start for the tips dialog: a start of 2 gives "3F", and any
     * other start gives "2F".
     */
    private fun getFacilityFloor(): String {
        return when (mFloor) {
            2 -> "3F"
            else -> "2F"
        }
    }

    /**
     * Floor 2 maps to route list 2, and every other value maps to list 3.
     */
    private fun getFloorList(floor: Int): ArrayList<String> {
        return when (floor) {
            2 -> mRouteList2
            else -> mRouteList3
        }
    }

}
