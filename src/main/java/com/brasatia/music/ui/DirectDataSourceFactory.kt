/*
 * Supplies a media3 DefaultDataSource.Factory that wraps the view model's httpFactory, so network
 * reads go through that HTTP factory.
 */
package com.brasatia.music.ui

import android.app.Application
import androidx.media3.datasource.DefaultDataSource

/** 用应用上下文与 ViewModel 的 httpFactory 构建数据源 Factory */
private class DirectDataSourceFactory(
		private val app: Application,
		private val model: MusicViewModel
	) : () -> DefaultDataSource.Factory {

    override fun invoke(): DefaultDataSource.Factory {
        return DefaultDataSource.Factory(app, model.httpFactory)
    }
}
