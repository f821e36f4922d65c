/*
 * Rewrites the tags of an audio file by building a new metadata header in memory and streaming the
 * untouched audio bytes from the source into a temporary file, which then replaces the original.
 * sniff picks the container from its signature bytes, and write sends the file to the MP3, FLAC or
 * M4A writer. Each writer parses just enough of the source to find where the audio starts, builds
 * the new header bytes and passes a list of Part spans to assemble. readLyrics and describe reuse
 * the same header parsers but only scan the file. write, readLyrics and describe catch every
 * Throwable and return false, an empty string or a fixed failure text.
 */
package com.brasatia.music.data

import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Writes metadata (title/artist/album + lyrics) directly into audio files via stream
 * rewrite — no full-file memory load. Supports MP3 (ID3v2.3), FLAC (Vorbis comment +
 * PICTURE blocks), M4A (ilst). Unsupported container types or parse anomalies just
 * return false and the original file is kept.
 */
object TagWriter {

    /** Which items should be written into the file. */
    data class Opts(val lyric: Boolean = true, val trans: Boolean = true,
                    val roma: Boolean = false, val cover: Boolean = true)

    /**
     * Result of sniffing: the container label, empty when unknown, and the byte offset where the
     * container begins. That offset is nonzero only for FLAC or M4A behind a leading ID3 tag; it
     * is 0 for plain files and for MP3.
     */
    private data class Sniff(val container: String, val id3Len: Int)
    /** A span of the output file: either an in-memory blob or a byte range copied from the source. */
    private sealed class Part { data class Bytes(val data: ByteArray) : Part(); data class Raw(val src: File, val from: Long, val to: Long) : Part() }
    /**
     * One MP4 box inside a byte array: start and end are array offsets with end exclusive, and hdr
     * is the header length, 8 normally or 16 when a 64-bit size follows the type.
     */
    private data class Mp4Box(val type: String, val start: Int, val end: Int, val hdr: Int)

    /**
     * Box types that walkChunkOffsets descends into to reach stco and co64 tables; meta is listed
     * because its children follow a 4-byte version/flags field, which the walker skips.
     */
    private val CONTAINERS = setOf("moov", "trak", "mdia", "minf", "stbl", "edts", "udta", "dinf", "mvex", "meta")

    /** Detect container type for a file (by magic bytes; extension is unreliable). Empty when unknown. */
    fun containerOf(file: File): String = sniff(file).container

    /**
     * Builds a one-line diagnostic of the container, tag presence and lyric length; the checks are
     * substring searches over raw bytes, so they report that a frame ID or key appears somewhere,
     * not that it parses.
     */
    fun describe(file: File): String = try {
        val s = sniff(file); val sb = StringBuilder("container=${s.container} id3=${s.id3Len} size=${file.length()}")
        RandomAccessFile(file, "r").use { src ->
            when (s.container) {
                "mp3" -> { val head = ByteArray(10); src.readFully(head)
                    // The tag read is capped at 8 MiB so a corrupt size field can't force a huge
                    // allocation; a size of 10 or less means a header with no frames.
                    val n = (id3v2Size(head) ?: 0).coerceAtMost(8 * 1024 * 1024)
                    if (n > 10) { val b = ByteArray(n); src.seek(0); src.readFully(b); val t = String(b, Charsets.ISO_8859_1)
                        sb.append(" TIT2=${t.contains("TIT2")} TPE1=${t.contains("TPE1")}")
                        sb.append(" APIC=${t.contains("APIC")} USLT=${t.contains("USLT")}") } }
                "flac" -> { var off = s.id3Len.toLong(); val b0 = ByteArray(4); src.seek(off); src.readFully(b0); off += 4
                    var hasVorbis = false; var hasTitle = false; var hasPic = false
                    while (off + 4 <= src.length()) { src.seek(off); val hd = ByteArray(4); src.readFully(hd)
                        val type = hd[0].toInt() and 0x7f; val last = hd[0].toInt() and 0x80 != 0
                        val len = ((hd[1].toInt() and 0xff) shl 16) or ((hd[2].toInt() and 0xff) shl 8) or (hd[3].toInt() and 0xff)
                        // A block that runs past the end of the file ends the scan rather than
                        // throwing.
                        if (off + 4 + len > src.length()) break
                        if (type == 4) { hasVorbis = true
                            // Only bodies from 1 byte to 4 MiB are loaded to look for a title key,
                            // so a larger Vorbis block reports vorbis=true with title=false.
                            if (len in 1..4 * 1024 * 1024) { val blk = ByteArray(len); src.readFully(blk); hasTitle = String(blk, Charsets.UTF_8).contains("TITLE=", ignoreCase = true) } }
                        if (type == 6) hasPic = true
                        off += 4 + len; if (last) break }
                    sb.append(" vorbis=$hasVorbis title=$hasTitle picture=$hasPic") }
                "m4a" -> { val body = ByteArray((src.length() - s.id3Len).toInt().coerceAtMost(8 * 1024 * 1024)); src.seek(s.id3Len.toLong()); src.readFully(body); val t = String(body, Charsets.ISO_8859_1)
                    sb.append(" nam=${t.contains("\u00A9nam")} covr=${t.contains("covr")}")
                    sb.append(" lyr=${t.contains("\u00A9lyr")}") }
            } }
        // readLyrics reopens and re-sniffs the file; for M4A it returns an empty string, so
        // lyricLen is 0 there.
        sb.append(" lyricLen=${readLyrics(file).length}"); sb.toString()
    } catch (e: Throwable) {
        "describe=失败"
    }

    /** Read existing lyrics from the file via a streaming scan (no full-file memory blob).
     *  Best-effort; returns "" on any parse anomaly. */
    fun readLyrics(file: File): String = try {
        val s = sniff(file)
        RandomAccessFile(file, "r").use { src ->
            when (s.container) {
                "mp3" -> {
                    val head = ByteArray(10); src.readFully(head)
                    // Only MP3 reaches here, with id3Len 0, so the tag is read from offset 0; it
                    // is capped at 8 MiB, and readMp3Lyric bounds every frame by the buffer
                    // actually read.
                    val len = (id3v2Size(head) ?: 0).coerceAtMost(8 * 1024 * 1024)
                    if (len <= 10) ""
                    else { val body = ByteArray(len); src.seek(0); src.readFully(body); readMp3Lyric(body) }
                }
                "flac" -> readFlacLyricStream(src, s.id3Len.toLong())
                else -> ""
            }
        }
    } catch (e: Throwable) {
        ""
    }

    /** Write metadata + lyrics via stream rewrite (no full-file load). Replaces the file via rename, falling back to a copy. */
    fun write(file: File, title: String, artist: String, album: String, lrc: String, trans: String, roma: String,
              cover: ByteArray?, opts: Opts): Boolean = try {
        // Files under 16 bytes can't hold a header the writers parse, so they are refused before
        // sniffing.
        if (!file.exists() || file.length() < 16) false
        else {
            val s = sniff(file)
            if (s.container.isBlank()) false
            else {
                // The new content is written beside the original so both renames stay in one
                // directory; a stale temp file from an earlier run is removed first.
                val tmp = File(file.parentFile, file.name + ".tagtmp")
                runCatching { if (tmp.exists()) tmp.delete() }
                val ok = when (s.container) {
                    "mp3" -> writeMp3To(file, tmp, title, artist, album, lrc, trans, roma, cover, opts)
                    "flac" -> writeFlacTo(file, tmp, s.id3Len, title, artist, album, lrc, trans, roma, cover, opts)
                    "m4a" -> writeMp4To(file, tmp, s.id3Len, title, artist, album, lrc, trans, roma, cover, opts)
                    else -> false
                }
                // A writer that returns true but leaves fewer than 16 bytes counts as failed, and
                // the original is left untouched.
                if (!ok || tmp.length() < 16) {
                    tmp.delete()
                    false
                } else {
                    val bak = File(file.parentFile, file.name + ".tagbak")
                    runCatching { if (bak.exists()) bak.delete() }
                    // The swap takes two renames, original to backup and then temp to original; if
                    // the second fails, the backup is renamed back so the original name still
                    // holds the old content.
                    if (file.renameTo(bak)) {
                        if (tmp.renameTo(file)) {
                            bak.delete()
                            true
                        } else {
                            bak.renameTo(file)
                            tmp.delete()
                            false
                        }
                    } else {
                        // When the original can't be renamed, the temp bytes are copied over it in
                        // place with a 64 KiB buffer; an exception during this copy is caught
                        // below and yields false.
                        tmp.inputStream().use { input ->
                            file.outputStream().use { out -> input.copyTo(out, 65536) }
                        }
                        tmp.delete()
                        true
                    }
                }
            }
        }
    } catch (e: Throwable) {
        false
    }

    // ---- MP3 / ID3v2.3 (stream rewrite) ----

    private fun writeMp3To(
        src: File, dst: File,
        title: String, artist: String, album: String,
        lrc: String, trans: String, roma: String,
        cover: ByteArray?, opts: Opts
    ): Boolean = RandomAccessFile(src, "r").use { input ->
        if (input.length() < 16) return false
        val head = ByteArray(10); input.readFully(head)
        // The whole old ID3 tag, header included, is skipped and the audio is copied from its end,
        // so only the frames built below appear in the output. Without a tag the size is 0 and the
        // audio starts at byte 0.
        val tagEnd = (id3v2Size(head) ?: 0).toLong()
        val audioStart = tagEnd
        // A frame is added only for a non-blank value whose option is on; translation and romaji
        // go into TXXX frames keyed by their descriptions.
        val frames = ByteArrayOutputStream().apply {
            if (title.isNotBlank()) write(textFrame("TIT2", title))
            if (artist.isNotBlank()) write(textFrame("TPE1", artist))
            if (album.isNotBlank()) write(textFrame("TALB", album))
            if (opts.lyric && lrc.isNotBlank()) write(usltFrame(lrc))
            if (opts.trans && trans.isNotBlank()) write(txxxFrame("TRANSLATION", trans))
            if (opts.roma && roma.isNotBlank()) write(txxxFrame("ROMAJI", roma))
            if (opts.cover && cover != null && cover.isNotEmpty()) write(apicFrame(cover))
        }.toByteArray()
        val out = ByteArrayOutputStream().apply {
            // Header: signature, version 3.0, no flags, then a syncsafe size counting the frames
            // plus the 1024 zero bytes of padding that follow them. For 476 bytes of frames the
            // size is 1500, written as 00 00 0B 5C.
            write("ID3".toByteArray(Charsets.ISO_8859_1)); write(byteArrayOf(3, 0, 0))
            write(syncsafe(frames.size + 1024)); write(frames); write(ByteArray(1024))
        }.toByteArray()
        assemble(dst, listOf(Part.Bytes(out), Part.Raw(src, audioStart, src.length())))
        true
    }

    /** Scans the ID3v2 frames of [tag] for a USLT frame and returns its lyric text, or "". */
    private fun readMp3Lyric(tag: ByteArray): String {
        val size = id3v2Size(tag) ?: return ""
        // Frames start right after the 10-byte tag header. Each frame has a 4-char ID, a plain
        // big-endian 32-bit size and 2 flag bytes, the layout that frame() writes.
        var pos = 10
        while (true) {
            val dataStart = pos + 10
            if (dataStart > size || dataStart > tag.size) return ""
            val id = String(tag, pos, 4, Charsets.ISO_8859_1)
            val frameSize = ((tag[pos + 4].toInt() and 0xff) shl 24) or ((tag[pos + 5].toInt() and 0xff) shl 16) or
                    ((tag[pos + 6].toInt() and 0xff) shl 8) or (tag[pos + 7].toInt() and 0xff)
            // A zero size means padding was reached, so no USLT frame follows.
            if (frameSize <= 0) return ""
            val dataEnd = dataStart + frameSize
            if (dataEnd > tag.size) return ""
            if (id == "USLT") {
                // encoding byte + 3-byte language, then descriptor and text
                val body = tag.copyOfRange(dataStart, dataEnd)
                // The 4 bytes skipped are the encoding byte plus the 3-byte language. Encoding 1
                // is UTF-16 with BOM, and anything else is read as ISO-8859-1 after its NUL-ended
                // descriptor.
                return if ((body[0].toInt() and 0xff) == 1) decodeUtf16(body, 4)
                else String(body, 4, body.size - 4, Charsets.ISO_8859_1).substringAfter('\u0000').trimEnd('\u0000')
            }
            // The next frame header follows this frame's 10-byte header and its body.
            pos += frameSize + 10
        }
    }

    /** Skips the NUL-terminated UTF-16 descriptor starting at [start], then decodes the UTF-16LE text after it. */
    private fun decodeUtf16(b: ByteArray, start: Int): String {
        var i = start
        // Steps two bytes at a time until a 00 00 pair ends the descriptor. For a frame from
        // usltFrame, the bytes from index 4 are FF FE 00 00 FF FE and then the text: the loop
        // stops at i=6, textStart becomes 8, and the byte order mark at 8..9 moves it to 10.
        while (i + 1 < b.size && !(b[i].toInt() == 0 && b[i + 1].toInt() == 0)) i += 2
        var textStart = i + 2
        if (textStart >= b.size) return ""
        // A leading FF FE byte order mark is skipped; the text is always decoded little-endian.
        if (b[textStart].toInt() == -1 && i + 3 < b.size && b[i + 3].toInt() == -2) textStart = i + 4
        return String(b, textStart, b.size - textStart, Charsets.UTF_16LE).trimEnd('\u0000')
    }

    /**
     * Total ID3v2 length, counting the header and, when flag bit 0x10 is set, a 10-byte footer;
     * returns 0 without an ID3 signature or when the total doesn't fit within len. Size bytes 00
     * 00 02 01 give 257 body bytes and a total of 267.
     */
    private fun id3Prefix(h: ByteArray, len: Long = h.size.toLong()): Int {
        if (h.size < 10 || h[0].toInt() != 0x49 || h[1].toInt() != 0x44 || h[2].toInt() != 0x33) return 0
        val footer = if (h[5].toInt() and 0x10 != 0) 10L else 0L
        val total = 10L + (((h[6].toInt() and 0x7f) shl 21) or ((h[7].toInt() and 0x7f) shl 14) or
                ((h[8].toInt() and 0x7f) shl 7) or (h[9].toInt() and 0x7f)) + footer
        return if (total in 10..len) total.toInt() else 0
    }

    /** Size of an ID3v2 tag starting at offset 0 (10-byte header plus body), or null if not ID3. */
    private fun id3v2Size(h: ByteArray): Int? {
        if (h.size < 10 || h[0].toInt() != 0x49 || h[1].toInt() != 0x44 || h[2].toInt() != 0x33) return null
        // The size is syncsafe, four 7-bit groups with the high bits ignored; unlike id3Prefix,
        // this counts no footer and checks no range against the file.
        val body = ((h[6].toInt() and 0x7f) shl 21) or ((h[7].toInt() and 0x7f) shl 14) or
                ((h[8].toInt() and 0x7f) shl 7) or (h[9].toInt() and 0x7f)
        return 10 + body
    }

    /**
     * Text frame body: encoding byte 1, then the text with its byte order mark.
     */
    private fun textFrame(id: String, text: String): ByteArray =
        frame(id, ByteArrayOutputStream().apply { write(1); write(utf16(text)) }.toByteArray())

    /**
     * TXXX body: encoding byte, description with its byte order mark, a 00 00 terminator, then the
     * value with its byte order mark.
     */
    private fun txxxFrame(desc: String, text: String): ByteArray =
        frame("TXXX", ByteArrayOutputStream().apply { write(1); write(utf16(desc)); write(byteArrayOf(0, 0)); write(utf16(text)) }.toByteArray())

    /**
     * USLT body: encoding byte, a 3-byte language code, an empty descriptor that is only a byte
     * order mark plus its 00 00 terminator, then the text; decodeUtf16 parses exactly this layout.
     */
    private fun usltFrame(text: String): ByteArray =
        frame("USLT", ByteArrayOutputStream().apply { write(1); write("eng".toByteArray(Charsets.ISO_8859_1)); write(utf16("")); write(byteArrayOf(0, 0)); write(utf16(text)) }.toByteArray())

    private fun apicFrame(img: ByteArray): ByteArray {
        val mime = imageMime(img)
        return frame("APIC", ByteArrayOutputStream().apply {
            // APIC body: encoding byte 0, the MIME type with a NUL terminator, picture type 3, an
            // empty description with its NUL terminator, then the image bytes.
            write(0); write(mime.toByteArray(Charsets.ISO_8859_1)); write(0); write(3); write(0); write(img)
        }.toByteArray())
    }

    /**
     * The frame header is the 4-char ID, the body size as a plain big-endian int and two zero flag
     * bytes.
     */
    private fun frame(id: String, data: ByteArray): ByteArray =
        ByteArrayOutputStream().apply { write(id.toByteArray(Charsets.ISO_8859_1)); write(int32be(data.size)); write(byteArrayOf(0, 0)); write(data) }.toByteArray()

    /**
     * Every UTF-16 string gets an FF FE byte order mark and little-endian code units.
     */
    private fun utf16(s: String): ByteArray {
        val body = s.toByteArray(Charsets.UTF_16LE)
        return byteArrayOf(0xFF.toByte(), 0xFE.toByte()) + body
    }

    /**
     * Splits n into four 7-bit groups, most significant first; only values below 2^28 round-trip.
     */
    private fun syncsafe(n: Int): ByteArray = byteArrayOf(
        ((n ushr 21) and 0x7f).toByte(), ((n ushr 14) and 0x7f).toByte(),
        ((n ushr 7) and 0x7f).toByte(), (n and 0x7f).toByte())

    // ---- FLAC (fLaC blocks; edits metadata, keeps audio frames; stream rewrite) ----

    private fun readFlacLyricStream(src: RandomAccessFile, base: Long): String {
        val len = src.length()
        // At least the four signature bytes plus one block header are needed.
        if (base + 8 > len) return ""
        src.seek(base)
        val tag = ByteArray(4); src.readFully(tag)
        if (String(tag, Charsets.ISO_8859_1) != "fLaC") return ""
        var pos = base + 4
        while (pos + 4 <= len) {
            src.seek(pos); val hdr = ByteArray(4); src.readFully(hdr)
            val type = hdr[0].toInt() and 0x7f
            val last = hdr[0].toInt() and 0x80 != 0
            val size = ((hdr[1].toInt() and 0xff) shl 16) or ((hdr[2].toInt() and 0xff) shl 8) or
                    (hdr[3].toInt() and 0xff)
            if (pos + 4 + size > len) return ""
            // Only the first Vorbis comment block with a body of 1 byte to 8 MiB is parsed, and
            // its result is returned even when it has no LYRICS entry.
            if (type == 4 && size in 1..8 * 1024 * 1024) {
                val data = ByteArray(size); src.readFully(data)
                return parseVorbisLyric(data)
            }
            pos += 4 + size
            if (last) break
        }
        return ""
    }

    private fun parseVorbisLyric(data: ByteArray): String {
        // Vorbis comment lengths and counts are little-endian 32-bit; a body too short for the
        // first read throws, and readLyrics turns that into "".
        val b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        val vendorLen = b.int
        if (vendorLen < 0 || vendorLen > data.size) return ""
        b.position(b.position() + vendorLen)
        if (b.remaining() < 4) return ""
        val count = b.int
        // Counts outside 0..100000 are taken as corrupt.
        if (count !in 0..100_000) return ""
        repeat(count) {
            if (b.remaining() < 4) return ""
            val len = b.int
            // An empty or overrunning entry ends the scan with "", even if a later entry holds
            // lyrics.
            if (len <= 0 || len > b.remaining()) return ""
            val comment = String(data, b.position(), len, Charsets.UTF_8)
            b.position(b.position() + len)
            // The key match ignores case, and literal backslash-n pairs in the value become
            // newlines again, undoing the escaping in writeFlacTo.
            if (comment.startsWith("LYRICS=", ignoreCase = true)) return comment.substringAfter('=').replace("\\n", "\n")
        }
        return ""
    }

    private fun writeFlacTo(
        src: File, dst: File, base: Int,
        title: String, artist: String, album: String,
        lrc: String, trans: String, roma: String,
        cover: ByteArray?, opts: Opts
    ): Boolean = RandomAccessFile(src, "r").use { input ->
        val fileLen = input.length()
        // base is the offset of the FLAC signature after any ID3 prefix; the output starts at the
        // signature, so bytes before it are not carried over.
        if (base + 8 > fileLen) return false
        input.seek(base.toLong()); val tag = ByteArray(4); input.readFully(tag)
        if (String(tag, Charsets.ISO_8859_1) != "fLaC") return false
        var pos = base + 4L; var audioStart = -1L
        val kept = mutableListOf<Pair<Int, ByteArray>>()
        while (pos + 4 <= fileLen) {
            input.seek(pos); val hdr = ByteArray(4); input.readFully(hdr)
            val type = hdr[0].toInt() and 0x7f; val last = hdr[0].toInt() and 0x80 != 0
            val size = ((hdr[1].toInt() and 0xff) shl 16) or ((hdr[2].toInt() and 0xff) shl 8) or (hdr[3].toInt() and 0xff)
            if (pos + 4 + size > fileLen) return false
            // Every other block type, STREAMINFO included, is kept in source order, so STREAMINFO
            // stays first.
            if (type != 1 && type != 4 && type != 6) { // drop padding/vorbis/picture, rebuild
                if (size > 16 * 1024 * 1024) return false
                val data = ByteArray(size); input.readFully(data); kept.add(type to data)
            }
            pos += 4 + size
            // The block flagged last ends the metadata, and the audio frames start right after it;
            // if no block sets the flag, the check below refuses the file.
            if (last) { audioStart = pos; break }
        }
        if (audioStart < 0) return false
        val cmts = mutableListOf<String>()
        if (title.isNotBlank()) cmts.add("TITLE=$title")
        if (artist.isNotBlank()) cmts.add("ARTIST=$artist")
        if (album.isNotBlank()) cmts.add("ALBUM=$album")
        // Newlines are escaped as backslash-n so each comment stays on one line; parseVorbisLyric
        // reverses this for LYRICS.
        if (opts.lyric && lrc.isNotBlank()) cmts.add("LYRICS=${lrc.replace("\n", "\\n")}")
        if (opts.trans && trans.isNotBlank()) cmts.add("TRANSLATION=${trans.replace("\n", "\\n")}")
        if (opts.roma && roma.isNotBlank()) cmts.add("ROMAJI=${roma.replace("\n", "\\n")}")
        // New block order: kept blocks, the new Vorbis comment, an optional picture, then 4096
        // bytes of padding.
        val blocks = kept.toMutableList()
        blocks.add(4 to buildVorbis(cmts))
        if (opts.cover && cover != null && cover.isNotEmpty()) blocks.add(6 to buildPicture(cover))
        blocks.add(1 to ByteArray(4096)) // padding
        val header = ByteArrayOutputStream().apply {
            write("fLaC".toByteArray(Charsets.ISO_8859_1))
            // Each block header is a type byte with bit 0x80 set only on the final block, which is
            // always the padding, then a 24-bit big-endian length.
            blocks.forEachIndexed { i, (type, data) ->
                val last = (i == blocks.size - 1)
                write((type and 0x7f) or (if (last) 0x80 else 0))
                write((data.size ushr 16) and 0xff); write((data.size ushr 8) and 0xff); write(data.size and 0xff)
                write(data)
            }
        }.toByteArray()
        assemble(dst, listOf(Part.Bytes(header), Part.Raw(src, audioStart, fileLen)))
        true
    }

    private fun buildVorbis(comments: List<String>): ByteArray {
        val vendor = "SampleTagger".toByteArray(Charsets.UTF_8)
        return ByteArrayOutputStream().apply {
            // Vendor length and string, then the comment count, then each comment as a
            // little-endian length and its UTF-8 bytes.
            write(int32le(vendor.size)); write(vendor); write(int32le(comments.size))
            for (c in comments) { val b = c.toByteArray(Charsets.UTF_8); write(int32le(b.size)); write(b) }
        }.toByteArray()
    }

    private fun buildPicture(img: ByteArray): ByteArray {
        val mime = imageMime(img).toByteArray(Charsets.ISO_8859_1)
        return ByteArrayOutputStream().apply {
            // PICTURE fields are big-endian: picture type 3, MIME length and text, and a
            // zero-length description. Width, height, colour depth and colour count follow, all 0,
            // then the image length and bytes.
            write(int32be(3)); write(int32be(mime.size)); write(mime); write(int32be(0))
            write(int32be(0)); write(int32be(0)); write(int32be(0)); write(int32be(0))
            write(int32be(img.size)); write(img)
        }.toByteArray()
    }

    // ---- M4A / MP4 (stream rewrite: replace udta box, patch stco/co64 by delta) ----

    private fun writeMp4To(
        src: File, dst: File, base: Int,
        title: String, artist: String, album: String,
        lrc: String, trans: String, roma: String,
        cover: ByteArray?, opts: Opts
    ): Boolean = RandomAccessFile(src, "r").use { input ->
        val fileLen = input.length()
        var pos = base.toLong()
        var moovStart = -1L; var moovEnd = -1L; var moovHdr = 8
        // Scans top-level boxes from base: size 1 means a 64-bit size follows the type, and size 0
        // means the box runs to end of file. The scan stops at the first moov or at the first
        // malformed box.
        while (pos + 8 <= fileLen) {
            input.seek(pos)
            val shortSize = input.readInt().toLong() and 0xffffffffL
            val type = ByteArray(4); input.readFully(type)
            val t = String(type, Charsets.ISO_8859_1); val hdr = if (shortSize == 1L) 16 else 8
            val size = if (shortSize == 1L) input.readLong() else if (shortSize == 0L) fileLen - pos else shortSize
            if (size < hdr) break
            val boxEnd = pos + size
            if (boxEnd > fileLen) break
            if (t == "moov") { moovStart = pos; moovEnd = boxEnd; moovHdr = hdr; break }
            pos = boxEnd
        }
        if (moovStart < 0 || moovEnd <= moovStart) return false
        // A moov over 16 MiB is not loaded (a cut copy would drop its trailing boxes): the write
        // fails and the file stays as it is, as the FLAC writer does for a large block.
        if (moovEnd - moovStart > 16 * 1024 * 1024) return false
        val oldLen = (moovEnd - moovStart).toInt()
        val moov = ByteArray(oldLen); input.seek(moovStart); input.readFully(moov)
        val body = moov.copyOfRange(moovHdr, oldLen)
        // The new udta holds meta, a full box with an hdlr and an ilst; only title, artist, album,
        // lyrics and cover are written, so translation and romaji are not stored for M4A.
        val metaBox = mkBox("udta", mkFullBox("meta", mp4Hdlr() + mp4Ilst(title, artist, album, lrc, cover, opts)))
        // Total size of the udta boxes directly under moov, all of which are dropped in the
        // rebuild.
        val udtaOld = mp4Boxes(body, 0, body.size).filter { it.type == "udta" }.sumOf { it.end - it.start }
        // delta is the new moov length minus the old one: an 8-byte header, plus the body without
        // udta, plus the new udta. With oldLen 5000, an 8-byte header, 300 bytes of udta and an
        // 800-byte metaBox, the new moov is 8+4992-300+800 = 5500 and delta is 500. An old 16-byte
        // header is absorbed the same way.
        val delta = (body.size - udtaOld + 8L + metaBox.size) - oldLen
        // Patching runs on moov before newBody is copied from it, so the rewritten stco/co64
        // entries land in the rebuilt box; only offsets at or beyond the old moov end move, since
        // that media now sits delta bytes later.
        patchChunkOffsets(moov, Mp4Box("moov", 0, oldLen, moovHdr), delta, moovEnd.toInt())
        val newBody = moov.copyOfRange(moovHdr, oldLen)
        val rebuilt = ByteArrayOutputStream().run {
            // Children other than udta keep their original order, and the new udta is appended
            // last.
            for (b in mp4Boxes(newBody, 0, newBody.size)) if (b.type != "udta") write(newBody, b.start, b.end - b.start)
            write(metaBox)
            mkBox("moov", toByteArray())
        }
        // Output: source bytes from base up to moov, then the rebuilt moov, then everything after
        // the old moov unchanged.
        assemble(dst, listOf(
            Part.Raw(src, base.toLong(), moovStart),
            Part.Bytes(rebuilt),
            Part.Raw(src, moovEnd, fileLen)))
        true
    }

    /**
     * Each item is a box named by its key that holds one data box; the cover uses data type 14
     * when imageMime reports PNG and 13 otherwise.
     */
    private fun mp4Ilst(title: String, artist: String, album: String, lrc: String, cover: ByteArray?, opts: Opts): ByteArray =
        mkBox("ilst", ByteArrayOutputStream().apply {
            if (title.isNotBlank()) write(mp4Text("\u00A9nam", title))
            if (artist.isNotBlank()) write(mp4Text("\u00A9ART", artist))
            if (album.isNotBlank()) write(mp4Text("\u00A9alb", album))
            if (opts.lyric && lrc.isNotBlank()) write(mp4Text("\u00A9lyr", lrc))
            if (opts.cover && cover != null && cover.isNotEmpty()) write(mkBox("covr", mp4Data(if (imageMime(cover) == "image/png") 14 else 13, cover)))
        }.toByteArray())

    /**
     * Text items use data type 1 with UTF-8 bytes.
     */
    private fun mp4Text(type: String, text: String): ByteArray = mkBox(type, mp4Data(1, text.toByteArray(Charsets.UTF_8)))

    /**
     * data box body: a 32-bit type, 4 zero bytes, then the payload.
     */
    private fun mp4Data(dataType: Int, data: ByteArray): ByteArray =
        mkBox("data", ByteArrayOutputStream().apply { write(int32be(dataType)); write(int32be(0)); write(data) }.toByteArray())

    private fun mp4Hdlr(): ByteArray =
        mkFullBox("hdlr", ByteArrayOutputStream().apply {
            // hdlr body: four zero bytes, handler type mdir, twelve zero bytes, then appl and a
            // NUL byte.
            write(ByteArray(4)); write("mdir".toByteArray(Charsets.ISO_8859_1)); write(ByteArray(12)); write("appl".toByteArray(Charsets.ISO_8859_1)); write(0)
        }.toByteArray())

    /**
     * A full box puts a zero version byte and three zero flag bytes before its content.
     */
    private fun mkFullBox(type: String, content: ByteArray): ByteArray = mkBox(type, ByteArray(4) + content)

    /**
     * The box size counts the 8-byte header, so 20 bytes of content give a size of 28.
     */
    private fun mkBox(type: String, content: ByteArray): ByteArray =
        ByteArrayOutputStream().apply { write(int32be(content.size + 8)); write(type.toByteArray(Charsets.ISO_8859_1)); write(content) }.toByteArray()

    /**
     * Lists sibling boxes in data[start, end) with the same size rules as the top-level scan; the
     * list stops at the first box that is too small, overruns end or exceeds Int range.
     */
    private fun mp4Boxes(data: ByteArray, start: Int, end: Int): List<Mp4Box> {
        val list = mutableListOf<Mp4Box>(); var pos = start
        while (pos + 8 <= end && pos + 8 <= data.size) {
            val shortSize = readU32(data, pos); val type = fourCc(data, pos + 4); val hdr = if (shortSize == 1L) 16 else 8
            val size = if (shortSize == 1L) readU64(data, pos + 8) else if (shortSize == 0L) (end - pos).toLong() else shortSize
            if (size < hdr) break
            val boxEnd = pos + size
            if (boxEnd > end || size > Int.MAX_VALUE) break
            list.add(Mp4Box(type, pos, boxEnd.toInt(), hdr))
            pos += size.toInt()
        }
        return list
    }

    private fun patchChunkOffsets(moov: ByteArray, box: Mp4Box, delta: Long, oldMoovEnd: Int) {
        if (delta == 0L) return
        // The walk starts at the children of box; a zero delta needs no change.
        walkChunkOffsets(moov, oldMoovEnd, delta, box.start + box.hdr, box.end, 0)
    }

    /**
     * Nesting is followed at most 8 levels deep. Only 32-bit box sizes are read here, so a box
     * whose size is 0, 1 or runs past end stops the walk at that level.
     */
    private fun walkChunkOffsets(data: ByteArray, mediaStart: Int, delta: Long, start: Int, end: Int, depth: Int) {
        if (depth > 8) return
        var pos = start
        while (pos + 8 <= end && pos + 8 <= data.size) {
            val size = readU32(data, pos); val type = fourCc(data, pos + 4); val hdr = 8
            if (size < hdr || size == 0L || pos + size > end) break
            when (type) {
                "stco", "co64" -> { val contentStart = pos + hdr; var offset = contentStart
                    // The entry count sits after the 4-byte version/flags. Entries follow, 4 bytes
                    // each for stco and 8 for co64, and any entry that would pass the box end is
                    // skipped.
                    val entryCount = readU32(data, offset + 4).toInt(); offset += 8
                    val entrySize = if (type == "stco") 4 else 8
                    val boxEnd = (pos + size).toInt()
                    repeat(entryCount) { if (offset + entrySize > boxEnd) return@repeat
                        var value = if (entrySize == 4) readU32(data, offset) else readU64(data, offset)
                        // Entries are absolute file offsets, and one at or beyond mediaStart moves
                        // by delta: 120000 with delta 500 becomes 120500.
                        if (value >= mediaStart) value += delta
                        if (value in 0L..Long.MAX_VALUE) {
                            if (entrySize == 4) putU32(data, offset, value) else putU64(data, offset, value)
                        }; offset += entrySize }
                }
                in CONTAINERS -> walkChunkOffsets(data, mediaStart, delta, pos + hdr + if (type == "meta") 4 else 0, (pos + size).toInt(), depth + 1)
            }
            pos += size.toInt()
        }
    }

    /**
     * Big-endian unsigned 32-bit read into a Long, so values above Int.MAX_VALUE stay positive.
     */
    private fun readU32(a: ByteArray, pos: Int): Long =
        ((a[pos].toLong() and 0xff) shl 24) or ((a[pos + 1].toLong() and 0xff) shl 16) or
                ((a[pos + 2].toLong() and 0xff) shl 8) or (a[pos + 3].toLong() and 0xff)

    /**
     * The high word is shifted left 32 bits and OR'd with the low word.
     */
    private fun readU64(a: ByteArray, pos: Int): Long = (readU32(a, pos) shl 32) or readU32(a, pos + 4)

    /**
     * Writes the low 32 bits big-endian; any higher bits of value are dropped.
     */
    private fun putU32(a: ByteArray, pos: Int, value: Long) {
        a[pos] = (value ushr 24).toByte(); a[pos + 1] = (value ushr 16).toByte()
        a[pos + 2] = (value ushr 8).toByte(); a[pos + 3] = value.toByte()
    }

    private fun putU64(a: ByteArray, pos: Int, value: Long) { putU32(a, pos, value ushr 32); putU32(a, pos + 4, value and 0xffffffffL) }

    /**
     * Returns "" when fewer than four bytes remain, which matches no box type.
     */
    private fun fourCc(a: ByteArray, pos: Int): String = if (pos + 4 > a.size) "" else String(a, pos, 4, Charsets.ISO_8859_1)

    // ---- stream assembly ----

    /** Assemble output from in-memory byte parts and raw copies straight from the source.
     *  Heap usage is O(blob + copy buffer), independent of audio size. */
    private fun assemble(dst: File, parts: List<Part>) {
        // All Raw parts are read through one handle opened on the first Raw part's file; with no
        // Raw part, nothing is written and dst isn't created.
        val src = parts.filterIsInstance<Part.Raw>().firstOrNull()?.src ?: return
        BufferedOutputStream(dst.outputStream(), 65536).use { out ->
            RandomAccessFile(src, "r").use { input ->
                for (part in parts) when (part) {
                    is Part.Bytes -> out.write(part.data)
                    is Part.Raw -> {
                        // Copies [from, to) in 64 KiB chunks; a read that returns nothing, as at
                        // end of file, ends this part early instead of looping.
                        input.seek(part.from)
                        var remaining = part.to - part.from
                        val buf = ByteArray(65536)
                        while (remaining > 0) {
                            val n = input.read(buf, 0, minOf(buf.size.toLong(), remaining).toInt())
                            if (n <= 0) break
                            out.write(buf, 0, n); remaining -= n
                        }
                    }
                }
            }
        }
    }

    // ---- 小端/大端 + 格式嗅探 ----

    private fun int32be(n: Int): ByteArray = byteArrayOf((n ushr 24).toByte(), (n ushr 16).toByte(), (n ushr 8).toByte(), n.toByte())

    /**
     * Little-endian counterpart of int32be: 0x01020304 becomes 04 03 02 01.
     */
    private fun int32le(n: Int): ByteArray = byteArrayOf(n.toByte(), (n ushr 8).toByte(), (n ushr 16).toByte(), (n ushr 24).toByte())

    /**
     * Only the PNG signature is tested; any other data, including unknown formats, is labelled
     * JPEG.
     */
    private fun imageMime(data: ByteArray): String =
        if (data.size > 4 && (data[0].toInt() and 0xff) == 0x89 && data[1].toInt() == 0x50 && data[2].toInt() == 0x4e && data[3].toInt() == 0x47) "image/png" else "image/jpeg"

    /**
     * Reads up to 64 KiB and looks for an ID3 tag at offset 0. When one fits, the 16 bytes just
     * past it decide the container: FLAC or M4A keeps the tag length as id3Len so the writers
     * start after it, while an MP3 frame or an unknown signature counts as MP3 with id3Len 0. Any
     * exception, including a short read of those 16 bytes, yields an empty container.
     */
    private fun sniff(file: File): Sniff = try {
        RandomAccessFile(file, "r").use { src ->
            val fileLen = src.length()
            if (fileLen < 16) return@use Sniff("", 0)
            val buf = ByteArray(64 * 1024); val n = src.read(buf)
            if (n < 16) return@use Sniff("", 0)
            // The buffer is trimmed to the bytes actually read so id3Prefix sees only real data.
            val prefix = if (n == buf.size) buf else buf.copyOf(n)
            val off = id3Prefix(prefix, fileLen)
            if (off > 0 && off + 12 <= fileLen) { src.seek(off.toLong()); val hdr = ByteArray(16); src.readFully(hdr)
                val c = containerOf(hdr); if (c.isBlank() || c == "mp3") Sniff("mp3", 0) else Sniff(c, off) }
            else Sniff(containerOf(prefix), 0)
        }
    } catch (e: Throwable) {
        Sniff("", 0)
    }

    /**
     * Matches a signature at offset 4 for M4A and at offset 0 for the rest. MP3 is recognised by
     * an ID3 tag or by an 11-bit frame sync. write returns false and readLyrics returns "" for ogg
     * and wav.
     */
    fun containerOf(h: ByteArray): String {
        if (h.size < 12) return ""
        return when {
            h[4].toInt() == 0x66 && h[5].toInt() == 0x74 && h[6].toInt() == 0x79 && h[7].toInt() == 0x70 -> "m4a"
            h[0].toInt() == 0x66 && h[1].toInt() == 0x4c && h[2].toInt() == 0x61 && h[3].toInt() == 0x43 -> "flac"
            h[0].toInt() == 0x4f && h[1].toInt() == 0x67 && h[2].toInt() == 0x67 && h[3].toInt() == 0x53 -> "ogg"
            h[0].toInt() == 0x52 && h[1].toInt() == 0x49 && h[2].toInt() == 0x46 && h[3].toInt() == 0x46 -> "wav"
            h[0].toInt() == 0x49 && h[1].toInt() == 0x44 && h[2].toInt() == 0x33 ||
                (h[0].toInt() and 0xff) == 0xff && (h[1].toInt() and 0xe0) == 0xe0 -> "mp3"
            else -> ""
        }
    }
}
