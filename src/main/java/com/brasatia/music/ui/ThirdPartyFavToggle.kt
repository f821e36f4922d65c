/*
 * Saves the third-party favorite switch. Only when the switch is turned on does it launch a
 * refresh of ExternalAccessPolicy in extScope. Turning it off refreshes nothing.
 */
package com.brasatia.music.ui

import android.content.Context
import com.brasatia.music.external.ExternalAccessPolicy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ThirdPartyFavToggle(
    private val vm: MusicViewModel,
    private val extScope: CoroutineScope,
    private val ctx: Context
) : (Boolean) -> Unit {

    override fun invoke(enabled: Boolean) {
        vm.prefs.updateThirdPartyFavoriteEnabled(enabled)
        // runCatching stops a failing refresh from escaping the coroutine.
        if (enabled) extScope.launch { runCatching { ExternalAccessPolicy.refresh(ctx, true) } }
    }
}
