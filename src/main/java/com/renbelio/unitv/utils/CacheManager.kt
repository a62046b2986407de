/*
 * Serialises each value with Gson and writes it to its own fixed-name JSON file, one file per kind
 * of data, replacing any earlier contents. There is no load side: each save runs on the calling
 * thread and lets any IO failure reach the caller.
 */
package com.renbelio.unitv.utils

import android.content.Context
import com.google.gson.Gson
import com.renbelio.unitv.models.Category
import com.renbelio.unitv.models.Series
import com.renbelio.unitv.models.SeriesCategory
import com.renbelio.unitv.models.Stream
import com.renbelio.unitv.models.UserInfo
import java.io.File

// Keeps the lists on the device as JSON files in the app's private storage
object CacheManager {
    /**
     * Each name maps to filesDir/<name>.json, e.g. saveVodStreams writes vod_streams.json, which
     * the sign-in test reads back; a new Gson on each call shares no state.
     */
    private fun save(context: Context, name: String, data: Any) =
        File(context.filesDir, "$name.json").writeText(Gson().toJson(data))

    fun saveUserInfo(context: Context, userInfo: UserInfo) = save(context, "user_info", userInfo)
    fun saveCategories(context: Context, categories: List<Category>) = save(context, "categories", categories)
    fun saveStreams(context: Context, streams: List<Stream>) = save(context, "streams", streams)
    fun saveVodCategories(context: Context, categories: List<Category>) = save(context, "vod_categories", categories)
    fun saveVodStreams(context: Context, streams: List<Stream>) = save(context, "vod_streams", streams)
    fun saveSeries(context: Context, series: List<Series>) = save(context, "series", series)
    fun saveSeriesCategories(context: Context, categories: List<SeriesCategory>) =
        save(context, "series_categories", categories)
}
