/*
 * A callback bound to one fixed word, which it removes through the view model.
 */
package com.brasatia.music.ui

/**
 * 移除屏蔽词的回调：从 vm 移除对应词。
 */
internal class RemoveLocalBlockWordAction(private val vm: MusicViewModel, private val word: String) : () -> Unit {
    override fun invoke() {
        vm.removeLocalBlockWord(word)
    }
}
