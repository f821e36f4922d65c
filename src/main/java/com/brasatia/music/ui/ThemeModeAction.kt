/*
 * Saves the theme mode key fixed at construction through the view model's prefs.
 */
package com.brasatia.music.ui

internal class ThemeModeAction(
    private val vm: MusicViewModel,
    private val key: String
) : () -> Unit {

    override fun invoke() {
        vm.prefs.updateThemeMode(key)
    }
}
