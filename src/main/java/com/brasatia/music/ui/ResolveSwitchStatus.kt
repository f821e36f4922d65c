/*
 * Callback that shows a source-switch status with the source's short name, but only while the
 * supplied alive check returns true.
 */
package com.brasatia.music.ui

import com.brasatia.music.data.MusicSource

/** 仍存活时把状态文案改为「切换音源 · 音源简称」。 */
internal class ResolveSwitchStatus(
    private val alive: () -> Boolean,
    private val viewModel: MusicViewModel,
    private val src: MusicSource,
) : () -> Unit {
    override fun invoke() {
        if (alive()) viewModel.prepareStatus = "切换音源 · ${src.short}"
    }
}
