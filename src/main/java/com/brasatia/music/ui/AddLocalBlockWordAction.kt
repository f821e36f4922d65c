/*
 * A no-argument callback object that links the shared text state to the view model.
 */
package com.brasatia.music.ui

import androidx.compose.runtime.MutableState

/**
 * 添加屏蔽词：输入非空白则写入 vm 并清空输入框。
 */
internal class AddLocalBlockWordAction(
    private val vm: MusicViewModel,
    private val input: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        if (input.value.isNotBlank()) {
            vm.addLocalBlockWord(input.value)
            // Clearing only follows a non-blank add, so whitespace-only text stays in the field.
            input.value = ""
        }
    }
}
