/*
 * A decoration wrapper for a text field that shows a hint only while the shared input is blank.
 */
package com.brasatia.music.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

/**
 * 输入框的装饰 content。input 被引用。
 * 输入为空白时显示占位文字，类似 placeholder。
 */
internal class LocalBlockInputDecoration(private val input: MutableState<String>) {
    @Composable
    operator fun invoke(inner: @Composable () -> Unit) {
        if (input.value.isBlank()) {
            Text("输入关键词，如 语音 / 广告 / 某目录名", color = Palette.textMuted, fontSize = 12.sp)
        }
        // The inner field is drawn in every case, with or without the hint, so typing keeps
        // working.
        inner()
    }
}
