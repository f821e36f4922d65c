/*
 * On disposal, stops and destroys the WebView held in the state, then clears the reference.
 */
package com.brasatia.music.ui

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

private class WebViewDisposer(
    @Suppress("UNUSED_PARAMETER") private val disposableScope: DisposableEffectScope,
    private val webRefDelegate: MutableState<WebView?>,
) : DisposableEffectResult {
    override fun dispose() {
        // runCatching lets the reference still be cleared if stopLoading or destroy throws.
        runCatching {
            webRefDelegate.value?.stopLoading()
            webRefDelegate.value?.destroy()
        }
        webRefDelegate.value = null
    }
}
