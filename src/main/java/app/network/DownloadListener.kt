/*
 * A completion flag and a callback interface for reporting a file download.
 */
package app.network

import java.io.File

class DownloadListener {
    internal var completed: Boolean = false
    interface DownloadCallback {
        fun onDownloaded(file: File?)
        fun onProgress(progress: Int?)
    }
}
