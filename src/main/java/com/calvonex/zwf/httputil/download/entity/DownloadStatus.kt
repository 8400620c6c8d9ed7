package com.calvonex.zwf.httputil.download.entity

import java.util.Locale

/** Progress of one download; totalSize is -1 when the server gives no length. */
class DownloadStatus(val downloadSize: Long, val totalSize: Long) {
    val percent: Long get() = if (totalSize > 0) downloadSize * 100 / totalSize else 0

    val formatStatusString: String
        get() = if (totalSize > 0) String.format(Locale.US, "%s/%s (%d%%)", size(downloadSize), size(totalSize), percent)
        else size(downloadSize)

    private fun size(bytes: Long) = String.format(Locale.US, "%.2fMB", bytes / 1048576.0)
}
