/*
 * Navigates the view model to the download history screen when invoked.
 */
package com.brasatia.music.ui

internal class OpenDownloadHistoryAction(
    private val vm: MusicViewModel,
) {
    operator fun invoke() {
        vm.go(Screen.DOWNLOAD_HISTORY)
    }
}
