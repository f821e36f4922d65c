/*
 * Renders the custom block-word card as one lazy-list item. It holds a single-line text field
 * bound to the caller's input state, an add button, one chip for each word in
 * prefs.localBlockWords, and a count of the built-in directory and name words from LocalBlock.
 * Adding goes through the view model, from either the keyboard Done action or the button. Each
 * chip builds its own remove action. The caller owns the input text, and the card only reads and
 * writes it.
 */
package com.brasatia.music.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brasatia.music.data.LocalBlock
import com.brasatia.music.data.Prefs

internal class BlockWordsCard(
    private val prefs: Prefs,
    private val input: MutableState<String>,
    private val vm: MusicViewModel
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        LbCard("自定义屏蔽", "命中标题、文件名、路径、歌手或专辑即屏蔽，不区分大小写") {
            BlockWordsContent()
        }
    }

    /**
     * The opt-in is required because FlowRow is marked experimental in the layout API.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    private fun ColumnScope.BlockWordsContent() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the field the leftover row width so the button keeps its own size.
            // Edits are routed through LocalBlockInputChangeLambda instead of being assigned
            // directly. Done builds a fresh AddLocalBlockWordAction on each press and invokes it.
            BasicTextField(
                value = input.value,
                onValueChange = LocalBlockInputChangeLambda(input),
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Palette.cardHigh)
                    .padding(horizontal = 12.dp, vertical = 11.dp),
                textStyle = TextStyle(color = Palette.textPrimary, fontSize = 13.sp),
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { AddLocalBlockWordAction(vm, input)() }),
                decorationBox = { innerTextField -> LocalBlockInputDecoration(input)(innerTextField) }
            )
            Spacer(Modifier.width(8.dp))
            // Passes the text as typed to addLocalBlockWord, then clears the field so the next
            // word starts empty.
            LbButton("添加", true) {
                vm.addLocalBlockWord(input.value)
                input.value = ""
            }
        }
        Spacer(Modifier.height(10.dp))
        // With no words saved, a placeholder line replaces the chip row.
        if (prefs.localBlockWords.isEmpty()) {
            Text("还没有自定义关键词。", color = Palette.textMuted, fontSize = 11.sp)
        } else {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                for (word in prefs.localBlockWords) {
                    // Each chip gets a RemoveLocalBlockWordAction built with its own word.
                    WordChip(word, RemoveLocalBlockWordAction(vm, word))
                }
            }
            Spacer(Modifier.height(6.dp))
        }
        Text(
            "内置目录词 ${LocalBlock.DEFAULT_DIR_WORDS.size} 个 · 名称词 ${LocalBlock.DEFAULT_NAME_WORDS.size} 个",
            color = Palette.textMuted,
            fontSize = 10.5.sp
        )
    }
}
