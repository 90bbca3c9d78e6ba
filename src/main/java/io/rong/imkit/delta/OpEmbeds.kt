package io.rong.imkit.delta

/** Reads a number that came from JSON as an Int, a Long, a Double or a numeric string. */
internal fun Any?.asNumber(): Double? = when (this) {
    is Number -> this.toDouble()
    is String -> this.trim().toDoubleOrNull()
    else -> null
}

/** The value of an `imageContainer` embed: the image's url and its size in dp. */
class OpImage(map: Map<String, Any?>) {
    val url: String? = map["url"] as? String
    val width: Int = map["width"].asNumber()?.toInt() ?: 0
    val height: Int = map["height"].asNumber()?.toInt() ?: 0
}

/** The value of a `mention` embed: the mentioned user's id ("all" for everyone) and name. */
class OpMention(map: Map<String, Any?>) {
    val id: String? = map["id"]?.toString()
    val name: String? = map["name"] as? String
}

/** The value of an `emoji` embed: the emoji's text. */
class OpEmoji(map: Map<String, Any?>) {
    val content: String? = map["content"] as? String
}
