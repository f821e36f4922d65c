/*
 * Saves the key fixed at construction as the default favorite target.
 */
package com.brasatia.music.ui

internal class FavTargetAction(
    private val vm: MusicViewModel,
    private val key: String
) : () -> Unit {

    override fun invoke() {
        vm.prefs.updateDefaultFavTarget(key)
    }
}
