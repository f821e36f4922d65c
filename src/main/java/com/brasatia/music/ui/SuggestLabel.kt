/*
 * Returns a suggestion's label as a String, for any (Api.Suggest) -> String parameter.
 */
package com.brasatia.music.ui

import com.brasatia.music.data.Api

private class SuggestLabel : (Api.Suggest) -> String {
    override fun invoke(it: Api.Suggest) = it.label
}
