package com.calvonex.smart.anyang.m.bean

/**
 * Title: 观展轨迹记录实体
 */

data class ExhibitTrace(var id:Int,var name:String?,var date:String ,var time:String,var iconPath:String){

}
