/*
 * Builds Retrofit clients for two JSON services, a list of server addresses and the player API,
 * all on the OkHttp client held in client. getDnsApi and getApiForUrl build a fresh API on each
 * call, while configureRetrofit keeps the player API for the chosen server in api for later use.
 * Every player call sends username and password as query parameters and picks its data set with
 * action.
 */
package com.renbelio.unitv.network

import com.renbelio.unitv.models.Category
import com.renbelio.unitv.models.Series
import com.renbelio.unitv.models.SeriesCategory
import com.renbelio.unitv.models.Stream
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

interface DnsApi {
    /**
     * "." resolves to the base address itself, so the list is read from the base URL as a JSON
     * array of strings.
     */
    @GET(".")
    suspend fun getRenbeLio(): Response<List<String>>
}

interface PlayerApi {
    /**
     * Without an action, the account block comes back with its body left raw for the caller to
     * parse.
     */
    @GET("player_api.php")
    suspend fun getUserInfo(@Query("username") user: String, @Query("password") pass: String): Response<ResponseBody>

    @GET("player_api.php?action=get_live_categories")
    suspend fun getLiveCategories(@Query("username") user: String, @Query("password") pass: String): Response<List<Category>>

    @GET("player_api.php?action=get_live_streams")
    suspend fun getLiveStreams(@Query("username") user: String, @Query("password") pass: String): Response<List<Stream>>

    @GET("player_api.php?action=get_vod_categories")
    suspend fun getVodCategories(@Query("username") user: String, @Query("password") pass: String): Response<List<Category>>

    @GET("player_api.php?action=get_vod_streams")
    suspend fun getVodStreams(@Query("username") user: String, @Query("password") pass: String): Response<List<Stream>>

    @GET("player_api.php?action=get_series")
    suspend fun getSeries(@Query("username") user: String, @Query("password") pass: String): Response<List<Series>>

    @GET("player_api.php?action=get_series_categories")
    suspend fun getSeriesCategories(@Query("username") user: String, @Query("password") pass: String): Response<List<SeriesCategory>>
}

object RetrofitClient {
    // The one HTTP client of the app
    var client = OkHttpClient()

    // The API of the server signed in to
    var api: PlayerApi? = null
        /**
         * Only configureRetrofit replaces it, and it stays null until then.
         */
        private set

    private fun retrofit(url: String) = Retrofit.Builder()
        .baseUrl(url.trimEnd('/') + "/")
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    fun getDnsApi(baseUrl: String): DnsApi = retrofit(baseUrl).create(DnsApi::class.java)

    fun getApiForUrl(url: String): PlayerApi = retrofit(url).create(PlayerApi::class.java)

    fun configureRetrofit(url: String) {
        api = getApiForUrl(url)
    }
}
