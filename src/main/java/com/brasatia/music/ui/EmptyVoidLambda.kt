/*
 * No-argument callback that does nothing, for places that require a handler.
 */
package com.brasatia.music.ui

internal object EmptyVoidLambda : () -> Unit {
    override fun invoke() = Unit
}
