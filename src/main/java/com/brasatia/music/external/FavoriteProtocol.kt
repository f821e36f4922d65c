package com.brasatia.music.external

import com.brasatia.music.data.MusicSource

/**
 * 外部收藏/取消收藏的协议常量与入参归一。
 * 平台写回只支持 WY / KG / QQ。
 */
object FavoriteProtocol {
    const val VERSION = 1

    // —— 动作（action）——
    const val ACTION_ADD = "add"        // 加收藏/收藏
    const val ACTION_REMOVE = "remove"  // 取消收藏
    const val ACTION_TOGGLE = "toggle"  // 切换（未指定 action 时的默认）

    // —— 目标端（target）——
    const val TARGET_BRASATIA = "brasatia"   // 只操作星海本地收藏
    const val TARGET_PLATFORM = "platform" // 只操作平台收藏（写回网易/酷狗/QQ）
    const val TARGET_BOTH = "both"         // 默认：两边都写

    /** 是否支持**平台写回**：仅 WY / KG / QQ。 */
    fun canWrite(source: MusicSource): Boolean = source == MusicSource.WY || source == MusicSource.KG || source == MusicSource.QQ

    /**
     * Any target other than platform or brasatia wants both sides. A side whose allowed flag is
     * false is dropped, so the list can be empty. BRASATIA always comes before PLATFORM.
     */
    fun sidesOf(target: String, brasatiaAllowed: Boolean, platformAllowed: Boolean): List<Side> {
        val wantX = target != TARGET_PLATFORM
        val wantP = target != TARGET_BRASATIA
        val list = ArrayList<Side>(2)
        if (wantX && brasatiaAllowed) list.add(Side.BRASATIA)
        if (wantP && platformAllowed) list.add(Side.PLATFORM)
        return list
    }

    /** 把外部入参归一成 add/remove/toggle。大小写/别名不敏感；无法识别一律当 toggle。 */
    fun actionOf(raw: String?): String =
        when (raw?.trim()?.lowercase()) {
            // Null maps to toggle here. A blank string trims to empty and falls to the else
            // branch, which is also toggle.
            null -> ACTION_TOGGLE
            "add", "like", "fav", "favorite", "收藏", "喜欢" -> ACTION_ADD
            "remove", "unlike", "unfav", "unfavorite", "取消收藏", "不喜欢" -> ACTION_REMOVE
            else -> ACTION_TOGGLE
        }

    /** 入参平台字符串 → [MusicSource]；未知返回 null。 */
    fun platformOf(raw: String?): MusicSource? =
        when (raw?.trim()?.lowercase()) {
            "wy", "wangyi", "网易", "网易云", "netease", "163" -> MusicSource.WY
            "kg", "kugou", "酷狗" -> MusicSource.KG
            "qs", "qishui", "douyin", "抖音", "汽水" -> MusicSource.QS
            "qq", "tencent", "qqmusic", "qq音乐" -> MusicSource.QQ
            "kw", "kuwo", "酷我" -> MusicSource.KW
            else -> null
        }

    /**
     * Null, blank or unknown input falls back to both sides.
     */
    fun targetOf(raw: String?): String =
        when (raw?.trim()?.lowercase()) {
            "brasatia", "xh", "星海", "星海账号" -> TARGET_BRASATIA
            "platform", "plat", "平台", "平台账号" -> TARGET_PLATFORM
            else -> TARGET_BOTH
        }

    /** 状态缓存 key，形如 wy:12345。KG 的 id 转成小写。 */
    fun favKey(source: MusicSource, id: String): String =
        "${source.key}:${if (source == MusicSource.KG) id.lowercase() else id}"

    /** 目标状态：add→true / remove→false / toggle→取反当前值；其它动作返回 null。 */
    fun likeOf(action: String, current: Boolean): Boolean? = when (action) {
        ACTION_ADD -> true
        ACTION_REMOVE -> false
        // Toggle depends on the caller's current state, e.g. current true gives false.
        ACTION_TOGGLE -> !current
        else -> null
    }

    enum class Side { BRASATIA, PLATFORM }
}
