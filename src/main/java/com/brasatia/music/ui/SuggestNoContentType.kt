/*
 * Returns null for any item, so every item shares one content type.
 */
package com.brasatia.music.ui

private class SuggestNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
