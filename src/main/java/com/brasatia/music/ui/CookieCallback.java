/*
 * Takes the string result of an Android ValueCallback and forwards it, with the stored owner cast
 * back to r_2, to the login screen's onResult.
 */
package com.brasatia.music.ui;

import android.webkit.ValueCallback;

import m3.q_2;
import m3.r_2;

public final class CookieCallback implements ValueCallback {
    public final q_2 owner;

    public CookieCallback(r_2 owner) {
        this.owner = owner;
    }

    @Override
    public final void onReceiveValue(Object value) {
        PlatformLoginScreenKt$PlatformLoginScreen$gatherCookie$json$1.onResult((r_2) this.owner, (String) value);
    }
}
