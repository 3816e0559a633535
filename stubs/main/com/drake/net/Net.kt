/*
 * Stand-in for the com.drake:net library, which no registry here serves: the download request
 * the app makes (Get<File> with a file name, a folder and a progress listener), done by OkHttp on
 * kotlinx-coroutines' IO dispatcher.
 */
package com.drake.net

import com.drake.net.request.UrlRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import okhttp3.OkHttpClient

@PublishedApi
internal val client: OkHttpClient by lazy { OkHttpClient() }

/**
 * GETs path on the IO dispatcher. Only files are fetched here: M must be java.io.File, and the
 * answer is saved as block's download file name in its download folder.
 */
@Suppress("FunctionName")
inline fun <reified M> CoroutineScope.Get(
    path: String,
    noinline block: (UrlRequest.() -> Unit)? = null
): Deferred<M> = async(Dispatchers.IO) {
    val request = UrlRequest(path)
    block?.invoke(request)
    request.download(client) as M
}
