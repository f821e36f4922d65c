/*
 * Acts as an entry-to-text function with key and value left unescaped: sid and abc give sid=abc.
 */
package com.brasatia.music.data

// 把改写后的酷狗 cookie 条目拼成 key=value。
object PatchKgCookieFormatter : (Map.Entry<String, String>) -> CharSequence {
    override fun invoke(e: Map.Entry<String, String>): CharSequence = "${e.key}=${e.value}"
}
