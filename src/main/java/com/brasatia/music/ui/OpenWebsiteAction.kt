package com.brasatia.music.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import u.u_2

private class OpenWebsiteAction(
    private val column: u_2,
    private val ctx: Context
) : () -> Unit {

    override fun invoke() {
        // startActivity throws if no app handles ACTION_VIEW; runCatching swallows that quietly.
        runCatching {
            ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://homepage.example/")))
        }
    }
}
