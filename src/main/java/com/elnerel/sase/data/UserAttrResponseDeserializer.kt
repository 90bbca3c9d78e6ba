/*
 * Builds a UserAttrResponse from a Gson JSON tree. The data field is kept as raw JSON text, and
 * the inherited code, message and dataVersion fields get defaults when they are missing or null.
 * Success is derived from code, so it must be set after code.
 */
package com.elnerel.sase.data

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

class UserAttrResponseDeserializer : JsonDeserializer<UserAttrResponse> {
    override fun deserialize(json: JsonElement?,
                             typeOfT: Type?,
                             context: JsonDeserializationContext?): UserAttrResponse {
        // A null element returns a response with null data, while a non-object element throws from
        // asJsonObject.
        val root = json?.asJsonObject
            ?: return UserAttrResponse(null)

        // data: object/array or null
        val dataElem = root.get("data")
        val dataJson = when {
            dataElem == null || dataElem.isJsonNull -> null
            // Objects and arrays are re-serialized, so {"a":1} becomes the string {"a":1}; a
            // primitive such as 5 is dropped as null.
            dataElem.isJsonObject || dataElem.isJsonArray -> dataElem.toString()
            else -> null
        }

        // create instance
        val resp = UserAttrResponse(dataJson)

        // code with fallback
        resp.code = root.get("code")?.takeIf { !it.isJsonNull }?.asInt ?: -1

        // message with fallback
        resp.message = root.get("message")?.takeIf { !it.isJsonNull }?.asString ?: ""

        // data_version with fallback
        resp.dataVersion = root.get("data_version")?.takeIf { !it.isJsonNull }?.asString ?: ""
        // Only code 0 counts as success, and a missing code gives -1 and so false.
        resp.success = resp.code == 0

        return resp
    }
}
