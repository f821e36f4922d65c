/*
 * Callback that accepts a MusicSource and discards it.
 */
package com.brasatia.music.ui

import com.brasatia.music.data.MusicSource

internal class PlatformAccountRowAction : (MusicSource) -> Unit {
    override fun invoke(src: MusicSource) {
        // Intentionally does nothing.
    }
}
