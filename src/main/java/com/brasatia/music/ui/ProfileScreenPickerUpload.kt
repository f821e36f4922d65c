/*
 * Uploads a picked image as the avatar. It compresses the Uri into a data URI on the IO
 * dispatcher, then passes it to the view model and writes the result into the shared ok and msg
 * state. Because invoke suspends, callers must run it from a coroutine.
 */
package com.brasatia.music.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ProfileScreenPickerUpload(
    private val vm: MusicViewModel,
    private val ctx: Context,
    private val uri: Uri,
    private val okDelegate: MutableState<Boolean>,
    private val msgDelegate: MutableState<String?>,
) {
    private var ok by okDelegate
    private var msg by msgDelegate

    suspend operator fun invoke() {
                val dataUri = withContext(Dispatchers.IO) { compressAvatar(ctx, uri) }
                // A null result from compressAvatar ends the call before vm.uploadAvatar is
                // reached.
                if (dataUri == null) {
                    ok = false
                    msg = "图片读取失败，换一张试试"
                    return
                }
                val (success, message) = vm.uploadAvatar(dataUri)
                ok = success
                msg = message
    }
}
