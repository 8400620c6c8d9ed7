package com.calvonex.smart.anyang.m.bean

/**
 * An exhibition hall; x and y are its map coordinates on its floor.
 */
data class Exhibition(
        var sid: Int,
        var title: String,
        var desc: String,
        var img: String,
        var thumb: String,
        var num: String,
        var url: String,
        var floor: Int,
        var x: Double,
        var y: Double
)
