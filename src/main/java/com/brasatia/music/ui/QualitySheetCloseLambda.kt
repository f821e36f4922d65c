/*
 * Callback that hides the quality sheet by writing false to its shared visibility flag.
 */
package com.brasatia.music.ui

import androidx.compose.runtime.MutableState

internal class QualitySheetCloseLambda(
    private val qualitySheetDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setQualitySheetVisible(qualitySheetDelegate, false)
    }
}
