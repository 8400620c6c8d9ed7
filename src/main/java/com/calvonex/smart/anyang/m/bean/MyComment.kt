/*
 * Mutable comment record holding an id, text fields and a linked post_id.
 */
package com.calvonex.smart.anyang.m.bean

data class MyComment(
    var id: Int,
    var title: String,
    var type: String,
    var time: String,
    var content: String,
    var post_id: Int,
    var img: String
)
