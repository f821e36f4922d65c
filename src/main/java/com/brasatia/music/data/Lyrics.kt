/*
 * Turns KRC, YRC and LRC lyric text into lists of LyricLine sorted by start time, with per-word
 * timing where the format has it, then supports playback. indexAt finds the line to highlight by
 * binary search over startMs, and progressOf reports how much of that line has been sung.
 * Romanization and translation LRC go through parseLrc and are attached to parsed lines by nearest
 * time, falling back to file order. The toLrc functions write lines or their sub-texts back out as
 * LRC. Both indexAt and the matching loop in attachByLrc depend on the sorted order every parser
 * returns.
 */
package com.brasatia.music.data

/** 歌词逐字工具:解析 KRC / YRC / LRC,并按时间给出逐字进度 */
object Lyrics {

    // [开始ms,时长ms] 后接词 <字起始,字时长,偏移>字
    private val krcLine = Regex("^\\[(\\d+),(\\d+)\\](.*)$")
    // KRC 逐字:<start,dur,offset>字
    private val krcWord = Regex("<(\\d+),(\\d+),-?\\d+>([^<]*)")
    // LRC:[mm:ss.xx]文本
    // 一行可有多个时间标签共用其后的文本:文本在前瞻里取,不吞掉后面的标签
    private val lrcLine = Regex("\\[(\\d{1,2}):(\\d{2})(?:[.:](\\d{1,3}))?](?=(?:\\[\\d{1,2}:\\d{2}(?:[.:]\\d{1,3})?])*(.*))")
    private val metaLine = Regex("")

    /** 解析 KRC 文本 → 带逐字数据的歌词行 */
    fun parseKrc(content: String, unifyLineStart: Boolean = false): List<LyricLine> =
        content.lines().mapNotNull { rawLine ->
            val line = rawLine.trim()
            // Lines without a leading [start,dur] header, such as metadata tags, are dropped.
            val m = krcLine.find(line) ?: return@mapNotNull null
            val start = m.groupValues[1].toLongOrNull() ?: return@mapNotNull null
            // An unparsable duration becomes 0, which progressOf treats as "fully sung once
            // started" when the line has no words.
            val dur = m.groupValues[2].toLongOrNull() ?: 0L
            val body = m.groupValues[3]

            fun rawWords(): List<Triple<Long, Long, String>> =
                krcWord.findAll(body).map {
                    Triple(
                        it.groupValues[1].toLongOrNull() ?: 0L,
                        it.groupValues[2].toLongOrNull() ?: 0L,
                        it.groupValues[3],
                    )
                }.toList()
            val plain = rawWords()
            // With no word tags, the line text is the body with any stray tags removed, and words
            // stays empty.
            val text = if (plain.isNotEmpty()) {
                plain.joinToString("") { it.third }
            } else {
                body.replace(Regex("<\\d+,\\d+,-?\\d+>"), "").trim()
            }
            if (text.isBlank()) return@mapNotNull null

            // 首字时间偏离整行超过 300ms(或要求统一)时,逐字时间视为相对行起点的偏移
            val firstWordStart = plain.firstOrNull()?.first ?: 0L
            // Example: start=10000, dur=3000, first word at 0 gives 0 < 9700, so the shift is
            // 10000 and that word lands at 10000. A first word at 10200 lies within the window and
            // is kept as absolute time.
            val wordShiftMs = if (unifyLineStart ||
                firstWordStart > start + dur + 300 || firstWordStart < start - 300
            ) start else 0L
            val words = plain.map { (s, d, t) -> LyricWord(wordShiftMs + s, d, t) }
            // A line with an empty words list makes progressOf fall back to the line's own start
            // and duration.
            LyricLine(start, dur, text, words)
        }.sortedBy { it.startMs }

    /** 解析 LRC(无逐字) */
    fun parseLrc(content: String): List<LyricLine> =
        content.lines().flatMap { raw ->
            lrcLine.findAll(raw).mapNotNull { m ->
                val min = m.groupValues[1].toLongOrNull() ?: return@mapNotNull null
                val sec = m.groupValues[2].toLongOrNull() ?: return@mapNotNull null
                val fracRaw = m.groupValues[3]
                // Fraction digits are scaled to milliseconds by length. Example: "5" becomes 500,
                // "50" becomes 500, "500" becomes 500, and "[01:02.5]" yields 62500.
                val frac = when (fracRaw.length) {
                    0 -> 0L
                    1 -> fracRaw.toLong() * 100
                    2 -> fracRaw.toLong() * 10
                    else -> fracRaw.take(3).toLong()
                }
                // Group 4 is captured inside the lookahead, so "[00:01.00][00:05.00]Hi" yields two
                // lines that share the text "Hi".
                val text = m.groupValues[4].trim()
                if (text.isBlank()) null else LyricLine(min * 60_000 + sec * 1_000 + frac, 0L, text)
            }
        }.sortedBy { it.startMs }

    /**
     * 解析 yrc 逐字格式:
     * [start,dur](字起始,字时长,偏移)字...
     * 首字时间与整行时间相差超过 2 秒时,逐字时间视为相对行起点的偏移。
     */
    fun parseYrc(content: String): List<LyricLine> {
        // YRC differs from KRC only in wrapping word timing in parentheses instead of angle
        // brackets.
        val lineRe = Regex("^\\[(\\d+),(\\d+)\\](.*)$")
        val wordRe = Regex("\\((\\d+),(\\d+),-?\\d+\\)([^()]*)")
        return content.lines().mapNotNull { raw ->
            val line = raw.trim()
            val header = lineRe.find(line) ?: return@mapNotNull null
            val start = header.groupValues[1].toLongOrNull() ?: return@mapNotNull null
            val dur = header.groupValues[2].toLongOrNull() ?: 0L
            val body = header.groupValues[3]
            fun rawWords(): List<Triple<Long, Long, String>> =
                wordRe.findAll(body).map {
                    Triple(
                        it.groupValues[1].toLongOrNull() ?: 0L,
                        it.groupValues[2].toLongOrNull() ?: 0L,
                        it.groupValues[3],
                    )
                }.toList()
            val plain = rawWords()
            val text = if (plain.isNotEmpty()) {
                plain.joinToString("") { it.third }
            } else {
                wordRe.replace(body, "")
            }.trim()
            if (text.isBlank()) return@mapNotNull null
            val firstWordStart = plain.firstOrNull()?.first ?: 0L
            // Uses a 2000 ms window and has no unify option. Example: start=5000, dur=1000, first
            // word 300 gives 300 < 3000, so words shift by 5000.
            val wordShiftMs =
                if (firstWordStart > start + dur + 2_000 || firstWordStart < start - 2_000) start else 0L
            val words = plain.map { (s, d, t) -> LyricWord(wordShiftMs + s, d, t) }
            LyricLine(start, dur, text, words)
        }.sortedBy { it.startMs }
    }

    /** 0..1 当前行已唱进度 */
    fun progressOf(line: LyricLine, posMs: Long): Float {
        if (line.words.isEmpty()) {
            // With no words and no duration, progress jumps from 0 to 1 at startMs.
            if (line.durMs <= 0) return if (posMs >= line.startMs) 1f else 0f
            return ((posMs - line.startMs).toFloat() / line.durMs).coerceIn(0f, 1f)
        }
        // Progress is weighted by character count. Example: "ab"(0,100) and "c"(100,100) at pos
        // 150 give sung = 2 + 0.5 = 2.5 of 3, which is about 0.83.
        val total = line.words.sumOf { it.text.length }.coerceAtLeast(1)
        var sung = 0f
        for (w in line.words) {
            val len = w.text.length
            if (posMs >= w.startMs + w.durMs) {
                sung += len.toFloat()
                continue
            }
            // Words are expected in time order, so the loop stops at the first word that has not
            // started.
            if (posMs <= w.startMs) break
            // A zero-length word that has started counts as fully sung.
            val frac = if (w.durMs > 0) (posMs - w.startMs).toFloat() / w.durMs else 1f
            sung += frac.coerceIn(0f, 1f) * len
        }
        return (sung / total).coerceIn(0f, 1f)
    }

    /** 把逐行罗马音/翻译 LRC 按时间最近匹配附到歌词行 */
    fun attachRoma(lines: List<LyricLine>, romaLrc: String): List<LyricLine> =
        attachByLrc(lines, romaLrc, { it.roma }, { l, t -> l.copy(roma = t) })

    fun attachTrans(lines: List<LyricLine>, transLrc: String): List<LyricLine> =
        attachByLrc(lines, transLrc, { it.trans }, { l, t -> l.copy(trans = t) })

    private fun attachByLrc(
        lines: List<LyricLine>,
        lrc: String,
        getSub: (LyricLine) -> String,
        withSub: (LyricLine, String) -> LyricLine,
    ): List<LyricLine> {
        // With nothing to attach, the input list is returned unchanged.
        if (lines.isEmpty() || lrc.isBlank()) return lines
        val transRows = cleanRows(lrc)
        if (transRows.isEmpty()) return lines

        // Only non-meta lines count toward the half-matched test and the ratio test below.
        val originalIndexes = lines.mapIndexedNotNull { index, line ->
            index.takeIf { !isMeta(line.text) }
        }
        val actual = originalIndexes.size
        if (actual == 0) return lines

        // 按时间最近匹配,容差 1.2 秒
        val matchedLines = lines.map { line ->
            if (getSub(line).isNotBlank() || isMeta(line.text)) return@map line
            var best = ""
            // Starting at 1200 with a strict < comparison means a row exactly 1200 ms away is
            // never taken.
            var bestDelta = 1_200L
            for ((time, text) in transRows) {
                val delta = kotlin.math.abs(time - line.startMs)
                if (delta < bestDelta) {
                    best = text
                    bestDelta = delta
                }
                // Rows are sorted by time, so once one is past the tolerance window no later row
                // can be closer.
                if (time > line.startMs + 1_200) break
            }
            // A sub-text identical to the line's own text is not attached.
            if (best.isNotBlank() && best != line.text) withSub(line, best) else line
        }
        val matchedCount = matchedLines.count { getSub(it).isNotBlank() }
        // The count includes sub-texts that were present before matching. Reaching half of the
        // non-meta lines ends the work here.
        if (matchedCount * 2 >= actual) return matchedLines

        // 时间匹配不足半数且行数相近时,按顺序回补
        val ratio = transRows.size.toFloat() / actual
        // Example: 10 lines with 12 rows gives 1.2, which falls inside the range, so the order
        // fallback runs.
        if (ratio !in 0.5f..1.6f) return matchedLines

        // cursor starts at row 0 and advances once per unfilled non-meta line, so rows are handed
        // out in file order.
        var cursor = 0
        return lines.map { line ->
            if (isMeta(line.text) || getSub(line).isNotBlank()) return@map line
            val text = transRows.getOrNull(cursor)?.second ?: ""
            cursor++
            if (text.isBlank() || text == line.text) line else withSub(line, text)
        }
    }

    /** 把 LRC 解析为按时间排序的 (时间, 文本) 行,去掉元信息行。 */
    private fun cleanRows(lrc: String): List<Pair<Long, String>> =
        parseLrc(lrc)
            .map { it.startMs to it.text }
            .filter { !isMeta(it.second) }
            .sortedBy { it.first }

    private fun isMeta(text: String): Boolean = text.isBlank() || metaLine.matches(text)

    /** 当前应高亮的行索引(容差 120ms) */
    fun indexAt(lines: List<LyricLine>, posMs: Long): Int {
        if (lines.isEmpty()) return -1
        var lo = 0
        var hi = lines.size - 1
        // When posMs + 120 is before every line, res stays 0 and the first line is returned, not
        // -1.
        var res = 0
        while (lo <= hi) {
            val mid = (lo + hi) / 2
            // The 120 ms lead highlights a line slightly before its start time.
            if (lines[mid].startMs <= posMs + 120) {
                res = mid
                lo = mid + 1
            } else {
                hi = mid - 1
            }
        }
        return res
    }

    /** 导出为 LRC 文本(按行级时间) */
    fun toLrc(lines: List<LyricLine>): String {
        if (lines.isEmpty()) return ""
        return buildString {
            lines.forEach { line ->
                // 时间按 10ms 截断为 mm:ss.xx
                val cs = (line.startMs / 10).coerceAtLeast(0L)
                val m = (cs / 6000).toInt()
                val s = ((cs % 6000) / 100).toInt()
                val cc = (cs % 100).toInt()
                append("[%02d:%02d.%02d]".format(m, s, cc))
                // Embedded line breaks are flattened so each entry stays on one LRC line.
                val text = line.text.replace("\r", "").replace("\n", " ")
                append(text)
                // Each entry ends in CRLF, and the trimEnd after the loop drops the final one.
                append("\r\n")
            }
        }.trimEnd('\r', '\n')
    }

    /** 把副文本(翻译/罗马音)导出为 LRC,没有副文本的行跳过。 */
    private fun toLrcSelected(
        lines: List<LyricLine>,
        getSub: (LyricLine) -> String,
    ): String {
        if (lines.isEmpty()) return ""
        return buildString {
            lines.forEach { line ->
                val sub = getSub(line)
                // Lines without this sub-text are left out, so the output can have fewer entries
                // than lines.
                if (sub.isBlank()) return@forEach
                // 按行起始时间写时间戳
                val cs = (line.startMs / 10).coerceAtLeast(0L)
                val m = (cs / 6000).toInt()
                val s = ((cs % 6000) / 100).toInt()
                val cc = (cs % 100).toInt()
                append("[%02d:%02d.%02d]".format(m, s, cc))
                append(sub.replace("\r", "").replace("\n", " "))
                append("\r\n")
            }
        }.trimEnd('\r', '\n')
    }

    /** 导出罗马音：有罗马音才写，可作逐行 lrc。 */
    fun toRomaLrc(lines: List<LyricLine>): String = toLrcSelected(lines) { it.roma }

    /** 导出翻译：有翻译才写，可作逐行 lrc。 */
    fun toTransLrc(lines: List<LyricLine>): String = toLrcSelected(lines) { it.trans }
}
