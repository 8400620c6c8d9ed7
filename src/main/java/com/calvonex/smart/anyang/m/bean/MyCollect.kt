/*
 * Plain mutable record of two ids, image, title, time and description.
 */
package com.calvonex.smart.anyang.m.bean

data class MyCollect(
        var fid: Int,
        var id: Int,
        var img: String,
        var title: String,
        var time: String,
        var desc: String
)
