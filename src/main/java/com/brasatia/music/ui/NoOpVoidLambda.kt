/*
 * Argument-free callback that returns immediately without touching any state.
 */
package com.brasatia.music.ui

internal object NoOpVoidLambda : () -> Unit {
    override fun invoke() = Unit
}
