/*
 * Receives a streamed download response, writes its body to a file in the app directory named from
 * the URL's MD5, and reports to a DownloadCallback. onResponse copies on a new thread, reporting
 * percentage progress after each read of up to 4 KB, and then the file, or null when reading or
 * writing fails. The DownloadListener's completed flag is shared state: it lets the success report
 * go out only once for that listener. onFailure reports null without touching the disk.
 */
package app.network

import android.util.Log
import app.network.ApiService.ApiUtils
import com.evnono.App
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

internal class FileDownloadCallback(private val listener: DownloadListener, private val url: String, private val callback: DownloadListener.DownloadCallback?) : Callback<ResponseBody> {

    override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
        // Retrofit on Android delivers callbacks on the main thread, so the copy runs on its own
        // thread, and the callback methods are called from that thread.
        Thread {
            try {
                var outputStream: FileOutputStream? = null
                var inputStream: InputStream? = null
                val downloadedFile = File(App.getAppDirectory() + File.separator + ApiUtils.toMd5mp3(url))
                try {
                    Log.e("downloadedFile",downloadedFile.path)
                    val buffer = ByteArray(4096)

                    val fileSize = response.body()?.contentLength() ?: 1L

                    var fileSizeDownloaded: Long = 0

                    // An error status has no body: it fails as a dropped download does
                    inputStream = response.body()?.byteStream() ?: throw IOException("HTTP ${response.code()}")
                    outputStream = FileOutputStream(downloadedFile)

                    while (true) {
                        val read = inputStream?.read(buffer) ?: -1
                        if (read == -1)
                            break
                        outputStream.write(buffer, 0, read)
                        fileSizeDownloaded += read.toLong()
                        // For example, 2048 bytes read of an 8192-byte body gives 2048 * 100 /
                        // 8192 = 25.
                        val progress= ((fileSizeDownloaded * 100) / fileSize).toInt()
                        callback?.onProgress(progress)
                        Log.d("writeResponseBodyToDisk", "file download: $progress, fileSizeDownloaded $fileSizeDownloaded, $fileSize ")
                    }
                    outputStream.flush()
                    Log.e("downloadedFile",downloadedFile.path+" completed..!")
                    if(!listener.completed){
                        callback?.onDownloaded(downloadedFile)
                        listener.completed=true
                    }

                } catch (e: IOException) {
                    e.printStackTrace()
                    // No partial file is kept to be played later, and the player is told
                    downloadedFile.delete()
                    callback?.onDownloaded(null)
                } finally {
                    inputStream?.close()
                    outputStream?.close()
                }

            } catch (e: IOException) {
            }
        }.start()
    }

    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
        callback?.onDownloaded(null)
    }
}
