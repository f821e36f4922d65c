/*
 * Records debug lines only while enabled. Each line goes to logcat under one fixed tag, and a
 * timestamped copy is appended to a bounded in-memory queue that the app can list, count, clear,
 * dump as text or copy to the clipboard. The leveled calls all go through emit, while raw writes
 * the message at INFO without passing through sanitize. Every access to the queue and to the
 * shared date formatter is synchronized, so any thread can log. stack turns an exception's cause
 * chain into indented text that can be passed in as a message.
 */
package com.brasatia.music.data

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.Log
import com.brasatia.music.core.NativeLib
import java.net.URI
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale

/**
 * 调试日志开关（默认关闭，关闭时不记录）。
 * 行用 Log.println 输出到 logcat（方便 ADB），同时写入内存环形缓冲供应用内查看（adb 不通时也能看），
 * 并可复制到剪贴板。
 */
object DebugLog {
    private const val TAG = "XHdbg"
    /* 内存环形 ≤ MAX_LINES 行，防 OOM */
    private const val MAX_LINES = 500
    /**
     * Checked first in emit and raw; while false, nothing reaches logcat or the buffer, and dump
     * returns its hint text.
     */
    var enabled = false

    private val buffer = ArrayDeque<String>()
    /**
     * SimpleDateFormat is not thread-safe, so every format call locks on this instance.
     */
    private val tsFmt = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)

    /**
     * 敏感串列表（接口主机、其主域名及接口路径）
     */
    private val SENSITIVE by lazy {
        val list = ArrayList<String>(8)
        val h = runCatching { URI(NativeLib.apiBase).host }.getOrNull().orEmpty()

        if (h.isNotBlank()) {
            list.add(h)

            val parts = h.split('.')
            if (parts.size >= 3) {
                list.add(parts.takeLast(2).joinToString("."))
            }
        }

        list.add("download.php")
        list.add("update.php")
        list.add("/lx/api")

        list
    }

    fun i(tag: String, msg: String) = emit('I', tag, msg)

    fun e(tag: String, msg: String) = emit('E', tag, msg)

    /**
     * Only the throwable's simple class name and message are appended, not its stack trace; pass
     * stack(t) in msg to get the cause chain.
     */
    fun e(tag: String, msg: String, t: Throwable) = emit(
        'E',
        tag,
        msg + " | " + t.javaClass.simpleName + ": " + t.message
    )

    fun d(tag: String, msg: String) = emit('D', tag, msg)

    fun w(tag: String, msg: String) = emit('W', tag, msg)

    private fun emit(level: Char, tag: String, msg: String) {
        if (!enabled) return
        val clean = sanitize(msg)
        // The buffered line carries a timestamp, level and caller tag, but logcat gets only the
        // message, because logcat adds its own time and level and uses TAG instead.
        val line = synchronized(tsFmt) { tsFmt.format(Date()) } + " " + level + "/" + tag + ": " + clean
        /* 输出到 logcat（adb 可见即最方便） */
        val pri = when (level) {
            'E' -> Log.ERROR;
            'W' -> Log.WARN;
            'I' -> Log.INFO;
            else -> Log.DEBUG
        }
        Log.println(pri, TAG, clean)
        /* 同时存入内存缓冲 */
        synchronized(buffer) {
            buffer.addLast(line);
            // Drops the oldest lines so the buffer never exceeds MAX_LINES; for example, the 501st
            // line evicts the first.
            while (buffer.size > MAX_LINES) buffer.removeFirst()
        }
    }

    /**
     * 原样写入 logcat 与内存缓冲（不经 sanitize）
     */
    fun raw(tag: String, msg: String) {
        if (!enabled) return
        val line =
            synchronized(tsFmt) { tsFmt.format(Date()) } + " I/" + tag + ": " + msg
        // Always logs at INFO, whatever the content, and the buffered line is always marked I/.
        Log.println(Log.INFO, TAG, msg)

        synchronized(buffer) {
            buffer.addLast(line);

            while (buffer.size > MAX_LINES) {
                buffer.removeFirst()

            }
        }
    }

    /**
     * Returns a copy so callers can iterate without holding the lock while other threads keep
     * logging.
     */
    fun lines(): List<String> = synchronized(buffer) { buffer.toList() }

    fun count(): Int = synchronized(buffer) { buffer.size }

    fun clear() {
        synchronized(
            buffer
        ) { buffer.clear() }
    }

    fun dump(): String = synchronized(buffer) {
        // An empty buffer yields this hint instead of an empty string, so copyToClipboard never
        // puts blank text on the clipboard.
        if (buffer.isEmpty()) "（暂无调试日志，请先在「设置 → 调试日志」打开开关后操作一次）"
        else
            buffer.joinToString("\n")
    }

    fun copyToClipboard(ctx: Context, tag: String = "BrasatiaDebug") {
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(
            ClipData.newPlainText(
                tag,
                dump()
            )
        )
    }

    /* 目前原样返回，不做替换 */
    private fun sanitize(s: String): String = s

    /**
     * 把异常的 cause 链写成可读文本（最多 6 层，逐层展开 type + message）
     */
    fun stack(e: Throwable?): String {
        if (e == null) return "(无异常)"
        val sb = StringBuilder()
        var t: Throwable? = e
        var depth = 0
        // The depth cap bounds output and ends cause cycles; for example, a chain of eight
        // exceptions prints levels [0] through [5] only.
        while (t != null && depth < 6) {
            sb.append("    [${depth}] ")
                .append(t.javaClass.name)
                .append(": ")
                .append(t.message ?: "null")
                .append('\n')
            t = t.cause
            depth++
        }
        return sb.toString()
    }
}
