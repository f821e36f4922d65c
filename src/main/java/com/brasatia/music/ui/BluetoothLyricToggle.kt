/*
 * Boolean callback that passes the Bluetooth lyric switch straight to the view model's
 * setBluetoothLyric.
 */
package com.brasatia.music.ui

internal class BluetoothLyricToggle(
    private val vm: MusicViewModel
) : (Boolean) -> Unit {

    override fun invoke(enabled: Boolean) {
        vm.setBluetoothLyric(enabled)
    }
}
