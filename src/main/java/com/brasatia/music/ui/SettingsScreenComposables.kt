/*
 * Provides the settings screen's back icon. Unlike the sibling objects, it is a plain typed
 * composable lambda rather than one created through composableLambdaInstance.
 */
package com.brasatia.music.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object SettingsScreenComposables {
    /**
     * Draws the 18dp auto-mirrored arrow in primary text colour, labelled "back".
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回",
            modifier = Modifier.size(18.dp),
            tint = Palette.textPrimary
        )
    }
}
