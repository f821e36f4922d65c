/*
 * Callback that hides the ckSheet by setting its state false.
 */
package com.brasatia.music.ui

import androidx.compose.runtime.MutableState

internal class CkSheetDismiss(private val ckSheet: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        ckSheet.value = false
    }
}
