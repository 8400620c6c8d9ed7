/*
 * Shows an exhibit's position on its floor map. open() passes the exhibit id, and initUiDataEvent
 * reads it back and fetches the map info for it. initMap then sets up the tile view with that
 * floor's tiles at four detail levels and places markers for the matching exhibits.
 */
package com.calvonex.smart.anyang.m.ui.act

import android.app.Activity
import android.support.v4.content.ContextCompat

import com.calvonex.frame.tileview.effect.Jumper
import com.calvonex.smart.anyang.m.R
import com.calvonex.smart.anyang.m.bean.ExhibitBeanLocation
import com.calvonex.smart.anyang.m.bean.LocationBean
import com.calvonex.smart.anyang.m.continuous.Config
import com.calvonex.smart.anyang.m.http.RetrofitHelper
import com.calvonex.smart.anyang.m.ui.base.BaseActivity
import com.calvonex.smart.anyang.m.util.StatusBarUtil

import kotlinx.android.synthetic.main.activity_location.*

import org.jetbrains.anko.startActivity

class LocationActivity : BaseActivity() {

    companion object {
        /**
         * Intent extra key, written by open and read in initUiDataEvent.
         */
        val ID = "LocationActivity:ID"
        fun open(activity: Activity, exhibitId: Int) {
            activity.startActivity<LocationActivity>(ID to exhibitId)
        }
    }

    var exhibitId: Int = 0
    override fun getLayout() = R.layout.activity_location

    override fun initUiDataEvent() {

        StatusBarUtil.setStatusBarColor(context, ContextCompat.getColor(context, R.color.tranBlackDark))

        ivBack.setOnClickListener { finish() }

        // Throws if the activity is started without this extra; open() always supplies it.
        exhibitId = intent.extras!!.get(ID) as Int

        getMapInfoByExhibitId()
    }

    /**
     * 获取地图信息
     */
    private fun getMapInfoByExhibitId() {

        // hidePrgDialog is called only in the success branch; failures go to onError.
        showPrgDialog(getString(R.string.waiting))

        RetrofitHelper.getMapInfoByExhibitId(exhibitId)
                .doOnSubscribe(onSubscribe)
                .subscribe({
                    hidePrgDialog()
                    initMap(it)
                }, onError)
    }

    private fun initMap(location: LocationBean) {

        tvTitle.text = "${location.map_info.floor}F"

        // With floor 2, the path ends in /resource/map/2, and the scale-1 tiles come from
        // /resource/map/2/1_1000_%d_%d.png.
        val mapPath = "http://${Config.resIp}:65510/resource/map/" + location.map_info.floor

        tile_view.init(2f, location.map_info.width, location.map_info.height, mapPath)
        // Each detail level halves the previous scale, from 1 down to 0.125. The two %d are left
        // in the pattern for the tile view to fill.
        tile_view.addDetailLevel(1f, mapPath + "/1_1000_%d_%d.png")
        tile_view.addDetailLevel(0.5f, mapPath + "/1_500_%d_%d.png")
        tile_view.addDetailLevel(0.25f, mapPath + "/1_250_%d_%d.png")
        tile_view.addDetailLevel(0.125f, mapPath + "/1_125_%d_%d.png")
        tile_view.loadMapFromHttpUsePicasso()
        tile_view.setMarkerLocatedEffect(Jumper(600, 30))
        tile_view.addSample(mapPath + "/img.png", true)
        tile_view.setMinimumScaleFullScreen()

        placeMarker(location.exhibit_info)
    }

    private fun placeMarker(exhibitInfo: List<ExhibitBeanLocation>) {
        // Only exhibits whose sid equals exhibitId get a marker. If none match, the map shows no
        // marker; if several match, each gets one.
        exhibitInfo.filter { it.sid == exhibitId }.forEach {

            tile_view.placeMarkerWithScale(it.poi_img, it.axis_x.toDouble(), it.axis_y.toDouble(), null)
        }
    }
}
