/*
 * Keeps one process-wide copy of the account and its six lists. Any code can read the properties,
 * but only the set methods replace them, and each replaces the whole value rather than merging
 * into it. The lists start empty and userInfo starts null until sign-in fills them; nothing here
 * writes them to disk, which CacheManager does.
 */
package com.renbelio.unitv.utils

import com.renbelio.unitv.models.Category
import com.renbelio.unitv.models.Series
import com.renbelio.unitv.models.SeriesCategory
import com.renbelio.unitv.models.Stream
import com.renbelio.unitv.models.UserInfo

// Holds the signed-in account and its lists in memory
object AppStorage {
    var userInfo: UserInfo? = null; private set
    var categorias: List<Category> = emptyList(); private set
    var canais: List<Stream> = emptyList(); private set
    var vodCategories: List<Category> = emptyList(); private set
    var vodStreams: List<Stream> = emptyList(); private set
    var series: List<Series> = emptyList(); private set
    var seriesCategories: List<SeriesCategory> = emptyList(); private set

    fun setUserInfo(value: UserInfo) { userInfo = value }
    fun setCategorias(value: List<Category>) { categorias = value }
    fun setCanais(value: List<Stream>) { canais = value }
    fun setVodCategories(value: List<Category>) { vodCategories = value }
    fun setVodStreams(value: List<Stream>) { vodStreams = value }
    fun setSeries(value: List<Series>) { series = value }
    fun setSeriesCategories(value: List<SeriesCategory>) { seriesCategories = value }
}
