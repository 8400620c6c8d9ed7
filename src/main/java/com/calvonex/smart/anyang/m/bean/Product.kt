/*
 * Product fields; implementing Serializable lets instances go through Java object serialization.
 */
package com.calvonex.smart.anyang.m.bean

import java.io.Serializable

data class Product(
    var id: Int,
    var name: String,
    var desc: String,
    var price: Int,
    var img: String,
    var url:String) : Serializable
