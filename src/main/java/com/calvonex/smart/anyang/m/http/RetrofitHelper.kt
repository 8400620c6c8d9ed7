/*
 * Builds two Retrofit clients and wraps the server calls in methods that return RxJava
 * Observables. The main client, built by the initOkHttp override of BaseRetrofit, targets port
 * 65510 on Config.ip. The update client targets Config.updateIp and has its own OkHttp stack and
 * cache directory. Each wrapper fills in the language code, the "AND" platform tag and
 * AppConfig.deviceNo where its endpoint takes them, then composes rxSchedulerHelper and, for every
 * call except checkAppUpdate, handleResult. Both clients share two interceptors: one forces
 * cache-only requests while offline, and one copies a request's Cache-Control onto its network
 * response.
 */
package com.calvonex.smart.anyang.m.http

import android.text.TextUtils
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.calvonex.smart.anyang.m.app.App
import com.calvonex.smart.anyang.m.app.AppConfig
import com.calvonex.smart.anyang.m.bean.AppUpdateBean
import com.calvonex.smart.anyang.m.bean.ExhibitBean
import com.calvonex.smart.anyang.m.bean.ExhibitBeanSearch
import com.calvonex.smart.anyang.m.bean.ExhibitComment
import com.calvonex.smart.anyang.m.bean.ExhibitTraceTO
import com.calvonex.smart.anyang.m.bean.Exhibition
import com.calvonex.smart.anyang.m.bean.FacilityRouteItem
import com.calvonex.smart.anyang.m.bean.LocationBean
import com.calvonex.smart.anyang.m.bean.MapFacility
import com.calvonex.smart.anyang.m.bean.MapInfo
import com.calvonex.smart.anyang.m.bean.MapMarker
import com.calvonex.smart.anyang.m.bean.MapPoint
import com.calvonex.smart.anyang.m.bean.Message
import com.calvonex.smart.anyang.m.bean.MyCollect
import com.calvonex.smart.anyang.m.bean.MyComment
import com.calvonex.smart.anyang.m.bean.NavigationParent
import com.calvonex.smart.anyang.m.bean.Product
import com.calvonex.smart.anyang.m.bean.RoutePathBean
import com.calvonex.smart.anyang.m.bean.UserInfo
import com.calvonex.smart.anyang.m.continuous.Config
import com.calvonex.smart.anyang.m.util.CommonUtil
import com.calvonex.zwf.httputil.request.BaseRetrofit
import com.calvonex.zwf.httputil.request.HttpResponse
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import io.reactivex.Observable
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import org.jetbrains.anko.AnkoLogger
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Initialised once, on first access. App.instance must already be usable by then, because
 * getUpdateApi reads its cacheDir during init. Config.ip and Config.updateIp are read only at that
 * moment, so changing them later does not move either client.
 */
object RetrofitHelper : BaseRetrofit(), AnkoLogger {

    /**
     * Every wrapper reads this field when it is called, so assigning a new RequestApis redirects
     * all later calls made through this object.
     */
    var requestApis: RequestApis
    var updateApis: UpdateApis

    init {
        // The update client is created first. It does not go through BaseRetrofit, so it never
        // uses initOkHttp or the envelope-rewriting interceptor.
        updateApis = getUpdateApi()
        // The base URL ends in a slash, which Retrofit needs before it can resolve relative
        // endpoint paths.
        requestApis = getApiService("http://${Config.ip}:65510/", RequestApis::class.java)
    }

    /**
     * Builds a standalone client with the same timeouts as the main one. Its separate 100 MiB disk
     * cache (1024*1024*100 = 104,857,600 bytes) lives in "anyang-update", so update responses
     * never compete with the main cache.
     */
    private fun getUpdateApi(): UpdateApis {
        val builder = OkHttpClient.Builder()
        builder.connectTimeout(10, TimeUnit.SECONDS)
        builder.writeTimeout(20, TimeUnit.SECONDS)
        builder.readTimeout(20, TimeUnit.SECONDS)
        val cacheFile = File(App.instance.cacheDir, "anyang-update")
        val cache = Cache(cacheFile, 1024 * 1024 * 100)
        builder.cache(cache)
        val loggingInterceptor = HttpLoggingInterceptor()
        // BODY level logs full request and response bodies, not just the request and status lines.
        loggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
        builder.addInterceptor(loggingInterceptor)
        // Added as an application interceptor so it runs before the cache. An offline request is
        // therefore rewritten before OkHttp decides whether to use the cache.
        builder.addInterceptor(REWRITE_RESPONSE_OFFLINE)
        // Network interceptors run only when a request actually goes to the network, so cache-only
        // offline requests never reach this one.
        builder.addNetworkInterceptor(REWRITE_CACHE_CONTROL_ONLINE)
        builder.retryOnConnectionFailure(true)
        val client = builder.build()
        val retrofit = Retrofit.Builder()
                .baseUrl("http://${Config.updateIp}/APPCloud/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
        // Gson converts the bodies, and the RxJava2 adapter lets UpdateApis methods return
        // Observables.
        return retrofit.create(UpdateApis::class.java)

    }

    /**
     * Supplies the OkHttpClient for the main client. Application interceptors run in the order
     * added: logging, then envelope rewriting, then the offline rewrite. The envelope interceptor
     * therefore also sees responses served from the cache.
     */
    override fun initOkHttp(): OkHttpClient {
        val builder = OkHttpClient.Builder()
        builder.connectTimeout(10, TimeUnit.SECONDS)
        builder.writeTimeout(20, TimeUnit.SECONDS)
        builder.readTimeout(20, TimeUnit.SECONDS)
        val cacheFile = File(App.instance.cacheDir, "anyang")
        val cache = Cache(cacheFile, 1024 * 1024 * 100)
        builder.cache(cache)
        val loggingInterceptor = HttpLoggingInterceptor()
        // BASIC logs only request lines and response status, unlike the BODY level of the update
        // client.
        loggingInterceptor.level = HttpLoggingInterceptor.Level.BASIC
        builder.addInterceptor(loggingInterceptor)
        // Clears data of unsuccessful responses and maps 4xx/500 codes to 200
        builder.addInterceptor(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val originalRequest = chain.request()
                // Asks the server for JSON, since every later step parses the body with Gson.
                val newRequest = originalRequest.newBuilder()
                        .header("Accept", "application/json")
                        .build()
                val response = chain.proceed(newRequest)
                val responseBuilder = response.newBuilder()
                // string() reads and consumes the body, so it cannot be read again. The response
                // must be given a new body at the end of this method.
                val originBody = response.body()
                // Null when the response has no body. Gson returns null for a null string, so res
                // stays null and the empty-string fallback below is used.
                val json = originBody?.string()
                var res: HttpResponse<Any>? = null
                try {
                    // The first parse accepts any shape of data, such as an object, an array or a
                    // primitive. A body that is not valid JSON makes both parses throw; res stays
                    // null and the raw text is passed on unchanged.
                    res = Gson().fromJson(json,
                            (object : TypeToken<HttpResponse<Any>>() {}).type)
                } catch (e: Exception) {
                    Log.e("initNet", "interceptor response$e")
                }
                try {
                    // The second parse overwrites res only when data is a JSON array or null. When
                    // data is an object, this throws and the result of the first parse is kept.
                    res = Gson().fromJson(json,
                            (object : TypeToken<HttpResponse<List<*>>>() {}).type)
                } catch (e: Exception) {
                    Log.e("initNet", "interceptor response$e")
                }
                // Any status other than the string "1" drops the payload. For example,
                // {"status":"0","data":[...]} is sent on as the same envelope with data null,
                // while status "1" keeps data.
                if ("1" != res?.status && res != null) {
                    res.data = null
                }
                // Rebuilds the consumed body with the original content type. When parsing
                // succeeded it holds the re-serialised envelope; otherwise it holds the raw text,
                // or an empty string if there was no body.
                responseBuilder.body(ResponseBody.create(originBody?.contentType(), if (res != null) Gson().toJson(res) else json ?: ""))
                // Retrofit converts the body only for successful responses, so codes 400 to 500
                // inclusive become 200 and their envelope reaches the converter. For example, 404
                // and 500 become 200, while 501 or a 504 from the cache passes through unchanged.
                responseBuilder.code(if (response.code() in 400..500) 200 else response.code())
                return responseBuilder.build()
            }
        })
        builder.addInterceptor(REWRITE_RESPONSE_OFFLINE)
        builder.addNetworkInterceptor(REWRITE_CACHE_CONTROL_ONLINE)
        // Lets OkHttp retry silently on some connection failures before an error reaches the
        // Observable.
        builder.retryOnConnectionFailure(true)
        return builder.build()
    }

    /**
     * The only wrapper without handleResult. Subscribers receive the AppUpdateBean exactly as
     * UpdateApis delivers it, with only the scheduler transform applied.
     */
    fun checkAppUpdate(appKey: String, appSecret: String,
                       appKind: Int, verCode: Int, deviceNo: String): Observable<AppUpdateBean> {
        return updateApis.checkAppUpdate(
                appKey, appSecret, appKind, verCode, deviceNo)
                .compose(rxSchedulerHelper())
    }

    /**
     * Sends only the "AND" platform tag. Unlike most wrappers here, it passes no device number or
     * language code.
     */
    fun reqDeviceNo(): Observable<String> {
        return requestApis.reqDeviceNo("AND")
                .compose(rxSchedulerHelper())
                .compose(handleResult())
    }

    /**
     * AppConfig.deviceNo and the language code are read when this method is called, not when the
     * Observable is subscribed. The same holds for every wrapper below.
     */
    fun bindDevice(clientId: String): Observable<Any> {
        return requestApis.bindDevice(CommonUtil.lang2Int(),
                clientId, AppConfig.deviceNo)
                .compose(rxSchedulerHelper())
                .compose(handleResult())
    }

    /**
     * The avator value is sent as given. uploadAvator is a separate call that takes a
     * multipart-ready RequestBody.
     */
    fun register(userName: String, pwd: String, mobile: String, avator: String): Observable<Any> {
        return requestApis.register(userName, pwd, AppConfig.deviceNo, CommonUtil.lang2Int(),
                mobile, avator, "AND")
                .compose(rxSchedulerHelper())
                .compose(handleResult())
    }

    fun login(username: String, pass: String): Observable<UserInfo> {
        return requestApis.login(username, pass, AppConfig.deviceNo, "AND")
                .compose(rxSchedulerHelper())
                .compose(handleResult())
    }

    fun loginThirdParty(platform: String, openId: String, nicename: String, headimg: String): Observable<UserInfo> {
        return requestApis.loginThirdParty("AND", platform, openId, AppConfig.deviceNo, nicename, headimg)
                .compose(rxSchedulerHelper())
                .compose(handleResult())
    }

    fun reqUserInfo(): Observable<UserInfo> {
        return requestApis.reqUserInfo(AppConfig.deviceNo, CommonUtil.lang2Int())
                .compose(rxSchedulerHelper())
                .compose(handleResult())
    }

    /**
     * key and value are forwarded unchanged. The server decides which user field the integer key
     * selects.
     */
    fun modifyUserInfo(key: Int, value: String): Observable<Any> {
        return requestApis.modifyUserInfo(AppConfig.deviceNo, CommonUtil.lang2Int(), key, value)
                .compose(rxSchedulerHelper())
                .compose(handleResult())
    }

    /**
     * Takes a ready RequestBody and adds no language or device parameters.
     */
    fun uploadAvator(avator: RequestBody): Observable<String> {
        return requestApis.uploadAvator(avator)
                .compose(rxSchedulerHelper())
                .compose(handleResult())
    }

    fun feedback(msg: String, mobile: String, img: String): Observable<Any> {
        return requestApis.feedback(CommonUtil.lang2Int(), AppConfig.deviceNo, msg, mobile, img)
                .compose(rxSchedulerHelper())
                .compose(handleResult())
    }

    fun loadFloorInfo(): Observable<List<MapInfo>> {
        return requestApis.loadFloorInfo(CommonUtil.lang2Int())
                .compose(rxSchedulerHelper())
                .compose(handleResult())
    }

    fun fetchMessageByCate(cate: Int): Observable<List<Message>> {
        return requestApis.fetchMessageByCate(CommonUtil.lang2Int(), "AND", cate)
                .compose(rxSchedulerHelper())
                .compose(handleResult())
    }

    fun fetchMessageById(id: Int): Observable<Message> {
        return requestApis.fetchMessageById(CommonUtil.lang2Int(), "AND", id)
                .compose(rxSchedulerHelper())
                .compose(handleResult())
    }

    /**
     * Calls the five-argument overload of fetchProduct, passing "AND" in two positions and the
     * literal "45" as they stand.
     */
    fun fetchProductByType(type: Int): Observable<List<Product>> {
        return requestApis.fetchProduct("AND", "45", CommonUtil.lang2Int(), "AND", type)
                .compose(rxSchedulerHelper())
                .compose(handleResult())
    }

    /**
     * Uses the three-argument overload of fetchProduct, which takes the product id instead of a
     * type.
     */
    fun fetchProductById(id: Int): Observable<Product> {
        return requestApis.fetchProduct(CommonUtil.lang2Int(), "AND", id)
                .compose(rxSchedulerHelper())
                .compose(handleResult())
    }

    fun fetchRecdProduct(): Observable<List<Product>> {
        return requestApis.fetchRecdProduct(CommonUtil.lang2Int(), "AND")
                .compose(rxSchedulerHelper())
                .compose(handleResult())
    }

    fun searchProduct(keyword: String): Observable<List<Product>> {
        return requestApis.searchProduct(CommonUtil.lang2Int(), keyword)
                .compose(rxSchedulerHelper())
                .compose(handleResult())
    }

    fun fetchRecdExhibit(): Observable<List<ExhibitBean>> {
        return requestApis.fetchRecdExhibit(CommonUtil.lang2Int())
                .compose(rxSchedulerHelper())
                .compose(handleResult())
    }

    fun searchExhibit(keyword: String): Observable<List<ExhibitBeanSearch>> {
        return requestApis.searchExhibit(CommonUtil.lang2Int(), keyword)
                .compose(rxSchedulerHelper())
                .compose(handleResult())
    }

    fun fetchExhibitByAutoNo(autoNo: Int): Observable<List<ExhibitBean>> {
        return requestApis.fetchExhibitByAutoNo(CommonUtil.lang2Int(), autoNo)
                .compose(rxSchedulerHelper())
                .compose(handleResult())
    }

    fun getExhibitDetail(id: Int): Observable<ExhibitBean> {
        return requestApis.getExhibitDetail(CommonUtil.lang2Int(), id, AppConfig.deviceNo)
                .compose(rxSchedulerHelper())
                .compose(handleResult())
    }

    fun fetchMuseumInfoUrl(): Observable<String> {
        return requestApis.fetchMuseumInfoUrl(CommonUtil.lang2Int(), "AND")
                .compose(rxSchedulerHelper())
                .compose(handleResult())
    }

    fun fetchTrafficInfoUrl(): Observable<String> {
        return requestApis.fetchTrafficInfoUrl(CommonUtil.lang2Int(), "AND")
                .compose(rxSchedulerHelper())
                .compose(handleResult())
    }

    fun fetchSurveyUrl(): Observable<String> {
        return requestApis.fetchSurveyUrl(CommonUtil.lang2Int(), "AND")
                .compose(rxSchedulerHelper())
                .compose(handleResult())
    }

    /**
     * The fixed 1 is passed before the device number and language code.
     */
    fun fetchPassportUrl(): Observable<String> {
        return requestApis.fetchPassportUrl("AND", 1, AppConfig.deviceNo,
                CommonUtil.lang2Int())
                .compose(rxSchedulerHelper())
                .compose(handleResult())
    }

    fun uploadViewRecord(exhibitId: Int, time: Int): Observable<Any> {
        return requestApis.uploadViewRecord(CommonUtil.lang2Int(), AppConfig.deviceNo, exhibitId, time)
                .compose(rxSchedulerHelper())
                .compose(handleResult())
    }

    fun getTraceList(): Observable<List<ExhibitTraceTO>> {
        return requestApis.getTraceList(CommonUtil.lang2Int(), AppConfig.deviceNo)
                .compose(rxSchedulerHelper())
                .compose(handleResult())
    }

    /**
     * The fixed 0 and 9999 arguments are not caller-supplied, so every call sends the same values.
     */
    fun getMyCommentList(): Observable<List<MyComment>> {
        return requestApis.getMyCommentList("AND", "45",
                AppConfig.deviceNo, CommonUtil.lang2Int(), 0, 9999)
                .compose(rxSchedulerHelper())
                .compose(handleResult())
    }

    /**
     * Mirrors getMyCommentList, with the same fixed 0 and 9999 arguments.
     */
    fun getMyCollectList(): Observable<List<MyCollect>> {
        return requestApis.getMyCollectionList("AND", "45",
                AppConfig.deviceNo, CommonUtil.lang2Int(), 0, 9999)
                .compose(rxSchedulerHelper())
                .compose(handleResult())
    }

    fun deleteComment(id: Int): Observable<Any> {
        return requestApis.deleteComment("AND", "45", AppConfig.deviceNo,
                id)
                .compose(rxSchedulerHelper())
                .compose(handleResult())
    }

    /**
     * The id here is a String, while sendExhibitComment takes an Int. The fixed 1, 0 and 0 are
     * passed as they stand.
     */
    fun requestExhibitComments(id: String, type: Int): Observable<List<ExhibitComment>> {
        return requestApis.requestExhibitComments("AND", 1, CommonUtil.lang2Int(), 0, 0, id, type)
                .compose(rxSchedulerHelper())
                .compose(handleResult())
    }

    fun sendExhibitComment(id: Int, type: Int, content: String): Observable<String> {
        return requestApis.sendExhibitComment("AND", "45",
                AppConfig.deviceNo, CommonUtil.lang2Int(), id, type, content)
                .compose(rxSchedulerHelper())
                .compose(handleResult())
    }

    fun requestExhibitions(): Observable<List<Exhibition>> {
        return requestApis.requestExhibitions(CommonUtil.lang2Int())
                .compose(rxSchedulerHelper())
                .compose(handleResult())
    }

    /**
     * A null id is passed straight to RequestApis. No check is made here.
     */
    fun requestExhibits(id: Int?): Observable<List<ExhibitBean>> {
        return requestApis.requestExhibits(id, CommonUtil.lang2Int(), AppConfig.deviceNo,
                "AND")
                .compose(rxSchedulerHelper())
                .compose(handleResult())
    }

    fun requestNavRoutes(cate: Int): Observable<List<NavigationParent>> {
        return requestApis.requestNavRoutes(CommonUtil.lang2Int(), cate)
                .compose(rxSchedulerHelper())
                .compose(handleResult())
    }

    /**
     * Calls the requestNavRoutes overload that also takes the device number, unlike
     * requestNavRoutes above.
     */
    fun requestCustomNavRoutes(cate: Int): Observable<List<NavigationParent>> {
        return requestApis.requestNavRoutes(CommonUtil.lang2Int(), cate, AppConfig.deviceNo)
                .compose(rxSchedulerHelper())
                .compose(handleResult())
    }

    fun requestMarkers(floor:Int): Observable<List<MapMarker>> {
        return requestApis.requestMarkers(CommonUtil.lang2Int(),floor)
                .compose(rxSchedulerHelper())
                .compose(handleResult())
    }

    fun requestMapFacilities(): Observable<List<MapFacility>> {
        return requestApis.requestMapFacilities(CommonUtil.lang2Int())
                .compose(rxSchedulerHelper())
                .compose(handleResult())
    }

    /**
     * Passes 45 as an Int, whereas several other wrappers pass the string "45".
     */
    fun doCollect(id: Int): Observable<Any> {
        return requestApis.doCollect("AND", 45, AppConfig.deviceNo, CommonUtil.lang2Int(), id)
                .compose(rxSchedulerHelper())
                .compose(handleResult())
    }

    fun cancelCollect(id: Int): Observable<Any> {
        return requestApis.cancelCollect("AND", 45, AppConfig.deviceNo, CommonUtil.lang2Int(), id)
                .compose(rxSchedulerHelper())
                .compose(handleResult())
    }

    fun getMapInfoByExhibitId(id: Int): Observable<LocationBean> {
        return requestApis.getMapInfoByExhibitId(CommonUtil.lang2Int(), id)
                .compose(rxSchedulerHelper())
                .compose(handleResult())
    }

    fun reqHighlightHallPicUrl(device_id: String,floor: Int): Observable<String> {
        return requestApis.reqHighlightHallPicUrl(CommonUtil.lang2Int(), device_id,floor)
                .compose(rxSchedulerHelper())
                .compose(handleResult())
    }

    /**
     * The MapPoint is split into its x and y values, which are sent between floor and the language
     * code.
     */
    fun requestFacilityRoute(id: Int, floor: Int, myLocation: MapPoint): Observable<FacilityRouteItem> {
        return requestApis.requestFacilityRoute(floor, myLocation.x, myLocation.y, CommonUtil.lang2Int(), id)
                .compose(rxSchedulerHelper())
                .compose(handleResult())
    }

    /**
     * The floor is passed last, after the device number.
     */
    fun requestRoutePath(cate: Int,floor: Int): Observable<RoutePathBean> {
        return requestApis.requestRoutePath(CommonUtil.lang2Int(), cate, AppConfig.deviceNo,floor)
                .compose(rxSchedulerHelper())
                .compose(handleResult())
    }

    /**
     * ids is sent as one string, already joined by the caller.
     */
    fun editCustomRoute(ids: String, cate: Int): Observable<Any> {
        return requestApis.editCustomRoute(CommonUtil.lang2Int(), AppConfig.deviceNo, ids, cate)
                .compose(rxSchedulerHelper())
                .compose(handleResult())
    }

    /**
     * The leading 1 is fixed. Only the bleNum and the device number vary.
     */
    fun exhibitPositionUpload(bleNum: Int): Observable<Any> {
        return requestApis.exhibitPositionUpload(1, bleNum, AppConfig.deviceNo)
                .compose(rxSchedulerHelper())
                .compose(handleResult())
    }

    //缓存处理
    object REWRITE_RESPONSE_OFFLINE : Interceptor {

        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            var request = chain.request()
            if (!CommonUtil.isNetworkConnected()) {
                request = request.newBuilder()
                        .removeHeader("Pragma")
                        .header("Cache-Control", "public, only-if-cached")
                        .build()
            }
            return chain.proceed(request)
        }
    }

    /**
     * Added as a network interceptor on both clients, so it only sees responses that really came
     * from the server.
     */
    object REWRITE_CACHE_CONTROL_ONLINE : Interceptor {
        @Throws(IOException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val originalResponse = chain.proceed(request)
            // Renders the request's Cache-Control directives. A request that sets none gives an
            // empty string.
            val cacheControl = request.cacheControl().toString()
            if (TextUtils.isEmpty(cacheControl)) {
                // With no request directives, the server's own caching headers decide whether the
                // cache stores the response.
                return originalResponse
            } else {
                return originalResponse.newBuilder()
                        .removeHeader("Pragma")
                        .header("Cache-Control", cacheControl)
                        .build()
            }
        }
    }

}
