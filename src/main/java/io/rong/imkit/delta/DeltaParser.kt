package io.rong.imkit.delta

import android.graphics.Color

const val key_bold = "bold"
const val key_color = "color"
const val key_emoji = "emoji"
const val key_image = "imageContainer"
const val key_italic = "italic"
const val key_link = "link"
const val key_list = "list"
const val key_list_bullet = "bullet"
const val key_list_checked = "checked"
const val key_list_ordered = "ordered"
const val key_list_unchecked = "unchecked"
const val key_mention = "mention"
const val key_underline = "underline"

// 辅助函数：解析颜色字符串
fun parseCSSColor(colorString: String): Int {
    // matches() needs the whole string to fit, so an eight-digit #AARRGGBB value falls through to
    // the name lookup and throws.
    return when {
        colorString.matches(Regex("#[0-9a-fA-F]{6}")) -> {
            Color.parseColor(colorString)
        }
        colorString.matches(Regex("#[0-9a-fA-F]{3}")) -> {
            // Color.parseColor only accepts #RRGGBB / #AARRGGBB, so expand the #RGB shorthand
            val expanded = colorString.substring(1).map { "$it$it" }.joinToString("")
            // For example #f0a becomes #ff00aa.
            Color.parseColor("#$expanded")
        }
        colorString.startsWith("rgb(") && colorString.endsWith(")") -> {
            // Each part must be a plain integer; "50%" or fewer than three parts throws here
            // instead of reaching the name lookup.
            val rgb = colorString.substring(4, colorString.length - 1).split(",").map { it.trim().toInt() }
            Color.rgb(rgb[0], rgb[1], rgb[2])
        }
        colorString.startsWith("rgba(") && colorString.endsWith(")") -> {
            val rgba = colorString.substring(5, colorString.length - 1).split(",").map { it.trim() }
            // Alpha is a 0–1 fraction scaled to 0–255 and truncated, so 0.5 gives 127.
            Color.argb(
                (rgba[3].toFloat() * 255).toInt(),
                rgba[0].toInt(),
                rgba[1].toInt(),
                rgba[2].toInt()
            )
        }
        // Predefined color names
        else -> when (colorString.lowercase()) {
            "red" -> Color.RED
            "green" -> Color.GREEN
            "blue" -> Color.BLUE
            "yellow" -> Color.YELLOW
            "black" -> Color.BLACK
            "white" -> Color.WHITE
            "gray" -> Color.GRAY
            "purple" -> Color.parseColor("#800080")
            else -> throw IllegalArgumentException("Unknown color format: $colorString")
        }
    }
}
