/*
 * Declares the app's server endpoints as a Retrofit service. Retrofit turns each abstract method
 * into an HTTP call to one index.php script, where the g, m and a values already in the relative
 * URL pick the server handler. The annotated parameters are then added as extra query pairs or
 * form fields. Every method returns an RxJava Observable of the shared HttpResponse wrapper around
 * its typed payload. The interface holds no state, so values such as language and device_id must
 * be passed on each call.
 */
package com.calvonex.smart.anyang.m.http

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
import com.calvonex.smart.anyang.m.bean.Message
import com.calvonex.smart.anyang.m.bean.MyCollect
import com.calvonex.smart.anyang.m.bean.MyComment
import com.calvonex.smart.anyang.m.bean.NavigationParent
import com.calvonex.smart.anyang.m.bean.Product
import com.calvonex.smart.anyang.m.bean.RoutePathBean
import com.calvonex.smart.anyang.m.bean.UserInfo
import com.calvonex.zwf.httputil.request.HttpResponse
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query

/**
 * Method names and Kotlin overloads exist only on the client. The server sees just the path, the
 * query and the body, so two overloads with one name can reach different actions, as
 * requestNavRoutes does below.
 */
interface RequestApis {

    //查看展厅图
    @GET("index.php?g=mapi&m=exhibition&a=view")
    fun reqHighlightHallPicUrl(@Query("language") language: Int,
                               @Query("device_id") device_id: String,
                               @Query("floor") floor: Int): Observable<HttpResponse<String>>

    /**
     * This request Cache-Control header lets a stored response up to 3600 seconds (one hour) old
     * answer the call instead of the network, under HTTP caching rules. The same header appears on
     * the other lookups below that carry it.
     */
    @GET("index.php?g=mapi&m=Index&a=Index")
    @Headers("Cache-Control: public, max-age=3600")
    fun fetchMuseumInfoUrl(@Query("language") language: Int,
                           @Query("type") type: String):Observable<HttpResponse<String>>


    @GET("index.php?g=mapi&m=interactive&a=index")
    @Headers("Cache-Control: public, max-age=3600")
    fun fetchSurveyUrl(@Query("language") language: Int,
                       @Query("type") type: String):Observable<HttpResponse<String>>

    /**
     * The cache key is the full URL, so adding p, v and device_id to the query means a stored
     * response only answers a later call whose four values all match.
     */
    @GET("index.php?g=mapi&m=user&a=passport")
    @Headers("Cache-Control: public, max-age=3600")
    fun fetchPassportUrl(@Query("p") p: String,
                         @Query("v") v: Int,
                         @Query("device_id") device_id: String,
                         @Query("language") language: Int):Observable<HttpResponse<String>>

    @GET("index.php?g=mapi&m=Index&a=rote")
    @Headers("Cache-Control: public, max-age=3600")
    fun fetchTrafficInfoUrl(@Query("language") language: Int,
                            @Query("type") type: String):Observable<HttpResponse<String>>

    /**
     * There is no cache header, so each call goes to the server for the given cate, device_id and
     * floor.
     */
    @GET("index.php?g=mapi&m=rode&a=road_info")
    fun requestRoutePath(@Query("language") language: Int,
                         @Query("cate") cate: Int,
                         @Query("device_id") device_id: String,
                         @Query("floor") floor: Int):Observable<HttpResponse<RoutePathBean>>

    /**
     * Kotlin picks this overload by arity. Three arguments fetch one Product through action info,
     * while the five-argument form below lists Products through action index.
     */
    @GET("index.php?g=mapi&m=shop&a=info")
    @Headers("Cache-Control: public, max-age=3600")
    fun fetchProduct(@Query("language") language: Int,
                    @Query("type") type: String,
                    @Query("id") id: Int): Observable<HttpResponse<Product>>

    /**
     * This overload returns a list. Because the cached response is keyed by the whole URL, each
     * distinct p, v, type and cate combination is stored separately for up to an hour.
     */
    @GET("index.php?g=mapi&m=shop&a=index")
    @Headers("Cache-Control: public, max-age=3600")
    fun fetchProduct(@Query("p") p: String,
                    @Query("v") v: String,
                    @Query("language") language: Int,
                    @Query("type") type: String,
                    @Query("cate") cate: Int): Observable<HttpResponse<List<Product>>>

    @GET("index.php?g=mapi&m=shop&a=recommend")
    @Headers("Cache-Control: public, max-age=3600")
    fun fetchRecdProduct(@Query("language") language: Int,
                        @Query("type") type: String): Observable<HttpResponse<List<Product>>>

    /**
     * The search calls carry no cache header. Retrofit percent-encodes keyword in the query, so
     * spaces or non-ASCII text reach the server escaped.
     */
    @GET("index.php?g=mapi&m=shop&a=search")
    fun searchProduct(@Query("language") language: Int,
                      @Query("keyword") keyword: String): Observable<HttpResponse<List<Product>>>

    /**
     * The only argument is language, so one stored response per language can serve every caller
     * for an hour.
     */
    @GET("index.php?g=mapi&m=Exhibit&a=recommend")
    @Headers("Cache-Control: public, max-age=3600")
    fun fetchRecdExhibit(@Query("language") language: Int): Observable<HttpResponse<List<ExhibitBean>>>

    /**
     * The element type here is ExhibitBeanSearch, not the ExhibitBean returned by fetchRecdExhibit
     * and requestExhibits.
     */
    @GET("index.php?g=mapi&m=Exhibit&a=search")
    fun searchExhibit(@Query("language") language: Int,
                      @Query("keyword") keyword: String): Observable<HttpResponse<List<ExhibitBeanSearch>>>

    //首页查看公告
    @GET("index.php?g=mapi&m=News&a=index")
    @Headers("Cache-Control: public, max-age=30")
    fun fetchMessageByCate(@Query("language") language: Int,
                            @Query("type") type: String,
                            @Query("cate") cate: Int): Observable<HttpResponse<List<Message>>>

    //消息里面查看公告 详情
    @GET("index.php?g=mapi&m=news&a=info")
    @Headers("Cache-Control: public, max-age=30")
    fun fetchMessageById(@Query("language") language: Int,
                            @Query("type") type: String,
                            @Query("id") id: Int): Observable<HttpResponse<Message>>

    /**
     * The number is sent under the query name blueteeth. The result is typed as a list, so callers
     * see an empty list or several exhibits as well as one.
     */
    @GET("index.php?g=mapi&m=Exhibit&a=exhibit_byblueteeth")
    fun fetchExhibitByAutoNo(@Query("language") language: Int,
                             @Query("blueteeth") blueteeth: Int): Observable<HttpResponse<List<ExhibitBean>>>

    //浏览量追加
    @GET("index.php?g=mapi&m=Exhibit&a=add_records")
    fun uploadViewRecord(@Query("language") language: Int,
                         @Query("device_id") device_id: String,
                         @Query("id") id: Int,
                         @Query("times") times: Int):Observable<HttpResponse<Any>>

    //用户注册
    @FormUrlEncoded
    @POST("index.php?g=mapi&m=User&a=register")
    fun register(@Field("username") username: String,
                 @Field("pass") pass: String,
                 @Field("device_id") device_id: String,
                 @Field("language") language: Int,
                 @Field("mobile") mobile: String,
                 @Field("avatar") avatar: String,
                 @Field("type") type: String):Observable<HttpResponse<Any>>

    //用户登录
    @FormUrlEncoded
    @POST("index.php?g=mapi&m=Login&a=index")
    fun login(@Field("username") username: String,
              @Field("pass") pass: String,
              @Field("device_id") device_id: String,
              @Field("type") type: String):Observable<HttpResponse<UserInfo>>

    //用户登录
    @FormUrlEncoded
    @POST("index.php?g=mapi&m=login&a=oauth")
    fun loginThirdParty(@Field("p") p: String,
              @Field("type") type: String,
              @Field("openid") openid: String,
              @Field("device_id") device_id: String,
              @Field("nicename") nicename: String,
              @Field("headimg") headimg: String):Observable<HttpResponse<UserInfo>>

    /**
     * The user is selected only by the device_id and language query values. With no cache header,
     * each call reaches the server.
     */
    @GET("index.php?g=mapi&m=User&a=userinfo")
    fun reqUserInfo(@Query("device_id") device_id: String,
                    @Query("language") language: Int):Observable<HttpResponse<UserInfo>>

    /**
     * This call removes a comment but is sent as GET, so every argument, including p and v, ends
     * up in the URL query string.
     */
    @GET("index.php?g=mapi&m=comment&a=delete")
    fun deleteComment(@Query("p") p: String,
                      @Query("v") v: String,
                      @Query("device_id") device_id: String,
                      @Query("id") id: Int):Observable<HttpResponse<Any>>

    /**
     * This is the counterpart of doCollect, with the same five arguments and an Int v. Here they
     * travel as GET query values rather than a form body.
     */
    @GET("index.php?g=mapi&m=User&a=delete_favorite")
    fun cancelCollect(@Query("p") p: String,
                      @Query("v") v: Int,
                      @Query("device_id") device_id: String,
                      @Query("language") language: Int,
                      @Query("id") id: Int):Observable<HttpResponse<Any>>

    /**
     * Results are paged by offset and size, the same pair getMyCommentList uses.
     * requestExhibitComments pages with offset and pernum instead.
     */
    @GET("index.php?g=mapi&m=User&a=favorite")
    fun getMyCollectionList(@Query("p") p: String,
                            @Query("v") v: String,
                            @Query("device_id") device_id: String,
                            @Query("language") language: Int,
                            @Query("offset") offset: Int,
                            @Query("size") size: Int):Observable<HttpResponse<List<MyCollect>>>

    @GET("index.php?g=mapi&m=comment&a=index")
    fun getMyCommentList(@Query("p") p: String,
                         @Query("v") v: String,
                         @Query("device_id") device_id: String,
                         @Query("language") language: Int,
                         @Query("offset") offset: Int,
                         @Query("size") size: Int):Observable<HttpResponse<List<MyComment>>>

    @FormUrlEncoded
    @POST("index.php?g=mapi&m=User&a=dofavorite")
    fun doCollect(@Field("p") p: String,
                  @Field("v") v: Int,
                  @Field("device_id") device_id: String,
                  @Field("language") language: Int,
                  @Field("id") id: Int):Observable<HttpResponse<Any>>


    /**
     * id, type and content all go in the form body. The response payload is typed as a String
     * rather than Any.
     */
    @FormUrlEncoded
    @POST("index.php?g=mapi&m=comment&a=send")
    fun sendExhibitComment(@Field("p") p: String,
                           @Field("v") v: String,
                           @Field("device_id") device_id: String,
                           @Field("language") language: Int,
                           @Field("id") id: Int,
                           @Field("type") type: Int,
                           @Field("content") content: String):Observable<HttpResponse<String>>

    /**
     * Each call sends one key and value pair, so changing several values takes several requests.
     */
    @FormUrlEncoded
    @POST("index.php?g=mapi&m=User&a=update")
    fun modifyUserInfo(@Field("device_id") device_id: String,
                       @Field("language") language: Int,
                       @Field("key") key: Int,
                       @Field("value") value: String):Observable<HttpResponse<Any>>

    /**
     * This is the only method here whose id is a String. Pages are selected by offset and pernum.
     */
    @GET("index.php?g=mapi&m=comment&a=detail")
    fun requestExhibitComments(@Query("p") p: String,
                               @Query("v") v: Int,
                               @Query("language") language: Int,
                               @Query("offset") offset: Int,
                               @Query("pernum") pernum: Int,
                               @Query("id") id: String,
                               @Query("type") type: Int):Observable<HttpResponse<List<ExhibitComment>>>

    /**
     * id is nullable. When it is null, Retrofit leaves the id pair out of the query, so
     * requestExhibits(null, 1, d, t) sends only language, device_id and type.
     */
    @GET("index.php?g=mapi&m=Exhibit&a=index")
    fun requestExhibits(@Query("id") id: Int?,
                        @Query("language") language: Int,
                        @Query("device_id") device_id: String,
                        @Query("type") type: String):Observable<HttpResponse<List<ExhibitBean>>>

    /**
     * The cached response is keyed by language alone, like fetchRecdExhibit.
     */
    @GET("index.php?g=mapi&m=exhibition&a=index")
    @Headers("Cache-Control: public, max-age=3600")
    fun requestExhibitions(@Query("language") language: Int):Observable<HttpResponse<List<Exhibition>>>

    /**
     * The query includes device_id and there is no cache header, so each detail request goes to
     * the server.
     */
    @GET("index.php?g=mapi&m=Exhibit&a=detail")
    fun getExhibitDetail(@Query("language") language: Int,
                         @Query("id") id: Int,
                         @Query("device_id") device_id: String):Observable<HttpResponse<ExhibitBean>>

    /**
     * The location is cached per id and language for an hour, so a changed position may reach the
     * app up to an hour late.
     */
    @GET("index.php?g=mapi&m=Exhibit&a=map_byid")
    @Headers("Cache-Control: public, max-age=3600")
    fun getMapInfoByExhibitId(@Query("language") language: Int,
                              @Query("id") id: Int):Observable<HttpResponse<LocationBean>>

    /**
     * This read is sent as POST with language in the form body. OkHttp's cache stores only GET
     * responses, so this floor list is not cached.
     */
    @FormUrlEncoded
    @POST("index.php?g=mapi&m=Exhibit&a=map")
    fun loadFloorInfo(@Field("language") language: Int):Observable<HttpResponse<List<MapInfo>>>

    /**
     * Markers are requested one floor at a time, so showing several floors takes one call per
     * floor.
     */
    @GET("index.php?g=mapi&m=Exhibit&a=exhibit_byfloor")
    fun requestMarkers(@Query("language") language: Int,
                       @Query("floor") floor: Int): Observable<HttpResponse<List<MapMarker>>>

    /**
     * This two-argument overload hits action rode and sends no device_id.
     */
    @GET("index.php?g=mapi&m=rode&a=rode")
    fun requestNavRoutes(@Query("language") language: Int,
                         @Query("cate") cate: Int): Observable<HttpResponse<List<NavigationParent>>>

    /**
     * Adding device_id selects this overload, which targets action custom instead of rode while
     * returning the same NavigationParent list type.
     */
    @GET("index.php?g=mapi&m=rode&a=custom")
    fun requestNavRoutes(@Query("language") language: Int,
                         @Query("cate") cate: Int,
                         @Query("device_id") device_id: String): Observable<HttpResponse<List<NavigationParent>>>

    /**
     * The start point is sent as integer start_x and start_y together with floor. Fractional map
     * positions therefore have to be converted to Int by the caller.
     */
    @FormUrlEncoded
    @POST("index.php?g=mapi&m=rode&a=daohang_new")
    fun requestFacilityRoute(@Field("floor") floor: Int,
                             @Field("start_x") start_x: Int,
                             @Field("start_y") start_y: Int,
                             @Field("language") language: Int,
                             @Field("id") id: Int):Observable<HttpResponse<FacilityRouteItem>>

    /**
     * The only input is language. There is no cache header, so facilities are fetched fresh on
     * every call.
     */
    @GET("index.php?g=mapi&m=rode&a=service")
    fun requestMapFacilities(@Query("language") language: Int):Observable<HttpResponse<List<MapFacility>>>

    @Multipart
    @POST("index.php?g=mapi&m=User&a=edit_avatar")
    fun uploadAvator(@Part("avatar\"; filename=\"avatar.png") img: RequestBody): Observable<HttpResponse<String>>


    /**
     * img is a plain String form field, not a multipart file. Any image reference must already be
     * text when passed here.
     */
    @FormUrlEncoded
    @POST("index.php?g=mapi&m=guestbook&a=index")
    fun feedback(@Field("language") language: Int,
                 @Field("device_id") device_id: String,
                 @Field("msg") msg: String,
                 @Field("mobile") mobile: String,
                 @Field("img") img: String): Observable<HttpResponse<Any>>


    /**
     * Kotlin parameter names never reach the server; only the annotation strings do. So deviceNo
     * is sent as deviceno, while app_kind and auto_num keep their names.
     */
    @FormUrlEncoded
    @POST("index.php?g=mapi&m=positions&a=positions")
    fun exhibitPositionUpload(@Field("app_kind") app_kind: Int,
                              @Field("auto_num") auto_num: Int,
                              @Field("deviceno") deviceNo: String): Observable<HttpResponse<Any>>


    /**
     * clientId goes out under the form name client_id and deviceNo under deviceno.
     */
    @FormUrlEncoded
    @POST("index.php?g=mapi&m=group&a=bind_deviceno")
    fun bindDevice(@Field("language") language: Int,
                   @Field("client_id") clientId: String,
                   @Field("deviceno") deviceNo: String): Observable<HttpResponse<Any>>

    /**
     * This call is selected by language and device_id only and has no paging arguments, so the
     * whole list comes back in one response.
     */
    @GET("index.php?g=mapi&m=user&a=mymap")
    fun getTraceList(@Query("language") language: Int,
                     @Query("device_id") device_id: String): Observable<HttpResponse<List<ExhibitTraceTO>>>


    /**
     * The only input is type, and the device number comes back as the String payload.
     */
    @GET("index.php?g=mapi&m=User&a=deviceno")
    fun reqDeviceNo(@Query("type") type: String): Observable<HttpResponse<String>>


    /**
     * ids travels as a single form value, so a list must be joined into one String before the
     * call. Retrofit form-encodes separators such as commas inside it.
     */
    @FormUrlEncoded
    @POST("index.php?g=mapi&m=rode&a=set_road")
    fun editCustomRoute(@Field("language") language: Int,
                        @Field("device_id") device_id: String,
                        @Field("ids") ids: String,
                        @Field("cate") cate: Int): Observable<HttpResponse<Any>>

}
