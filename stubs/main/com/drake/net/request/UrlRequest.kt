/*
 * Stand-in for the com.drake:net library (see com.drake.net.Net.kt).
 */
package com.drake.net.request

import com.drake.net.component.Progress
import com.drake.net.interfaces.ProgressListener
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException

class UrlRequest(private val url: String) {
    private lateinit var downloadFileName: String
    private lateinit var downloadDir: File
    private val downloadListeners = mutableListOf<ProgressListener>()

    fun setDownloadFileName(name: String) {
        downloadFileName = name
    }

    fun setDownloadDir(dir: File) {
        downloadDir = dir
    }

    fun addDownloadListener(listener: ProgressListener) {
        downloadListeners += listener
    }

    /** Streams the answer into the download file, telling the listeners after every chunk. */
    fun download(client: OkHttpClient): File {
        val request = Request.Builder().url(url).build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("下载失败：HTTP ${response.code}")
            val body = response.body ?: throw IOException("下载失败：没有内容")
            val file = File(downloadDir, downloadFileName)
            downloadDir.mkdirs()
            val progress = Progress(totalByteCount = body.contentLength())
            body.byteStream().use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(8 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        progress.currentByteCount += read
                        downloadListeners.forEach { it.onProgress(progress) }
                    }
                }
            }
            return file
        }
    }
}
