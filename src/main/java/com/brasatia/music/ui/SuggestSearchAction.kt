/*
 * Click handler that sets the view model's query from the suggestion, then searches for that same
 * query.
 */
package com.brasatia.music.ui

import com.brasatia.music.data.Api

internal class SuggestSearchAction(
    private val vm: MusicViewModel,
    private val suggest: Api.Suggest,
) : () -> Unit {
    override fun invoke() {
        vm.query = suggest.query
        vm.searchWord(suggest.query)
    }
}
