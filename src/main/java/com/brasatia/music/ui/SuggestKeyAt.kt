/*
 * Turns a per-suggestion key function into an index lookup, and the index must be within items.
 */
package com.brasatia.music.ui

import com.brasatia.music.data.Api

private class SuggestKeyAt(private val key: (Api.Suggest) -> Any?, private val items: List<Api.Suggest>) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
