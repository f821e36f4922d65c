/*
 * Selection callback for a source option: it collapses the menu by setting expanded to false, then
 * makes src the home platform on the view model.
 */
package com.brasatia.music.ui

import androidx.compose.runtime.MutableState
import com.brasatia.music.data.MusicSource

internal class PlatformPickerSelectAction(
    private val vm: MusicViewModel,
    private val src: MusicSource,
    private val expanded: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        expanded.value = false
        vm.setHomePlatform(src)
    }

}
