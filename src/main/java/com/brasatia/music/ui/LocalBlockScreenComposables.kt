/*
 * Holds the fixed pieces of the blocked-audio screen as composable lambdas kept in object vals, so
 * each is created once and passed around by reference. These are two icons, notes about blocking
 * rules, a missing-permission card and a spacer. Most take LazyItemScope so they can go straight
 * into a lazy list item.
 */
package com.brasatia.music.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object LocalBlockScreenComposables {
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.ArrowBack, "返回", Modifier.size(22.dp), Palette.textPrimary)
    }

    internal val rescanIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Refresh, "重新扫描", Modifier.size(20.dp), Palette.textSecondary)
    }

    /** Takes LazyItemScope so it can be passed as item content. */
    internal val defaultRulesNote: @Composable LazyItemScope.() -> Unit = {
        Text(
            "默认会挡掉铃声、通知音、录音、语音消息与缓存片段。每条规则都能单独关；被误伤的歌在下方点「加回来」即可，之后不再被自动屏蔽。",
            color = Palette.textMuted, fontSize = 11.5.sp, lineHeight = 17.sp
        )
    }

    /**
     * Unlike its neighbours, this takes ColumnScope rather than LazyItemScope, because
     * permissionCard hands it to LbCard as the third argument, so its receiver type must fit what
     * that parameter accepts.
     */
    internal val permissionNote: @Composable ColumnScope.() -> Unit = {
        Text(
            "授予「读取音频」权限后才能扫描并查看被屏蔽的音频。规则设置仍会保存，授权后自动生效。",
            color = Palette.textSecondary, fontSize = 12.sp, lineHeight = 17.sp
        )
    }

    /**
     * Passes a title and null as the second argument to LbCard; its LazyItemScope receiver lets
     * the card sit in the same list as the notes.
     */
    internal val permissionCard: @Composable LazyItemScope.() -> Unit = {
        // The card body is permissionNote, so the permission wording is edited there.
        LbCard("需要媒体权限", null, permissionNote)
    }

    internal val emptyNote: @Composable LazyItemScope.() -> Unit = {
        Text(
            "当前没有被屏蔽的音频。可以在本地音乐列表的「更多」菜单里屏蔽某一首。",
            color = Palette.textMuted, fontSize = 11.5.sp, lineHeight = 17.sp
        )
    }

    /**
     * Draws nothing but a fixed 24 dp vertical gap, shaped as a list item.
     */
    internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }
}
