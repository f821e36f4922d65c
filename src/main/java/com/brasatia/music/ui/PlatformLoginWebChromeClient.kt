/*
 * Handles requests for new windows by reusing the same WebView. It hands that view back through
 * the transport message and returns true.
 */
package com.brasatia.music.ui

import android.os.Message
import android.webkit.WebChromeClient
import android.webkit.WebView

internal class PlatformLoginWebChromeClient : WebChromeClient() {
    override fun onCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?,
    ): Boolean {
        val transport = resultMsg?.obj as? WebView.WebViewTransport
        transport?.webView = view
        resultMsg?.sendToTarget()
        return true
    }
}
