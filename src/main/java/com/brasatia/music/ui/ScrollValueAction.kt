package com.brasatia.music.ui

import q.C0_2

private class ScrollValueAction(
    private val scroll: C0_2
) : () -> Int {

    /**
     * Reads the offset on every call, not once at construction.
     */
    override fun invoke(): Int {
        return scroll.f()
    }
}
