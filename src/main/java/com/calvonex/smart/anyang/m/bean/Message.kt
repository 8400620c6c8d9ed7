/*
 * Carries one message record's fields; implementing Serializable lets Java serialization write and
 * restore instances whole.
 */
package com.calvonex.smart.anyang.m.bean

import java.io.Serializable

data class Message(
        var id: Int,
        var type: Int,
        var title: String,
        var start_time: String,
        var end_time: String,
        var desc: String,
        var thumb: String,
        var img: String,
        var url: String
) : Serializable
