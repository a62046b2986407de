/*
 * Gson shapes for the player API's JSON: the account block, categories, streams and series, mapped
 * by SerializedName or by matching field names.
 */
package com.renbelio.unitv.models

import com.google.gson.annotations.SerializedName

data class UserApiResponse(@SerializedName("user_info") val userInfo: UserInfo?)

/**
 * No SerializedName here, so the JSON keys must be exactly status and exp_date.
 */
data class UserInfo(val status: String?, val exp_date: Long?)

/**
 * parentId is a non-null Int, so a missing parent_id comes out as 0, while the missing strings
 * stay null.
 */
data class SeriesCategory(
    @SerializedName("category_id") val categoryId: String?,
    @SerializedName("category_name") val categoryName: String?,
    @SerializedName("parent_id") val parentId: Int
)

// Live and VOD categories have the same shape as the series ones
typealias Category = SeriesCategory

// A live or VOD stream
data class Stream(
    @SerializedName("stream_id") val streamId: Int,
    val name: String?,
    @SerializedName("category_id") val categoryId: String?
)

data class Series(
    @SerializedName("series_id") val seriesId: Int,
    val name: String?,
    @SerializedName("category_id") val categoryId: String?,
    @SerializedName("category_name") val categoryName: String?
)
