/*
 * WebView client that writes cookies to storage after every finished page. It also shows
 * main-frame load errors to the user through a hint string.
 */
package com.brasatia.music.ui

import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.MutableState

private class PlatformLoginWebViewClient(
    private val hintDelegate: MutableState<String>,
) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // Cookie 写盘
        CookieManager.getInstance().flush()
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?,
    ) {
        super.onReceivedError(view, request, error)
        // Only main-frame failures update the hint. Failed subresources, such as images or
        // scripts, are ignored.
        if (request?.isForMainFrame == true) {
            hintDelegate.value =
                "网页加载失败：${error?.description}（可改用「手动粘贴 CK」）"
        }
    }
}
