/*
 * Runs JavaScript in a WebView and suspends until the callback completes a deferred with the
 * result.
 */
package com.brasatia.music.ui

import android.webkit.ValueCallback
import android.webkit.WebView
import kotlinx.coroutines.CompletableDeferred

/** JS 执行结果经 [CookieCallback] 回传。 */
private class CookieCallback(private val r: CompletableDeferred<String>) : ValueCallback<String> {
    override fun onReceiveValue(value: String?) = applyCookieResult(r, value)
}

private fun applyCookieResult(r: CompletableDeferred<String>, value: String?) {
    // A null result becomes an empty string.
    val s = value ?: ""
    r.complete(s)
}

/** 在 WebView 中执行 [js] 并返回结果；执行失败时返回空串。 */
private suspend fun gatherCookie(wv: WebView, js: String): String {
    val r = CompletableDeferred<String>()
    val invoke = runCatching { wv.evaluateJavascript(js, CookieCallback(r)) }
    // If the call throws, no callback will arrive, so completing here keeps await from hanging.
    if (invoke.exceptionOrNull() != null) r.complete("")
    return r.await()
}
