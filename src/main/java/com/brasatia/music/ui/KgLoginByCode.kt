package com.brasatia.music.ui

import com.brasatia.music.data.KgAuth

/** 验证码登录，失败时返回 null */
private fun kgLoginByCode(
    phone: String,
    code: String,
    device: KgAuth.Device,
    userId: String
) = runCatching { KgAuth.loginByCode(phone, code, device, userId) }.getOrNull()
