/*
 * Builds the playback HTTP factory with a fixed user agent, a 15 s connect timeout and a 30 s read
 * timeout.
 */
package com.brasatia.music.ui

import androidx.media3.datasource.DefaultHttpDataSource

/**
 * 播放用的 HTTP Factory：UA 与超时设置
 */
private object PlaybackHttpFactory : () -> DefaultHttpDataSource.Factory {

    public override fun invoke(): DefaultHttpDataSource.Factory {
        return DefaultHttpDataSource.Factory().apply {
            setUserAgent("BrasatiaMusic/1.9.10")
            setConnectTimeoutMs(15_000)
            setReadTimeoutMs(30_000)
            // Lets redirects switch between http and https.
            setAllowCrossProtocolRedirects(true)
        }
    }
}
