/*
 * Page-count provider that always reports exactly two pages.
 */
package com.brasatia.music.ui

internal object PagerPageCountLambda : () -> Int {
    override fun invoke(): Int = 2
}
