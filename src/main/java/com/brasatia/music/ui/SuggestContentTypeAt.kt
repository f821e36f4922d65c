/*
 * Adapts a per-suggestion content-type function into an index lookup over a fixed list.
 */
package com.brasatia.music.ui

import com.brasatia.music.data.Api

private class SuggestContentTypeAt(
    private val contentType: (Api.Suggest) -> Any?,
    private val items: List<Api.Suggest>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
