package com.brasatia.music.ui;

/**
 * Every navigable page; getEntries keeps declaration order, so inserting a value shifts later
 * ordinals.
 */
public enum Screen {
    HOME,
    SEARCH,
    PLAYER,
    SETTINGS,
    LOGIN,
    FAVORITES,
    PROFILE,
    HISTORY,
    /** 歌单页 */
    PLAYLIST,
    /** 平台登录页 */
    PLATFORM_LOGIN,
    /** 平台资料库页 */
    PLATFORM_LIBRARY,
    /** 本地音乐页 */
    LOCAL_MUSIC,
    /** 本地屏蔽名单页 */
    LOCAL_BLOCK,
    /** 下载历史记录页 */
    DOWNLOAD_HISTORY,
    /** 调试日志查看页 */
    DEBUG_LOG,
    /** 隐私设置页 */
    PRIVACY;
}
