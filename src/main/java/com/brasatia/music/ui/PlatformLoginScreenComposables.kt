/*
 * Holds composable slots for the platform login screen. backIcon and importCookieLabel wrap
 * lambdas kept in PlatformLoginScreenLambdas. phoneLabel and codeLabel draw small muted captions.
 * Each value is built once when the object is first used, so every caller gets the same instance.
 */
package com.brasatia.music.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.unit.sp

object PlatformLoginScreenComposables {
    /**
     * The integer is the key the Compose runtime uses to tell this lambda apart, and false is
     * passed as its tracked flag.
     */
    internal val backIcon =
        composableLambdaInstance(
            -1566652524,
            false,
            PlatformLoginScreenLambdas.backIcon
        )
    internal val importCookieLabel =
        composableLambdaInstance(
            194024951,
            false,
            PlatformLoginScreenLambdas.importCookieLabel
        )
    /**
     * Shows "phone number" in 12sp muted text.
     */
    internal val phoneLabel = composableLambdaInstance(-1755622526, false) @Composable {
        Text("手机号", color = Palette.textMuted, fontSize = 12.sp)
    }
    /**
     * Shows "verification code" in the same style as phoneLabel.
     */
    internal val codeLabel = composableLambdaInstance(1029543462, false) @Composable {
        Text("验证码", color = Palette.textMuted, fontSize = 12.sp)
    }
}
