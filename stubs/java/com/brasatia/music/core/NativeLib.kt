// Stand-in for the app's native library (a .so that is not in the repo), which holds the API and web
// base addresses. Here both come from settings: the system properties brasatia.apiBase and
// brasatia.webBase (the tests and the launcher point them at the local stand-in server).
package com.brasatia.music.core

object NativeLib {
    fun getApiBase(): String = System.getProperty("brasatia.apiBase").orEmpty()

    fun getWebBase(): String = System.getProperty("brasatia.webBase").orEmpty()

    val apiBase: String @JvmName("apiBase") get() = getApiBase()
}
