/*
 * A text-change callback that writes each new value straight into the shared input state, with no
 * filtering.
 */
package com.brasatia.music.ui

import androidx.compose.runtime.MutableState

/**
 * 输入框内容变化时的回调，把新文本写入 input。传入 MutableState 引用。
 */
internal class LocalBlockInputChangeLambda(private val input: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        input.value = it
    }
}
