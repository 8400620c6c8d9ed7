package com.calvonex.smart.anyang.m.bean

/**
 * Reply of the update server: status "2001" latest, "2002" new version in versionInfo, "2004" error.
 */
data class AppUpdateBean(var status: String, var msg: String?, var versionInfo: VersionInfo)
