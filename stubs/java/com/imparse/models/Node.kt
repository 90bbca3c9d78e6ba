// Stand-in for the markdown AST of the imparse library (com.imparse.models, not served): a node with a type,
// attributes and children, to and from JSON.
package com.imparse.models

import org.json.JSONArray
import org.json.JSONObject

/**
 * Node types: root, paragraph, heading (level), text (value), emphasis, strong, strikethrough, code (value),
 * code_block (language, value), math (value), link (url, title), image (url, alt, title), bullet_list,
 * ordered_list (start), list_item, blockquote, thematic_break, soft_break, hard_break, html (value), table,
 * table_head, table_body, table_row, table_cell (header, align).
 */
open class Node(
    val type: String,
    val attrs: JSONObject = JSONObject(),
    val children: List<Node> = emptyList()
) {
    fun str(name: String): String? = if (attrs.has(name) && !attrs.isNull(name)) attrs.optString(name) else null

    fun toJSON(): JSONObject {
        val json = JSONObject()
        json.put("type", type)
        val keys = attrs.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            json.put(key, attrs.get(key))
        }
        if (children.isNotEmpty()) {
            json.put("children", JSONArray().also { array -> children.forEach { array.put(it.toJSON()) } })
        }
        return json
    }

    companion object {
        @JvmStatic
        fun nodeFromJSON(json: JSONObject): Node {
            val type = json.optString("type")
            val attrs = JSONObject()
            val keys = json.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                if (key != "type" && key != "children") {
                    attrs.put(key, json.get(key))
                }
            }
            val array = json.optJSONArray("children")
            val children = ArrayList<Node>()
            if (array != null) {
                for (i in 0 until array.length()) {
                    array.optJSONObject(i)?.let { children.add(nodeFromJSON(it)) }
                }
            }
            return when (type) {
                "root" -> RootNode(children)
                "image" -> ImageNode(attrs, children)
                else -> Node(type, attrs, children)
            }
        }
    }
}

/**
 * The document.
 */
class RootNode(children: List<Node>) : Node("root", JSONObject(), children) {
    companion object {
        /**
         * Reads a tree written by [toJSON] (or by IMParseCore); the top node must be of type root.
         */
        fun fromJSON(json: JSONObject): RootNode {
            val node = nodeFromJSON(json)
            require(node is RootNode) { "not a root node: " + json.optString("type") }
            return node
        }
    }
}

/**
 * An image: its address, alternative text and title.
 */
class ImageNode(attrs: JSONObject, children: List<Node>) : Node("image", attrs, children) {
    val url: String? get() = str("url")
    val alt: String? get() = str("alt")
    val title: String? get() = str("title")
}
