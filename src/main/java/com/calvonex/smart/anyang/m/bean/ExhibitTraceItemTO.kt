/*
 * Holds one visited exhibit within a dated group; transform maps exhibit to id and img to
 * iconPath.
 */
package com.calvonex.smart.anyang.m.bean

/**
 * 安阳项目观展轨迹内层item
 */
data class ExhibitTraceItemTO(var img:String, var title: String?, var exhibit:Int, var time:String) {

    /**
     * 安阳博物院项目
     * 将内层的trace数据转换为ExhibitTrace，日期留空
     */
    fun transform():ExhibitTrace{
        return ExhibitTrace(exhibit,title,"",time,img)
    }
}
