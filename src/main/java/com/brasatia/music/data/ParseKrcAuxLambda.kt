/*
 * Maps an index to the row's string, which is empty when optString finds nothing.
 */
package com.brasatia.music.data

import org.json.JSONArray

/** 按下标取 row 中的字符串。 */
class ParseKrcAuxLambda(private val row: JSONArray) : (Int) -> CharSequence {
    override fun invoke(it: Int): CharSequence = row.optString(it)
}
