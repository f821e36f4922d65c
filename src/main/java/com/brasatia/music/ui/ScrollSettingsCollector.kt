/*
 * FlowCollector that overwrites vm.settingsScroll with each emitted Int and keeps only the latest
 * value.
 */
package com.brasatia.music.ui

import kotlinx.coroutines.flow.FlowCollector

internal class ScrollSettingsCollector(
    private val vm: MusicViewModel
) : FlowCollector<Int> {

    override suspend fun emit(value: Int) {
        vm.settingsScroll = value
    }
}
