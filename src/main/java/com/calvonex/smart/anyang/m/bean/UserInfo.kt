/*
 * Mutable data class holding seven user profile fields; equality, copy and toString cover all of
 * them.
 */
package com.calvonex.smart.anyang.m.bean

data class UserInfo(var user_nicename: String,
                    var device_id: String,
                    var avatar: String,
                    var card_no: String,
                    var mobile: String,
                    var signature: String,
                    var sex: Int)
