/*
 * A function object that ignores its argument and always returns null.
 */
package com.brasatia.music.ui

private object NullItemKey : (Any) -> Nothing? {
    override fun invoke(index: Any): Nothing? = null
}
