/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.brasatia.music.ui

object MyLibraryContentType : (Any?) -> Any? {
    override fun invoke(any: Any?): Any? = null
}
