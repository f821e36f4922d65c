/*
 * Callback that hides the download sheet by writing false to its shared visibility flag.
 */
package com.brasatia.music.ui

import androidx.compose.runtime.MutableState

internal class DownloadSheetCloseLambda(
    private val sheetDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        setDownloadSheetVisible(sheetDelegate, false)
    }
}
