/*
 * Holds one map marker's fields for Gson; JSON key floor_num fills floor, the only mutable
 * property.
 */
package com.calvonex.smart.anyang.m.bean

import com.google.gson.annotations.SerializedName

data class MapMarker(
        val title: String,
        val axis_x: Double,
        val axis_y: Double,
        val blueteeth: Int,
        val poi_img: String,
        val poi_imgs: String,
        @SerializedName("floor_num")
        var floor: Int,
        val sid: Int)
