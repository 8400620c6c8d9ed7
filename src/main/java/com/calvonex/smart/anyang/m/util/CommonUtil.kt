/*
 * Stateless helpers for process info, connectivity, locale switching, play-time formatting,
 * Uri-to-path resolution, lyric loading and input checks. Only showLrc is asynchronous. It
 * downloads on an io thread, registers its subscription and progress with RxBus, and loads the
 * saved file into the LrcView on the main thread once the download completes.
 */
package com.calvonex.smart.anyang.m.util

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import android.text.TextUtils
import com.calvonex.smart.anyang.m.app.App
import com.calvonex.smart.anyang.m.app.AppConfig
import com.calvonex.smart.anyang.m.app.LANG_CHINESE
import com.calvonex.smart.anyang.m.app.LANG_ENGLISH
import com.calvonex.smart.anyang.m.app.LANG_JAPANESE
import com.calvonex.smart.anyang.m.app.LANG_KOREAN
import com.calvonex.zwf.commonutil.NetUtil
import com.calvonex.zwf.httputil.download.RxDownload
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.util.Locale
import java.util.regex.Pattern
import me.wcy.lrcview.LrcView
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error

object CommonUtil : AnkoLogger {
    /**
     * 获取当前设备的进程名
     */
    fun getProcessName(pid: Int): String? {
        var reader: BufferedReader? = null
        try {
            // /proc/<pid>/cmdline holds the process's command line, and for an app process its
            // first line is the process name. Any failure, such as an unknown pid, is printed and
            // gives null.
            reader = BufferedReader(FileReader("/proc/$pid/cmdline"))
            var processName: String? = reader.readLine()
            if (!TextUtils.isEmpty(processName)) {
                // Trims leading and trailing characters at or below space, which covers control
                // characters such as NUL bytes.
                processName = processName!!.trim { it <= ' ' }
            }
            return processName
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
        } finally {
            // Runs whether the read returned or threw. A close failure is only printed.
            try {
                if (reader != null) {
                    reader.close()
                }
            } catch (exception: IOException) {
                exception.printStackTrace()
            }

        }
        return null
    }

    //当前网络是否可用
    fun isNetworkConnected(): Boolean = NetUtil.isConnected(App.instance.applicationContext)

    //更改 app 语言
    fun configLanguage(context: Context, language: String) {
        val config = context.resources.configuration
        // Any unrecognised value falls back to simplified Chinese, the same as LANG_CHINESE.
        when (language) {
            LANG_KOREAN -> config.locale = Locale.KOREA
            LANG_ENGLISH -> config.locale = Locale.UK
            LANG_JAPANESE -> config.locale = Locale.JAPAN
            LANG_CHINESE -> config.locale = Locale.SIMPLIFIED_CHINESE
            else -> config.locale = Locale.SIMPLIFIED_CHINESE
        }
        // Setting config.locale alone changes nothing until updateConfiguration pushes the
        // configuration back into these Resources.
        context.resources.updateConfiguration(config, null)
    }

    //格式化播放时间
    fun getFormatPlayTime(milliSeconds: Int): String {
        // Integer division drops the sub-second part, so 125999 ms becomes 125 s and then "02:05".
        // Minutes never roll into hours, so 3600000 ms gives "60:00".
        val secondsTotal = milliSeconds / 1000
        val minute = secondsTotal / 60
        val second = secondsTotal % 60
        return String.format("%02d:%02d", minute, second)
    }


    //通过Uri获取path
    fun getRealPathFromUri(context: Context, uri: Uri?): String? {
        var result: String? = null
        //uri是直接封装构造好的,path就是整个文件路径
        if (uri != null) {
            val scheme = uri.scheme
            // A Uri without a scheme is taken as a bare file path.
            if (null == scheme) {
                result = uri.path
            } else if (ContentResolver.SCHEME_FILE == scheme) {
                result = uri.path
                //uri内容提供者型的,也是经过编码的
            } else if (ContentResolver.SCHEME_CONTENT == scheme) {
                // Asks only for the MediaStore DATA column. If the provider has no such column,
                // the index is -1 and the result stays null. Schemes other than file and content
                // also give null.
                val cursor = context.contentResolver.query(uri,
                        arrayOf(MediaStore.Images.Media.DATA), null, null, null)
                if (null != cursor) {
                    if (cursor.moveToFirst()) {
                        val index = cursor.getColumnIndex(MediaStore.Images.Media.DATA)
                        if (index > -1) {
                            result = cursor.getString(index)
                        }
                    }
                    cursor.close()
                }
            }
        }
        return result
    }

    //加载歌词
    fun showLrc(lrcUrl: String, lrcView: LrcView) {
        // The file name is the text after the last '/', so ".../lrc/a.lrc" gives "a.lrc". With no
        // '/', lastIndexOf returns -1 and the whole string is used.
        val saveName = lrcUrl.substring(lrcUrl.lastIndexOf("/") + 1)
        val savePath = AppConfig.defaultFileDir
        val file = File(savePath)
        // mkdir creates only the last directory level, not missing parents.
        if (!file.exists()) file.mkdir()
        RxDownload.getInstance().download(lrcUrl, saveName, savePath)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe { RxBus.subscribe("Download", it) }
                .doOnNext { RxBus.post(it) }
                .doOnError { throw IllegalStateException(it.localizedMessage!!.toString()) }
                .doOnComplete {
                    // Runs only after completion, so the view reads the fully written file.
                    lrcView.loadLrc(File(AppConfig.defaultFileDir + saveName))//歌词加载成功后在读取本地
                }
                .subscribe({}, { error(it.message) })
    }

    //String 类型的语言转成 Int
    fun lang2Int(): Int {
        // Unrecognised languages map to 1, the same as LANG_CHINESE.
        var language = 1
        // Maps the configured language to a number, for example LANG_JAPANESE gives 3.
        when (AppConfig.defaultLanguage) {
            LANG_CHINESE -> language = 1
            LANG_ENGLISH -> language = 2
            LANG_JAPANESE-> language = 3
            LANG_KOREAN -> language = 4
        }
        return language
    }
    fun checkPhone(phone:String):Boolean{
        // matches() needs the whole string to fit, so only 11 digits starting with 1 pass. Spaces,
        // '+' or a country code make it fail.
        val pattern= Pattern.compile("^1[0-9]{10}$")
        val matcher=pattern.matcher(phone)
        return matcher.matches()
    }
    fun checkIDCard(idCard:String):Boolean{
        // Accepts 15 digits, 18 digits, or 17 digits followed by X, x, Y or y. Only the shape is
        // checked, with no checksum or date validation.
        val pattern= Pattern.compile("(^\\d{15}\$)|(^\\d{18}\$)|(^\\d{17}(\\d|X|x|Y|y)\$)")
        val matcher=pattern.matcher(idCard)
        return matcher.matches()
    }
}
