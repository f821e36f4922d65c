/*
 * Renders one lazy-list item: a card of default local-audio blocking settings. Each toggle and
 * chip reads its current value from prefs and sends changes through the matching vm setter. The
 * card keeps no state of its own, so what it shows follows prefs on each recomposition.
 */
package com.brasatia.music.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brasatia.music.data.LocalBlock
import com.brasatia.music.data.Prefs

internal class DefaultRulesItem(
    val prefs: Prefs,
    val vm: MusicViewModel,
) {
    /**
     * The opt-in is required because FlowRow is an experimental layout API.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    operator fun LazyItemScope.invoke() {
        LbCard("默认屏蔽规则", "标准档：短音频 + 系统/应用目录 + 录音语音关键词") {
            LbToggle(
                label = "启用默认屏蔽",
                sub = "关掉后本地音频全部显示；手动屏蔽的歌曲仍然生效",
                on = prefs.localBlockEnabled,
                onToggle = { vm.setLocalBlockEnabled(it) },
            )
            Spacer(Modifier.height(6.dp))
            Text("短音频阈值", color = Palette.textSecondary, fontSize = 12.5.sp)
            Spacer(Modifier.height(7.dp))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                LocalBlock.SHORT_OPTIONS.forEach { sec ->
                    val label = if (sec == 0) "关闭" else "$sec 秒"
                    // A chip is marked selected when its value equals the stored threshold, and a
                    // tap stores that value through the vm.
                    PickChip(label, prefs.localBlockShortSec == sec) { vm.setLocalBlockShortSec(sec) }
                }
            }
            Spacer(Modifier.height(4.dp))
            Text(
                "时长小于阈值的音频会被屏蔽；媒体库还没解析出时长的不算，避免误伤。",
                color = Palette.textMuted, fontSize = 10.5.sp, lineHeight = 15.sp
            )
            Spacer(Modifier.height(6.dp))
            LbToggle(
                label = "系统与应用目录",
                sub = "Ringtones / Notifications / Alarms / 录音 / 微信 QQ 语音 / 缓存目录",
                on = prefs.localBlockDirs,
                onToggle = { vm.setLocalBlockDirs(it) },
            )
            LbToggle(
                label = "名称关键词",
                sub = "录音、语音、微信、未命名、提示音、ringtone、AUD_、REC_ 等",
                on = prefs.localBlockKeywords,
                onToggle = { vm.setLocalBlockKeywords(it) },
            )
            // The hint text warns that this strictest rule can block a few valid files.
            LbToggle(
                label = "无信息杂项（严格档）",
                sub = "IS_MUSIC=0 且既无歌手也无专辑的音频也屏蔽，可能误伤少量文件",
                on = prefs.localBlockNoMeta,
                onToggle = { vm.setLocalBlockNoMeta(it) },
            )
            Spacer(Modifier.height(8.dp))
            // Restoring the rules is a single vm call; this card never changes the toggles
            // directly.
            LbButton("恢复默认规则") { vm.resetLocalBlockRules() }
        }
    }
}
