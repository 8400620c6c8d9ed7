package com.calvonex.smart.anyang.m.http

import com.calvonex.smart.anyang.m.bean.AppUpdateBean
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * The update server (base URL .../APPCloud/). It answers with the newest version for the app
 * kind when verCode is older.
 */
interface UpdateApis {
    @GET("api/app/checkUpdate")
    fun checkAppUpdate(@Query("appKey") appKey: String,
                       @Query("appSecret") appSecret: String,
                       @Query("appKind") appKind: Int,
                       @Query("verCode") verCode: Int,
                       @Query("deviceNo") deviceNo: String): Observable<AppUpdateBean>
}
