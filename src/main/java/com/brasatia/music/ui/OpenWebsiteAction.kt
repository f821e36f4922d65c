/*
 * Opens a fixed web page with an ACTION_VIEW intent. runCatching swallows any exception from
 * startActivity, such as no app able to handle it.
 */
package com.brasatia.music.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

internal class OpenWebsiteAction(
    private val ctx: Context
) : () -> Unit {

    override fun invoke() {
        runCatching {
            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://homepage.example/")))
        }
    }
}
