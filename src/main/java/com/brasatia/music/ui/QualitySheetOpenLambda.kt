/*
 * Callback that shows the quality sheet by writing true to its shared visibility flag.
 */
package com.brasatia.music.ui

import androidx.compose.runtime.MutableState

internal class QualitySheetOpenLambda(
    private val qualitySheetDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setQualitySheetVisible(qualitySheetDelegate, true)
    }
}
