/*
 * Implements the HTTP client's Converter with one shared Gson that parses UserAttrResponse through
 * UserAttrResponseDeserializer. Every object it parses is passed through
 * DefaultValueNormalizer.normalize before it is returned, and toJson serializes outgoing request
 * objects.
 */
package com.elnerel.sase.tool

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.elnerel.sase.data.UserAttrResponse
import com.elnerel.sase.data.UserAttrResponseDeserializer
import com.elnerel.sase.http.CoroutineHttp
import okhttp3.ResponseBody
import java.lang.reflect.Type

// Gson 转换器：反序列化完成后交由 DefaultValueNormalizer 修正默认值
object GSonConverter : CoroutineHttp.Converter {

    private val gSon: Gson = GsonBuilder()
        .registerTypeAdapter(UserAttrResponse::class.java, UserAttrResponseDeserializer())
        .create()

    override fun <T> converter(responseBody: ResponseBody, type: Class<T>): T {
        // The reader wraps the body's character stream, so closing the body at the end of use{}
        // also closes the stream being read.
        val jsonReader = gSon.newJsonReader(responseBody.charStream())
        // 获取类型适配器
        val typeAdapter = gSon.getAdapter(type)
        return responseBody.use {
            // Normalization runs inside use{}, so the body is closed even if reading or
            // normalizing throws.
            DefaultValueNormalizer.normalize(typeAdapter.read(jsonReader))
        }
    }

    override fun <T> fromJson(json: String, classOfT: Class<T>): T {
        val obj = gSon.fromJson(json, classOfT)
        return DefaultValueNormalizer.normalize(obj)
    }

    override fun <T> fromJson(json: String, typeOfT: Type): T {
        val obj = gSon.fromJson<T>(json, typeOfT)
        return DefaultValueNormalizer.normalize(obj)
    }

    fun toJson(src: Any): String {
        return gSon.toJson(src)
    }
}
