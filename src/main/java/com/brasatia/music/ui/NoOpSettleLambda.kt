/*
 * Argument-free callback whose invocation has no effect at all.
 */
package com.brasatia.music.ui

internal object NoOpSettleLambda : () -> Unit {
    override fun invoke() = Unit
}
