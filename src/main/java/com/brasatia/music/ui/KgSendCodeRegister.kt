/*
 * Sends a phone login code, first getting a dfid when the device lacks one; any exception becomes
 * a failed SendResult.
 */
package com.brasatia.music.ui

import com.brasatia.music.data.DebugLog
import com.brasatia.music.data.KgAuth

/**
 * 发送验证码。设备缺少 dfid 时先登记一个并保存；登记失败则回退 dfid=- 继续发码。
 */
private fun MusicViewModel.kgSendCodeRegister(phone: String): KgAuth.SendResult {
    val dev = kgDevice()
    if (dev.dfid.isBlank()) {
        val dfid = runCatching { KgAuth.registerDevice(dev) }.getOrNull()
        DebugLog.raw("KGCK", "register_dev dfid=" + (dfid ?: "null"))
        // A registered dfid is saved to prefs; the "-" fallback is only set on the device and is
        // not stored.
        dev.dfid = if (!dfid.isNullOrBlank()) {
            prefs.setKgDfid(dfid)
            dfid
        } else {
            DebugLog.raw("KGCK", "设备登记失败，回退 dfid=- 继续发码")
            "-"
        }
    }
    return runCatching { KgAuth.sendCode(phone, dev) }
        .getOrElse { KgAuth.SendResult(false, "发送失败，请重试") }
}
