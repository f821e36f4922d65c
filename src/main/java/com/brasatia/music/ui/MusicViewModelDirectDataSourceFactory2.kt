package com.brasatia.music.ui

import android.app.Application
import p1.o_2

/** 用应用上下文与 ViewModel 的 httpFactory 构建数据源 Factory */
private class MusicViewModelDirectDataSourceFactory2(
		private val app: Application,
		private val model: MusicViewModel
	) : () -> o_2 {

    /**
     * httpFactory is read on each call, not captured at construction.
     */
    override fun invoke(): o_2 {
        return o_2(app, model.httpFactory)
    }
}
