package com.calvonex.smart.anyang.m.bean

/**
 * 版本更新的信息
 *
 */
data class VersionInfo(var versionNo: String,  //版本的编号
                       var versionName: String,//版本的名称
                       var versionUrl: String, //版本更新的URL
                       var versionLog: String)//版本更新日志
