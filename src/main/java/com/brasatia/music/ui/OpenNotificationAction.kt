/*
 * Delegates to openNotificationSettings with the Context captured at construction.
 */
package com.brasatia.music.ui

import android.content.Context

internal class OpenNotificationAction(
    private val ctx: Context
) : () -> Unit {

    override fun invoke() {
        openNotificationSettings(ctx)
    }
}
