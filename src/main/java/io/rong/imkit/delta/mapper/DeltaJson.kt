/*
 * Converts deltas to and from JSON: fromJson turns each op object into an Op through readOp and
 * nested JSON values into plain maps and lists, while toJson turns each Op back through writeOp
 * and those maps and lists back into JSON objects and arrays. Bad input gives null instead of an
 * exception, and ops that cannot be read are dropped one at a time.
 */
package io.rong.imkit.delta.mapper

import io.rong.imkit.delta.Attributes
import io.rong.imkit.delta.Delta
import io.rong.imkit.delta.Op
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Reads and writes a [Delta] as JSON: `{"content": [op, ...]}`, each op being
 * `{"insert": "text" | {embed}, "attributes": {...}}`, `{"retain": n}` or `{"delete": n}`.
 */
object DeltaJson {

    private const val KEY_CONTENT = "content"

    /** Null for a null or blank text, or one that is not such an object. */
    fun fromJson(json: String?): Delta? {
        if (json.isNullOrBlank()) return null
        return try {
            val array = JSONObject(json).optJSONArray(KEY_CONTENT) ?: return null
            val delta = Delta()
            for (i in 0 until array.length()) {
                val opJson = array.optJSONObject(i) ?: continue
                // Ops are added to the list directly rather than through Delta.push, so
                // neighbouring inserts with the same attributes stay separate, as stored.
                readOp(opJson)?.let { delta.ops.add(it) }
            }
            delta
        } catch (e: JSONException) {
            null
        }
    }

    /** Null for a null delta. */
    fun toJson(delta: Delta?): String? {
        if (delta == null) return null
        val array = JSONArray()
        for (op in delta.ops) {
            array.put(writeOp(op))
        }
        // An empty delta still yields {"content":[]}.
        return JSONObject().put(KEY_CONTENT, array).toString()
    }

    private fun readOp(json: JSONObject): Op? {
        val attributes = json.optJSONObject("attributes")?.let { toAttributes(it) }
        return when {
            json.has("insert") -> {
                val insert = json.get("insert")
                when (insert) {
                    is JSONObject -> Op.insert(toMap(insert), attributes)
                    // A null insert gives no op. Any other value that is not an object becomes
                    // text, so a number 5 is read as the insert "5".
                    JSONObject.NULL -> null
                    else -> Op.insert(insert.toString(), attributes)
                }
            }
            // Checked in this order, so an op carrying both insert and retain is read as an
            // insert; a retain that is not a number reads as 0.
            json.has("retain") -> Op.retain(json.optInt("retain"), attributes)
            json.has("delete") -> Op.delete(json.optInt("delete"))
            else -> null
        }
    }

    private fun writeOp(op: Op): JSONObject {
        val json = JSONObject()
        when (op.type) {
            Op.Types.INSERT -> json.put("insert", toJsonValue(op.insert))
            Op.Types.RETAIN -> json.put("retain", op.retain)
            Op.Types.DELETE -> json.put("delete", op.delete)
        }
        op.attributes?.takeIf { it.isNotEmpty() }?.let { json.put("attributes", toJsonValue(it)) }
        return json
    }

    private fun toAttributes(json: JSONObject): Attributes = Attributes(toMap(json))

    private fun toMap(json: JSONObject): Map<String, Any?> {
        val map = LinkedHashMap<String, Any?>()
        for (key in json.keys()) {
            map[key] = fromJsonValue(json.get(key))
        }
        return map
    }

    private fun fromJsonValue(value: Any?): Any? = when (value) {
        JSONObject.NULL, null -> null
        is JSONObject -> toMap(value)
        is JSONArray -> (0 until value.length()).map { fromJsonValue(value.get(it)) }
        else -> value
    }

    private fun toJsonValue(value: Any?): Any = when (value) {
        // JSON null is written explicitly because JSONObject.put with a null value removes the key
        // instead of storing it.
        null -> JSONObject.NULL
        is Map<*, *> -> JSONObject().also { json ->
            for ((key, item) in value) {
                json.put(key.toString(), toJsonValue(item))
            }
        }
        is List<*> -> JSONArray().also { array -> value.forEach { array.put(toJsonValue(it)) } }
        else -> value
    }
}
