/*
 * Compose calls dispose when the effect leaves composition. Only for MusicSource.KG does it cancel
 * the QR login.
 */
package com.brasatia.music.ui

import androidx.compose.runtime.DisposableEffectResult
import com.brasatia.music.data.MusicSource

/** 离开登录页时，若为酷狗则取消扫码登录。 */
internal class KgLoginDisposable(
    private val source: MusicSource,
    private val model: MusicViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        if (source == MusicSource.KG) model.cancelKgQrLogin()
    }
}
