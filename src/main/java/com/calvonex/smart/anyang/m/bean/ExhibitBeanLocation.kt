/*
 * Holds one exhibit point: text, audio and lyric references, floor and map coordinates, all kept
 * as mutable strings except the integer sid.
 */
package com.calvonex.smart.anyang.m.bean

data class ExhibitBeanLocation(
        var sid: Int,
        var title: String,
        var desc: String,
        var mp3: String,
        var lrc: String,
        var floor_num: String,
        var axis_x: String,
        var axis_y: String,
        var blueteeth: String,
        var poi_img: String
)
