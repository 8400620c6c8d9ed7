/*
 * Holds one exhibit search result as mutable properties: integer ids and counters, plus text,
 * image and media strings.
 */
package com.calvonex.smart.anyang.m.bean

import java.io.Serializable

/**
 * Serializable needs every property type to be serializable too; Int and String both are, so whole
 * instances can go through Java object serialization.
 */
data class ExhibitBeanSearch(
        var id: Int,
        var sid: Int,
        var num: String,
        var shop: String,
        var floor: String,
        var img: String,
        var list_img: String,
        var thumb: String,
        var pre: Int,
        var next: Int,
        var islike: Int,
        var likes: Int,
        var title: String,
        var desc: String,
        var blueteeth: Int,
        var lrc: String,
        var mp3: String,
        var url: String
) : Serializable
