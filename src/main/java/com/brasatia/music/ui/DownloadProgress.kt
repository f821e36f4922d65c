/*
 * Mirrors a download fraction into the view model's progress and label fields.
 */
package com.brasatia.music.ui

/** 下载进度回调：更新进度与提示文案 */
internal class DownloadProgress(
		private val model: MusicViewModel
	) : (Float) -> Unit {

    override fun invoke(progress: Float) {
        model.downloadProgress = progress
        // For example, 0.456 shows 45% because toInt truncates.
        if (progress >= 1f) model.downloadLabel = "保存中…"
        else model.downloadLabel = "下载中 ${(progress * 100).toInt()}%"
    }
}
