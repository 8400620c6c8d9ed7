/*
 * Each subscription runs a blocking OkHttp call on the subscribing thread, streams the body to
 * savePath/saveName in 8 KB chunks, emits a DownloadStatus whenever the whole percent changes and
 * then completes. A non-success code, a missing body or an I/O failure is thrown inside create,
 * and RxJava passes it to onError. All callers share one client through getInstance.
 */
package com.calvonex.zwf.httputil.download

import com.calvonex.zwf.httputil.download.entity.DownloadStatus
import io.reactivex.Observable
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/** Downloads a URL to savePath/saveName, emitting progress as it goes and completing when the file is written. */
class RxDownload private constructor() {
    private val client = OkHttpClient()

    fun download(url: String, saveName: String, savePath: String): Observable<DownloadStatus> = Observable.create { emitter ->
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code()} for $url")
            val body = response.body() ?: throw IOException("No body for $url")
            val total = body.contentLength()
            File(savePath).mkdirs()
            var done = 0L
            // Starting below any real percent makes the first chunk always emit. With total
            // 1,000,000, the chunk ending at 8192 emits 0%, and the one ending at 16384 emits 1%.
            var lastPercent = -1L
            val buffer = ByteArray(8192)
            body.byteStream().use { input ->
                FileOutputStream(File(savePath, saveName)).use { output ->
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        output.write(buffer, 0, n)
                        done += n
                        val status = DownloadStatus(done, total)
                        if (total <= 0 || status.percent != lastPercent) {
                            lastPercent = status.percent
                            emitter.onNext(status)
                        }
                    }
                }
            }
        }
        // Reached only after both use blocks have closed the streams, so completion means the file
        // is fully written.
        emitter.onComplete()
    }

    companion object {
        private val INSTANCE = RxDownload()
        fun getInstance(): RxDownload = INSTANCE
    }
}
