package com.calvonex.smart.anyang.m.bean

import java.io.Serializable

/**
 * One exhibit; travels in intents under "Exhibit", so every field stays serializable.
 * pre/next are neighbour ids, 0 meaning none; islike 1 means collected.
 */
data class ExhibitBean(
        var id: Int,
        var sid: Int,
        var title: String,
        var desc: String,
        var img: List<String>,
        var list_img: String,
        var mp3: String,
        var lrc: String,
        var url: String,
        var shop: String,
        var floor: String,
        var blueteeth: Int,
        var islike: Int,
        var likes: Int,
        var pre: Int,
        var next: Int
) : Serializable
