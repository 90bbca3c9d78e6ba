package com.elnerel.sase.http

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Url

/**
 * The raw calls CoroutineHttp makes: every request carries its full URL (query included) and its
 * headers; the body is read as text by the caller.
 */
interface ApiService {

    @GET
    suspend fun get(@Url url: String, @HeaderMap header: Map<String, String>): Response<ResponseBody>

    @FormUrlEncoded
    @POST
    suspend fun post(
        @Url url: String,
        @HeaderMap header: Map<String, String>,
        @FieldMap param: Map<String, String>
    ): Response<ResponseBody>

    @PUT
    suspend fun put(
        @Url url: String,
        @HeaderMap header: Map<String, String>,
        @Body body: RequestBody
    ): Response<ResponseBody>

    @POST
    suspend fun postJson(
        @Url url: String,
        @HeaderMap header: Map<String, String>,
        @Body body: RequestBody
    ): Response<ResponseBody>

    @POST
    suspend fun form(
        @Url url: String,
        @HeaderMap header: Map<String, String>,
        @Body body: MultipartBody
    ): Response<ResponseBody>
}
