/*
 * A no-argument predicate object whose invocation always returns true.
 */
package com.brasatia.music.ui

private object ResolveAlwaysAlive : () -> Boolean {
    override operator fun invoke(): Boolean = true
}
