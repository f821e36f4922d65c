/*
 * Imports raw cookie text through the view model. Only when the import succeeds does it close the
 * ckSheet and call onBack, so a failed import leaves the sheet open.
 */
package com.brasatia.music.ui

import androidx.compose.runtime.MutableState
import com.brasatia.music.data.MusicSource

internal class ImportCookieAction(
    private val vm: MusicViewModel,
    private val onBack: () -> Unit,
    private val ckSheet: MutableState<Boolean>,
) : (MusicSource, String) -> Unit {
    override fun invoke(source: MusicSource, raw: String) {
        if (vm.importCookie(source, raw)) {
            ckSheet.value = false
            onBack()
        }
    }
}
