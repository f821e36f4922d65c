/*
 * Renders a full-screen, scrollable privacy-policy page. A fixed header row holds a back button
 * and the title. Below it is a scrolling column of titled sections, each built by the private
 * PolicySection helper. The only state kept here is the remembered scroll position. Going back is
 * left to the caller's onBack lambda, and all colours come from Palette.
 */
package com.brasatia.music.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Draws one title above its body paragraph. The trailing 18dp spacer is the gap between
 * consecutive sections, so callers add no spacing of their own. Newline characters in body show as
 * line breaks within the same section.
 */
@Composable
private fun PolicySection(title: String, body: String) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(title, color = Palette.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(5.dp))
        // The 20sp line height on 12.5sp text keeps wrapped lines apart in long paragraphs.
        Text(body, color = Palette.textSecondary, fontSize = 12.5.sp, lineHeight = 20.sp)
        Spacer(Modifier.height(18.dp))
    }
}

@Composable
fun PrivacyScreen(
    onBack: () -> Unit,
) {
    // The background is set before statusBarsPadding, so the page colour also fills the area
    // behind the status bar while the content starts below it.
    Column(modifier = Modifier.fillMaxSize().background(Palette.bg).statusBarsPadding()) {
        // The header sits outside the scrolling column, so the back button stays visible however
        // far the policy is scrolled.
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 8.dp, top = 6.dp, end = 20.dp, bottom = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
            Text("隐私政策", color = Palette.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        // In a Column, fillMaxSize takes only the height left under the header. Because padding
        // and navigationBarsPadding come after verticalScroll, they pad the scrolled content
        // rather than the viewport, so the last lines can scroll clear of the navigation bar.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).navigationBarsPadding(),
        ) {
            Spacer(Modifier.height(8.dp))
            // The smaller size and tertiary colour set this line apart from section text.
            Text("生效日期：2026-11-08", color = Palette.textTertiary, fontSize = 11.5.sp)
            Spacer(Modifier.height(14.dp))
            // Sections appear in call order, each as a title string followed by a body string.
            PolicySection("一句话说明", "星海音乐是本地优先的播放器。解密、歌词、收藏和平台登录凭证都在你的手机上处理；只有在获取播放链接（取链）时，请求会经过我们的服务器。星海账号的收藏同步、版本更新检查也会连接我们的服务器。如果你自己打开了「第三方调用」，其它应用可以在你允许的范围内使用这些收藏能力。")
            PolicySection("我们处理哪些信息", "1. 平台登录凭证（Cookie / Token）：只保存在本机，使用系统级加密存储；用于以你的身份读取你自己的歌单、收藏，不会上传。\n2. 星海账号：如果你主动注册登录，我们保存账号标识、昵称、头像和你主动收藏的歌曲，用于多设备同步。\n3. 播放与搜索：搜索词和歌曲 ID 直接发往对应平台官方接口，我们不记录、不转存。\n4. 本地音乐：只读取你授权的音频文件，用于本地播放与标签写入。\n5. 第三方调用记录：如果你打开了「第三方调用」，每次调用只在你的手机上留下一条调试记录（平台、歌曲 ID、结果），不含 Cookie / Token，也不会上传。")
            PolicySection("第三方调用（默认关闭，需要你主动开启）", "开启后，经我们授权的合作应用可以在你已登录的星海账号和平台账号上：查询某首歌是否已收藏、代为收藏或取消收藏、读取该平台的收藏列表。\n这类请求由对方在你手机上发起，星海只用你已有的登录状态在本地执行，不会把凭证交给对方，也不会主动把你的歌单或收藏推送给任何应用。对方能做什么，取决于它自己的功能，星海无法代表它收集了什么。\n关闭开关后，星海立即不再响应任何外部请求；此前已经发生的收藏或取消不会因此回滚。\n为了判断调用方是否有权限，App 会定期向我们的服务器拉取一份授权名单，这个请求只包含 IP 地址、App 版本与请求时间，不含你的账号信息。")
            PolicySection("取链请求会经过我们的服务器", "播放一首歌时，App 会把「平台、歌曲 ID、音质、请求标识」发到我们的取链接口，由服务器向对应平台换取播放地址。这个请求会经过我们的服务器，因此服务器会记录：\n· IP 地址、请求时间\n· 平台、歌曲 ID、音质档位、App 版本\n· 必要的设备与网络信息（设备型号、系统版本、网络类型）\n用途仅限：换取播放地址、排查播放失败、防滥用与限流。这些日志不用于广告画像，也不会拿来和你的星海账号身份做关联（除非你主动反馈问题并提供大致时间点）。\n除取链以外的环节——解密、歌词、搜索、收藏、平台凭证——都在本机完成。")
            PolicySection("我们不做什么", "不接入广告 SDK、不接入第三方统计 / 画像 SDK；不读取通讯录、短信、位置；不出售、不共享你的个人信息；不在后台偷偷上传你的歌单或收听记录。")
            PolicySection("权限用途", "通知权限：显示播放控制与蓝牙歌词，拒绝也能正常播放。\n读取音频：扫描本地音乐，仅在你主动进入「本地音乐」时使用。\n网络：搜索、取播放链接、歌词、账号同步与更新检查。")
            PolicySection("第三方平台接口", "播放与搜索会访问网易云音乐、QQ 音乐、酷狗音乐、酷我音乐、汽水音乐等平台的官方接口，适用各平台自己的隐私政策。我们只做协议对接，不存储你的账号密码，也不代你注册任何平台账号。")
            PolicySection("数据保存与删除", "平台登录凭证与本地缓存可在「设置 → 平台登录 / 存储」里随时清除；「设置 → 第三方调用」的开关状态只保存在本机，关掉即停止响应外部请求；星海账号可在「我的 → 账号」退出登录，退出后本机不再保留登录态；如需删除账号及收藏数据，可通过下方联系方式申请，我们会在 7 个工作日内处理。")
            PolicySection("未成年人", "本应用不面向 14 周岁以下儿童单独提供服务。若你是未成年人，请在监护人指导下使用。")
            PolicySection("政策更新与联系", "政策有实质变化时会在应用内提示。对本政策有疑问，可通过「设置 → 关于」里的反馈渠道联系我们。")
            // These bottom spacers leave room around the footer at the end of the scroll.
            Spacer(Modifier.height(26.dp))
            Text("星海音乐", modifier = Modifier.fillMaxWidth(), color = Palette.textTertiary, fontSize = 11.sp)
            Spacer(Modifier.height(24.dp))
        }
    }
}
