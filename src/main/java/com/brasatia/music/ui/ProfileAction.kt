/*
 * Navigates the view model to the profile screen and takes no arguments.
 */
package com.brasatia.music.ui

internal class ProfileAction(
    private val vm: MusicViewModel
) : () -> Unit {

    override fun invoke() {
        vm.go(Screen.PROFILE)
    }
}
