/*
 * No-op action: invoking it does nothing and returns Unit.
 */
package com.brasatia.music.ui

internal object MyLibraryEmptyAction4 : () -> Unit {
    override fun invoke() {
    }
}
