/*
 * Defines the app's language codes, a fallback device number and the AppConfig singleton, whose
 * properties are each delegated to PreferenceHolder bindings made from a default value and a key
 * string. Reads and writes of these properties therefore go through the preference binding, not
 * through plain fields.
 */
package com.calvonex.smart.anyang.m.app

import com.calvonex.smart.anyang.m.bean.ESearchRecord
import com.calvonex.smart.anyang.m.bean.PSearchRecord
import com.calvonex.smart.anyang.m.bean.UserInfo
import com.calvonex.zwf.commonutil.SDCardUtil
import com.calvonex.zwf.okpreference.PreferenceHolder

/**
 * Language codes are plain strings; defaultLanguage holds one of them and starts as LANG_CHINESE.
 */
const val LANG_CHINESE="CHINESE"
const val LANG_ENGLISH="ENGLISH"
const val LANG_KOREAN="KOREAN"
const val LANG_JAPANESE="JAPANESE"
/**
 * Default for deviceNo, returned until another device number is assigned.
 */
const val DEFAULT_DEVICE_NO="AND0000000001"

/**
 *
 * @desc 配置
 *
 */

object AppConfig : PreferenceHolder() {
    //默认的存储资源文件的目录
    var defaultFileDir: String by bindToPreferenceField(SDCardUtil.getSDCardPath() + "/.AnYang_Res/", "DefaultFileDir")

    //自动导览
    var autoGuide:Boolean by bindToPreferenceField(true,"AutoGuide")

    //上次自动导览的编号
    var lastAutoNo:Int by bindToPreferenceField(0,"LastAutoNo")

    //设备号
    var deviceNo:String by bindToPreferenceField(DEFAULT_DEVICE_NO,"DeviceNo")

    //默认语言
    var defaultLanguage:String by bindToPreferenceField(LANG_CHINESE,"DefaultLanguage")

    //用户信息
    var userInfo: UserInfo? by bindToPreferenceFieldNullable("UserInfo")

    //用户名
    var userName: String? by bindToPreferenceFieldNullable("UserName")

    //是否已登录
    var isLogin:Boolean by bindToPreferenceField(false,"IsLogin")

    //是否正在播放
    var isPlaying:Boolean by bindToPreferenceField(false,"IsPlaying")

    //问卷调查是否完成
    var isSurveyDone:Boolean by bindToPreferenceField(false,"IsSurveyDone")

    //导览提示是否已完成
    var isGuideTipDone:Boolean by bindToPreferenceField(false,"IsGuideTipDone")

    //首页提示是否已完成
    var isMainTipDone:Boolean by bindToPreferenceField(false,"IsMainTipDone")

    //搜索记录
    var pSearchRecord: PSearchRecord by bindToPreferenceField(PSearchRecord(ArrayList()),"PSearchRecord")
    /**
     * Separate from pSearchRecord: it has its own key, "ESearchRecord", and also starts as a
     * record wrapping an empty ArrayList.
     */
    var eSearchRecord: ESearchRecord by bindToPreferenceField(ESearchRecord(ArrayList()),"ESearchRecord")

    //已访问的编号列表
    var mHasVisitList:List<Int> by bindToPreferenceField(ArrayList<Int>(),"mHasVisitList")
}
