package com.brasatia.music.ui

import androidx.compose.runtime.MutableState
import com.brasatia.music.data.MusicSource

internal class ImportCookieAction(
    private val vm: MusicViewModel,
    private val ckSheet: MutableState<Boolean>,
) {
    /**
     * A failed import leaves the sheet open, and this action reports no error.
     */
    operator fun invoke(src: MusicSource, raw: String) {
        val ok = vm.importCookie(src, raw)
        // The sheet closes only after a successful import
        if (ok) ckSheet.value = false
    }
}
