/*
 * Returns the ScrollState's current offset in pixels each time it is invoked.
 */
package com.brasatia.music.ui

import androidx.compose.foundation.ScrollState

internal class ScrollValueAction(
    private val scroll: ScrollState
) : () -> Int {

    override fun invoke(): Int {
        return scroll.value
    }
}
