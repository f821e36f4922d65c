/*
 * No-op action: invoking it does nothing and returns Unit.
 */
package com.brasatia.music.ui

internal object MyLibraryEmptyAction9 : () -> Unit {
    override fun invoke() {
    }
}
