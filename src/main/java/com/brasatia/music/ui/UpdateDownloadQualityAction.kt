/*
 * Saves the tier fixed at construction as the download quality preference when invoked.
 */
package com.brasatia.music.ui

import com.brasatia.music.data.QualityTier

internal class UpdateDownloadQualityAction(
    private val vm: MusicViewModel,
    private val tier: QualityTier,
) {
    operator fun invoke() {
        vm.prefs.updateDownloadQuality(tier)
    }
}
