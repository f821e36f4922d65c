/*
 * Closes the sheet by setting the shared Boolean state to false when invoked.
 */
package com.brasatia.music.ui

import androidx.compose.runtime.MutableState

internal class CloseCkSheetAction(
    private val ckSheet: MutableState<Boolean>,
) {
    operator fun invoke() {
        ckSheet.value = false
    }
}
