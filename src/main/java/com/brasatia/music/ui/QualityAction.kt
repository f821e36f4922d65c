/*
 * Applies the QualityTier fixed at construction through the view model's changeQuality.
 */
package com.brasatia.music.ui

import com.brasatia.music.data.QualityTier

internal class QualityAction(
    private val vm: MusicViewModel,
    private val tier: QualityTier
) : () -> Unit {

    override fun invoke() {
        vm.changeQuality(tier)
    }
}
