/*
 * Boolean callback that saves the auto-next setting through the view model's prefs.
 */
package com.brasatia.music.ui

internal class AutoNextToggle(
    private val vm: MusicViewModel
) : (Boolean) -> Unit {

    override fun invoke(enabled: Boolean) {
        vm.prefs.updateAutoNext(enabled)
    }
}
