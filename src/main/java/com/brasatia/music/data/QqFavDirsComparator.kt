/*
 * Compares 201 as -1, so it ties with -1 and follows any smaller dirId; for example, 5, 201, 3
 * sorts as 201, 3, 5.
 */
package com.brasatia.music.data

// 列表排序:dirId 为 201 的歌单固定排最前,其余按 dirId 升序。
class QqFavDirsComparator : Comparator<PlatformApi.QqDir> {
    override fun compare(a: PlatformApi.QqDir, b: PlatformApi.QqDir): Int {
        val la = if (a.dirId == 201L) -1L else a.dirId
        val lb = if (b.dirId == 201L) -1L else b.dirId
        return compareValues(la, lb)
    }
}
