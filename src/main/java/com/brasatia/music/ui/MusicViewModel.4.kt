package com.brasatia.music.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.brasatia.music.data.Api
import com.brasatia.music.data.DebugLog
import com.brasatia.music.data.MusicSource
import com.brasatia.music.data.Prefs
import com.brasatia.music.data.QualityTier
import com.brasatia.music.data.Song
import com.brasatia.music.data.StreamInfo
import java.util.concurrent.CancellationException

class MusicViewModel(app: Application) : AndroidViewModel(app) {

    private val prefs = Prefs(app)

    // =================== 取链（音质降级 + 跨源兜底） ===================

    /**
     * 取链：先按 (原源, 当前音质) 降级重试，
     * 原源全失败且开启 autoFallback，再由 其他三源按名+歌手匹配搜同一首、在候选源内按完整链降级取链。
     * 返回 (实际使用的歌曲, 流信息)：实际歌曲可能来自其他源。
     * 每次尝试前检查 isActive，用户切歌即放弃。
     */
    suspend fun resolveWithFallback(
        orig: Song,
        initQ: QualityTier,
        isActive: () -> Boolean
    ): Pair<Song, StreamInfo> {
        val chain = tierFallbackChain(initQ)
        var lastErr: Exception? = null
        // 先反复降级自己原源（即便 autoFallback=false 也得走完这一步）
        for (q in chain) {
            // 切歌放弃
            if (!isActive()) throw CancellationException("切换歌曲，放弃取链")
            try {
                DebugLog.i("RESOLVE", "取链尝试 ${orig.source.key} tier=$q")
                val info = Api.resolveStream(orig, q)
                DebugLog.i("RESOLVE", "取链成功 ${orig.source.key} tier=$q 音质=${info.quality} fmt=${info.format} enc=${info.encrypted} ekeyLen=${info.ekey.length} keyLen=${info.key.length}")
                return orig to info
            } catch (e: CancellationException) {
                throw e  // 切歌放弃：直接向外抛
            } catch (e: Exception) {
                lastErr = e
                DebugLog.e("RESOLVE", "取链失败 ${orig.source.key} tier=$q: ${e.message}")
            }
        }
        if (!prefs.autoFallback) throw lastErr ?: Exception("播放链接获取失败")
        // 跨三源兜底（autoFallback=true）：每个候选源内也按完整链降级
        for (s in listOf(MusicSource.QS, MusicSource.WY, MusicSource.KG, MusicSource.KW).filter { it != orig.source }) {
            if (!isActive()) throw CancellationException("切换歌曲，放弃兜底")
            try {
                // 在主线程提示正在切换音源
                withMain { if (isActive()) toast("全部音质失败，切换到 ${s.key} 试图播放") }
                val (_, cands) = Api.search(s, "${orig.name} ${orig.artist}", 1)
                // 跨源匹配：歌名双向包含/相等 + 歌手宽松（只比较字母和数字）
                val n = orig.name.normSongName(); val a = orig.artist.filter { it.isLetterOrDigit() }.take(4)
                val m = cands.firstOrNull { c ->
                    val cn = c.name.normSongName(); val ca = c.artist.filter { it.isLetterOrDigit() }
                    // A normalized name under 2 characters is rejected, because the two-way
                    // contains check would let it match almost any candidate.
                    val nameOk = n.length >= 2 && (cn.contains(n) || n.contains(cn) || cn == n)
                    val artOk = a.isBlank() || ca.contains(a, ignoreCase = true) ||
                        orig.artist.filter { it.isLetterOrDigit() }.contains(ca.take(4), ignoreCase = true)
                    nameOk && artOk
                } ?: continue
                var tierErr: Exception? = null
                for (q in chain) {
                    if (!isActive()) throw CancellationException("切换歌曲，放弃兜底")
                    try { return m to Api.resolveStream(m, q) }
                    catch (e: CancellationException) { throw e }
                    catch (e: Exception) { tierErr = e }
                }
                // Search or matching failures go to the outer catch and never replace lastErr, so
                // the final error may come from the original source.
                lastErr = tierErr ?: lastErr  // 该兜底源各音质都不行：记下最后的错误
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                continue
            }
        }
        throw lastErr ?: Exception("播放链接获取失败")
    }
}
