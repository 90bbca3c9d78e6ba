/*
 * Turns a Delta (a list of insert ops) into a styled SpannableStringBuilder for one TextView, and,
 * in the companion, into plain text. deltaToSpan walks the ops with Op.Iterator and cuts them into
 * lines at each "\n". It reads list attributes from the newline op to put a bullet or number
 * before the line, and renders each op through opToAttributedString. It then drops the last
 * newline, turns bare URLs into links, and installs a link movement method when any ClickableSpan
 * exists. The counter idxForOrderedList is reset at the start of each call and on every line that
 * is not ordered. linkMessage is read only when a link is clicked.
 */
package io.rong.imkit.delta

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.style.AbsoluteSizeSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.View
import android.widget.TextView

import cn.rongcloud.ScreenUtil

import io.rong.imkit.R
import io.rong.imkit.config.RongConfigCenter
import io.rong.imkit.delta.utils.NetworkSpan
import io.rong.imkit.delta.utils.NoLongClickLinkMovementMethod
import io.rong.imkit.feature.emoticon.AndroidTextEmotionController
import io.rong.imkit.userinfo.cache.UserDataCacheManager
import io.rong.imkit.utils.RongUtils
import io.rong.imkit.utils.RouteUtils
import io.rong.imlib.model.Message

import java.util.regex.Pattern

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
    return when {
        // matches() tests the whole string, so "#ffffff " with a trailing space fails both hex
        // patterns and ends up in the name lookup.
        colorString.matches(Regex("#[0-9a-fA-F]{6}")) -> {
            Color.parseColor(colorString)
        }
        colorString.matches(Regex("#[0-9a-fA-F]{3}")) -> {
            // Color.parseColor only accepts #RRGGBB / #AARRGGBB, so expand the #RGB shorthand
            val expanded = colorString.substring(1).map { "$it$it" }.joinToString("")
            Color.parseColor("#$expanded")
        }
        colorString.startsWith("rgb(") && colorString.endsWith(")") -> {
            // Each part goes through toInt, so a value like "12.5" throws NumberFormatException,
            // which is a subclass of IllegalArgumentException; parts after the third are ignored.
            val rgb = colorString.substring(4, colorString.length - 1).split(",").map { it.trim().toInt() }
            require(rgb.size >= 3) { "Unknown color format: $colorString" }
            Color.rgb(rgb[0], rgb[1], rgb[2])
        }
        colorString.startsWith("rgba(") && colorString.endsWith(")") -> {
            // Alpha is scaled from a fraction, e.g. "rgba(255, 0, 0, 0.5)" gives alpha (0.5 *
            // 255).toInt() = 127 with red 255.
            val rgba = colorString.substring(5, colorString.length - 1).split(",").map { it.trim() }
            require(rgba.size >= 4) { "Unknown color format: $colorString" }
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

/**
 * Delta 富文本解析器
 *
 * 负责将 Delta 格式的消息内容转换为 Android [SpannableStringBuilder]，
 * 以便在 [TextView] 中渲染样式化文本。
 *
 * 支持的格式有：加粗、斜体、下划线、前景色、链接、图片、表情、列表、@ 用户。
 *
 * @property textView 目标 TextView，用于获取 Context 并加载图片
 * @property fontSize 富文本主体字体大小（px）
 * @property maxWidth 图片的最大展示宽度
 * @property mentionStatusGemerator 根据被 @ 用户的 id 返回状态图标资源 id，大于 0 时在 @ 名称后显示该图标
 * @property onImageClick 图片点击回调，参数为图片 url
 */
class DeltaParser(
    private val textView: TextView,
    private val fontSize: Int = textView.context.resources.getDimension(R.dimen.qf_dimen_delta_body).toInt(),
    private val maxWidth: Int = ScreenUtil.getScreenWidth(textView.context) - 45,
    private val mentionStatusGemerator: ((String) -> Int?)? = { null },
    private val onImageClick: (String) -> Int? = { null },
) {
    // Number shown on the last ordered-list line; deltaToSpan sets it, and it is 0 whenever no
    // ordered run is in progress.
    var idxForOrderedList = 0

    // Message handed to the link click listener and whose uId goes to routeToActionView; it is
    // read at click time, so it can be set after parsing, as long as that happens before the user
    // clicks.
    var linkMessage: Message? = null

    private fun resetItemIdx() {
        idxForOrderedList = 0
    }

    // Read from the TextView on every access, so resources and colors always come from the view's
    // current context.
    private val context: Context get() = textView.context

    /** Gives the number an ordered-list line shows, by its list key; a value below 0 keeps the count. */
    abstract class OrderedPrefix {
        abstract fun getOrderedPrefixIndex(key: String): Int
    }

    // Only the secondary constructor sets this; when it is null, nextOrderedIndex falls back to
    // plain counting.
    private var orderedPrefix: OrderedPrefix? = null

    // Passes { null } as the mention status generator, so parsers built this way never draw a
    // status icon after a mention.
    constructor(
        textView: TextView,
        fontSize: Int,
        maxWidth: Int,
        orderedPrefix: OrderedPrefix,
        onImageClick: (String) -> Int?,
    ) : this(textView, fontSize, maxWidth, { null }, onImageClick) {
        this.orderedPrefix = orderedPrefix
    }

    // A provider value of 0 or more is used as is; otherwise the count goes on from the previous
    // line. For example, three ordered lines with no provider show 1, 2, 3. The provider is always
    // asked with the key "ordered", not with a key taken from the line.
    private fun nextOrderedIndex(): Int {
        val given = orderedPrefix?.getOrderedPrefixIndex(key_list_ordered) ?: -1
        return if (given >= 0) given else idxForOrderedList + 1
    }

    /**
     * 将 [Delta] 转换为可直接设置到 [TextView] 的 [SpannableStringBuilder]
     *
     * @param delta 富文本 Delta 数据
     * @return 已应用样式的 [SpannableStringBuilder]
     */
    fun deltaToSpan(delta: Delta): SpannableStringBuilder {
        // Numbering restarts for each Delta, so calling deltaToSpan again on the same parser does
        // not carry numbers across messages.
        resetItemIdx()
        val spannableStringBuilder = SpannableStringBuilder("")
        val iterator = Op.Iterator(delta.ops)
        // 收集每一行的 op
        var d = Delta()
        // 遍历各项内容
        while (iterator.hasNext()) {
            // 只处理 INSERT 类型的 Delta，其他类型则退出，尚未换行的内容不再输出
            val nextOpType = iterator.peekType()
            if (nextOpType != Op.Types.INSERT) {
                d = Delta()
                break
            }
            val op = iterator.peek()
            // Offset into the current op that the iterator has already used up. For op "ab\ncd",
            // after "ab" and "\n" are taken, the length is 5 and peekLength is 2, so start is 3.
            val start: Int = Op.length(op) - iterator.peekLength()
            // Embed ops (maps) have no string insert and give -1, so they are always collected
            // into the current line.
            val indexOf: Int = (op?.insert as? String)?.indexOf("\n", start) ?: -1
            // Distance from the current position to the next newline. For "ab\ncd": start 0 and
            // index 2 give end 2, so next(2) takes "ab"; then start 2 and index 2 give end 0, the
            // newline case.
            val end = indexOf - start
            /*
             end < 0 表示没有换行符，需收集接下来的 op 直到遇到换行符
             end > 0 表示换行符在同一个 op 的中间
             end == 0 表示当前 op 为换行符
             */
            when {
                end < 0 -> {
                    d.push(iterator.next())
                }

                end > 0 -> {
                    d.push(iterator.next(end))
                }

                else -> {
                    // 截取换行符
                    val nextAttr = iterator.next(1)
                    // Line-level attributes such as "list" are carried by the newline op that ends
                    // the line, not by the text ops before it.
                    val attrs = nextAttr.attributes ?: mutableMapOf()
                    // 处理无序列表、有序列表
                    when {
                        attrs["list"] == "bullet" -> {
                            // A bullet line clears the count, so an ordered list that follows it
                            // starts again at 1.
                            resetItemIdx()
                            val atSpan = SpannableStringBuilder("\u2022\t")
                            styleListItemPrefix(atSpan)
                            spannableStringBuilder.append(atSpan)
                        }

                        attrs["list"] == "ordered" -> {
                            // The prefix is built from the new number, e.g. a second ordered line
                            // in a row gives "2.\t", styled like the bullet.
                            idxForOrderedList = nextOrderedIndex()
                            val atSpan = SpannableStringBuilder("$idxForOrderedList.\t")
                            styleListItemPrefix(atSpan)
                            spannableStringBuilder.append(atSpan)
                        }

                        else -> {
                            resetItemIdx()
                        }
                    }
                    // 拼接本行各文本
                    val subSpannableStringBuilder = SpannableStringBuilder("")
                    // Each op of the line is styled on its own and appended in order; the newline
                    // appended after them carries no span.
                    for (op in d.ops) {
                        val opAttr = opToAttributedString(op, maxWidth)
                        subSpannableStringBuilder.append(opAttr)
                    }
                    spannableStringBuilder.append(subSpannableStringBuilder)
                    spannableStringBuilder.append("\n")
                    // 重新进行收集
                    d = Delta()
                }
            }
        }

        // 处理剩余没有换行符的 ops
        if (d.length() > 0) {
            // 这些 ops 没有换行符携带的属性，所以列表属性为空
            val attrs: MutableMap<String, Any> = mutableMapOf()
            // 判断是有序还是无序列表
            when {
                attrs["list"] == "bullet" -> {
                    resetItemIdx()
                    val atSpan = SpannableStringBuilder("\u2022\t")
                    styleListItemPrefix(atSpan)
                    spannableStringBuilder.append(atSpan)
                }

                attrs["list"] == "ordered" -> {
                    idxForOrderedList = nextOrderedIndex()
                    val atSpan = SpannableStringBuilder("$idxForOrderedList.\t")
                    styleListItemPrefix(atSpan)
                    spannableStringBuilder.append(atSpan)
                }

                else -> {
                    resetItemIdx()
                }
            }
            // Trailing ops are rendered like a normal line; the "\n" appended here is then taken
            // off by removeLastNewline.
            val subSpannableStringBuilder = SpannableStringBuilder("")
            for (op in d.ops) {
                val opAttr = opToAttributedString(op, maxWidth)
                subSpannableStringBuilder.append(opAttr)
            }
            spannableStringBuilder.append(subSpannableStringBuilder)
            spannableStringBuilder.append("\n")
        }
        // Every line gets one "\n", so removing one leaves no trailing break: a Delta for "a\nb\n"
        // renders as "a\nb".
        removeLastNewline(spannableStringBuilder)

        // 自动识别纯文本中的链接
        linkifyPlainUrls(spannableStringBuilder)

        // 根据是否含有链接来决定是否设置 MovementMethod
        val clickableSpans = spannableStringBuilder.getSpans(
            0, spannableStringBuilder.length, ClickableSpan::class.java)
        // When no clickable span exists, the TextView's current movement method is left untouched.
        if (clickableSpans.isNotEmpty()) {
            ensureLinkMovementMethod()
        }

        // Writes every span to the debug log on each render.
        printSpannableStringBuilder(spannableStringBuilder)
        return spannableStringBuilder
    }

    /**
     * 移除末尾的一个换行符
     *
     * @param spannable 待处理的 SpannableStringBuilder
     */
    fun removeLastNewline(spannable: SpannableStringBuilder) {
        // Removes a single trailing newline only; an empty builder, or one without a final "\n",
        // is left as is.
        val length = spannable.length
        if (length > 0 && spannable.endsWith("\n")) {
            // 删除最后一个'\n'
            spannable.delete(length - 1, length)
        }
    }

    /**
     * 将 Delta 中的单项 [Op] 转换为对应的 [SpannableStringBuilder]
     *
     * @param op Delta 单项操作
     * @param maxWidth 图片的最大展示宽度
     * @return 已应用样式的 [SpannableStringBuilder]
     */
    private fun opToAttributedString(op: Op, maxWidth: Int): SpannableStringBuilder {
        // Returns a new builder per op; string inserts and map embeds take separate paths, and any
        // other insert type gives an empty builder.
        val spannableStringBuilder = SpannableStringBuilder("")

        when (val insert = op.insert) {
            is String -> {
                // The body defaults (normal style, black, fontSize) are set first; the attribute
                // spans added below cover the same range on top of them.
                spannableStringBuilder.append(insert)
                //  设置基础属性
                styleBody(spannableStringBuilder)
                //  设置跟具体的 attributes 有关的样式
                op.attributes?.keys?.forEach { key ->
                    when (key) {
                        "italic" -> {
                            // Bold and italic each check whether the other is already set, so
                            // whichever key comes second in the map turns the text BOLD_ITALIC.
                            styleItalicText(spannableStringBuilder)
                        }

                        "underline" -> {
                            styleUnderlineText(spannableStringBuilder)
                        }

                        "bold" -> {
                            styleBoldText(spannableStringBuilder)
                        }

                        "color" -> {
                            // A non-string color value is skipped; a string that cannot be parsed
                            // is ignored inside styleColorText, so the default black stays.
                            val color = op.attributes?.get("color") as? String
                            color?.let {
                                styleColorText(spannableStringBuilder, it)
                            }
                        }
                    }
                }
                (op.attributes?.get("link") as? String)?.let {
                    // An empty link string is treated as no link. The presence of a "color" key,
                    // even one that could not be parsed, stops the default link color from being
                    // applied.
                    val realLink = it.ifEmpty { null }
                    realLink?.let { l ->
                        styleLinkText(
                            spannableStringBuilder,
                            l,
                            op.attributes?.contains("color") ?: false)
                    }
                }
            }

            is Map<*, *> -> {
                // Keys are checked in the order imageContainer, mention, emoji, and only the first
                // one present is rendered. A value that is empty or not a map renders nothing.
                val keys = insert.keys
                when {
                    keys.contains("imageContainer") -> {
                        @Suppress("UNCHECKED_CAST")
                        (insert["imageContainer"] as? Map<String, Any?>)?.takeIf { it.isNotEmpty() }?.let {
                            styleImage(spannableStringBuilder, OpImage(it), maxWidth)
                        }
                    }

                    keys.contains("mention") -> {
                        @Suppress("UNCHECKED_CAST")
                        (insert["mention"] as? Map<String, Any?>)?.takeIf { it.isNotEmpty() }?.let {
                            styleMention(spannableStringBuilder, OpMention(it))
                        }
                    }

                    keys.contains("emoji") -> {
                        @Suppress("UNCHECKED_CAST")
                        (insert["emoji"] as? Map<String, Any?>)?.takeIf { it.isNotEmpty() }?.let {
                            styleEmoji(spannableStringBuilder, OpEmoji(it))
                        }
                    }
                }
            }
        }
        return spannableStringBuilder
    }

    /**
     * 列表前缀（圆点、序号）的样式
     */
    private fun styleListItemPrefix(span: SpannableStringBuilder) {
        span.setSpan(
            TypefaceSpan("monospace"),
            0,
            span.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        styleColorText(span, R.color.qf_color_delta_item_prefix)
        styleFontSize(span, fontSize)
    }

    /**
     * 列表内容的样式
     */
    private fun styleListItem(span: SpannableStringBuilder) {
        span.setSpan(
            TypefaceSpan("monospace"),
            0,
            span.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    /**
     * 设置主体内容的共用样式
     */
    private fun styleBody(span: SpannableStringBuilder) {
        // AbsoluteSizeSpan with dip false means fontSize is in pixels, matching the value read
        // from the dimension resource.
        span.setSpan(StyleSpan(Typeface.NORMAL), 0, span.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        styleColorText(span, R.color.qf_color_comm_black)
        styleFontSize(span, fontSize)
    }

    /**
     * 设置 粗体 样式
     */
    private fun styleBoldText(span: SpannableStringBuilder) {
        if (SpannableStringBuilderUtils.hasItalicStyle(span)) {
            styleBoldItalicText(span)
        } else {
            span.setSpan(
                StyleSpan(Typeface.BOLD),
                0,
                span.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
    }

    /**
     * 设置 斜体 样式
     */
    private fun styleItalicText(span: SpannableStringBuilder) {
        if (SpannableStringBuilderUtils.hasBoldStyle(span)) {
            styleBoldItalicText(span)
        } else {
            span.setSpan(
                StyleSpan(Typeface.ITALIC),
                0,
                span.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
    }

    /**
     * 设置 粗体 + 斜体 样式
     */
    private fun styleBoldItalicText(span: SpannableStringBuilder) {
        span.setSpan(
            StyleSpan(Typeface.BOLD_ITALIC), 0, span.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    /**
     * 设置 下划线 样式
     */
    private fun styleUnderlineText(span: SpannableStringBuilder) {
        span.setSpan(UnderlineSpan(), 0, span.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /**
     * 设置 Color 样式
     */
    private fun styleColorText(span: SpannableStringBuilder, colorRes: Int) {
        // Resource variant: colorRes is a color resource id resolved through the context, unlike
        // the String overload below.
        span.setSpan(
            ForegroundColorSpan(context.getColor(colorRes)),
            0,
            span.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    /**
     * 按 CSS 颜色字符串设置 Color 样式，无法解析时忽略
     */
    private fun styleColorText(span: SpannableStringBuilder, hex: String) {
        // Catches IllegalArgumentException, which also covers NumberFormatException and failed
        // require checks in parseCSSColor, so a bad color adds no span and does not throw.
        try {
            val color = parseCSSColor(hex)
            span.setSpan(
                ForegroundColorSpan(color),
                0,
                span.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        } catch (e: IllegalArgumentException) {
        }
    }

    /**
     * 设置 字体 大小
     */
    private fun styleFontSize(span: SpannableStringBuilder, size: Int) {
        // Size is given in pixels, because dip is false.
        span.setSpan(
            AbsoluteSizeSpan(size, false), 0, span.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    /**
     * 资源图片的样式
     */
    private fun styleImage(span: SpannableStringBuilder, resourceId: Int) {
        // Resource image centered on the text; styleMention uses it on a single space to draw the
        // status icon.
        span.setSpan(
            ImageSpan(context, resourceId, ImageSpan.ALIGN_CENTER),
            0,
            span.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
    }

    /**
     * 处理图片样式
     */
    private fun styleImage(span: SpannableStringBuilder, opImage: OpImage, maxWidth: Int) {
        // Width and height are taken as dp. Example: width 200, height 100, density 2 gives 400
        // px; with maxWidth 300 that is capped to 300, and the height becomes 100 / 200 * 300 =
        // 150.
        val width = opImage.width
        val height = opImage.height

        // Without positive dimensions the aspect ratio cannot be computed, so nothing is appended
        // and the image does not appear.
        if (width <= 0 || height <= 0) {
            return
        }

        // 以 width 为基准等比缩放，宽度不超过 maxWidth
        var intImageWidth = RongUtils.dip2px(width.toFloat())
        if (intImageWidth > maxWidth) {
            intImageWidth = maxWidth
        }
        // 计算总高度
        val intImageHeight = (height / width.toFloat() * intImageWidth.toFloat()).toInt()

        // 图片的占位文本
        val atSpan = SpannableStringBuilder("\u5360\u4f4d")
        val networkSpan = opImage.url?.let {
            NetworkSpan(textView, it) {
                true
            }
        }
        // Sets the drawable size computed above, so the network image is drawn at that size.
        networkSpan?.setDrawableSize(intImageWidth, intImageHeight)
        atSpan.setSpan(networkSpan, 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Image tap passes the url to onImageClick; the returned value is ignored.
        atSpan.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                opImage.url?.let { onImageClick(it) }
            }
        }, 0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Appended to the builder passed in, which is empty when called from opToAttributedString.
        span.append(atSpan)
    }

    /**
     * 设置链接样式
     */
    private fun styleLinkText(span: SpannableStringBuilder, url: String, hasSetColor: Boolean) {
        // 设置 underline
        styleUnderlineText(span)
        // 如果没有颜色属性，则赋默认值
        if (!hasSetColor) {
            styleColorText(span, R.color.qf_color_text_link)
        }
        // 设置链接点击事件
        applyLinkClickSpan(span, 0, span.length, url)
    }

    /**
     * 识别 Spannable 中的纯文本链接并为其设置样式和点击事件。
     * 支持的链接格式：
     * - 带协议的链接：http://, https://
     * - 无协议前缀的网址：www., wap., ftp., file.
     */
    private fun linkifyPlainUrls(spannable: SpannableStringBuilder) {
        if (spannable.isEmpty()) {
            return
        }

        // Runs over the styled builder as a CharSequence; the regex does not see spans, only
        // characters.
        val matcher = PLAIN_URL_PATTERN.matcher(spannable)

        // 用于存储匹配到的 URL 的范围，避免在遍历时修改 spannable
        val rangesToStyle = mutableListOf<IntArray>()

        while (matcher.find()) {
            val start = matcher.start()
            val end = matcher.end()

            // 跳过已设置点击事件的范围，避免嵌套链接
            if (!hasOverlappingClickable(spannable, start, end)) {
                rangesToStyle.add(intArrayOf(start, end))
            }
        }

        // 在遍历结束后统一应用样式
        for (range in rangesToStyle) {
            val start = range[0]
            val end = range[1]
            val rawUrl = spannable.subSequence(start, end).toString()
            // 为不带协议的网址补全 http://
            val fullUrl = when {
                rawUrl.lowercase().startsWith("http://") || rawUrl.lowercase()
                    .startsWith("https://") || rawUrl.lowercase()
                    .startsWith("ftp://") || rawUrl.lowercase()
                    .startsWith("file://") -> rawUrl

                else -> "http://$rawUrl"
            }

            // Auto-detected links always get the default link color and underline, plus the same
            // click handling as attribute links.
            spannable.setSpan(UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannable.setSpan(
                ForegroundColorSpan(context.getColor(R.color.qf_color_text_link)),
                start,
                end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            applyLinkClickSpan(spannable, start, end, fullUrl)
        }
    }

    /**
     * 在 Spannable 的指定区间内创建并应用一个可点击的链接（ClickableSpan），
     * 供链接属性和自动识别的链接共用。
     */
    private fun applyLinkClickSpan(
        spannable: SpannableStringBuilder,
        start: Int,
        end: Int,
        url: String
    ) {
        // The url is captured in the span, so each link dispatches its own target when clicked.
        spannable.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                dispatchLinkClick(url)
            }

            override fun updateDrawState(ds: TextPaint) {
                // 留空且不调用 super，保留已设置的颜色和下划线样式
            }
        }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /**
     * 检查指定范围 [start, end) 的文本上是否已经存在一个可点击的 Span，
     * 用于在自动识别链接时避免与已有链接冲突。
     *
     * @return 如果找到重叠的 Span，则返回 true，否则返回 false。
     */
    private fun hasOverlappingClickable(spannable: Spannable, start: Int, end: Int): Boolean {
        // getSpans also returns spans that only touch the range at its edges. The strict
        // comparison below leaves those out: a span [0,5) and a match [5,10) do not overlap,
        // because 5 > 5 is false.
        val spans = spannable.getSpans(start, end, ClickableSpan::class.java)
        return spans.any { span ->
            val spanStart = spannable.getSpanStart(span)
            val spanEnd = spannable.getSpanEnd(span)
            // 检查 span 是否与 [start, end) 范围有交集
            spanStart < end && spanEnd > start
        }
    }

    /**
     * 为 TextView 设置 MovementMethod，使链接可以响应点击
     */
    private fun ensureLinkMovementMethod() {
        // Set each time clickable spans exist; it replaces whatever movement method the TextView
        // had before.
        textView.movementMethod = NoLongClickLinkMovementMethod.create()
    }

    /**
     * 分发链接点击事件，优先交由外部监听器处理，未处理则做默认跳转
     */
    private fun dispatchLinkClick(url: String) {
        // A null listener or a null result counts as not handled; only an explicit true skips the
        // default routing.
        val handled = RongConfigCenter.conversationConfig().conversationClickListener
            ?.onMessageLinkClick(textView.context, url, linkMessage)
        // http and https links open in the web activity; any other scheme goes to the action view
        // with the message uId, or "" when linkMessage is null. Exceptions are logged and not
        // rethrown.
        if (handled != true) {
            try {
                when {
                    url.lowercase().startsWith("http://") || url.lowercase()
                        .startsWith("https://") -> {
                        RouteUtils.routeToWebActivity(textView.context, url)
                    }

                    else -> {
                        RouteUtils.routeToActionView(
                            textView.context, url, linkMessage?.uId ?: ""
                        )
                    }
                }
            } catch (th: Exception) {
                Log.e("DeltaParser", "dispatchLinkClick failed: $url", th)
            }
        }
    }

    /**
     * 设置表情
     */
    private fun styleEmoji(span: SpannableStringBuilder, emoji: OpEmoji) {
        // Emoji text is appended only when an image span is found for it, so unknown emoji content
        // adds nothing. The size comes from the emoji dimension resource.
        emoji.content?.let {
            val atSpan = SpannableStringBuilder(it)
            val imageSpan = AndroidTextEmotionController.getEmojiImageSpan(
                it, context.resources.getDimension(R.dimen.qf_dimen_delta_emoji)
            )
            if (null != imageSpan) {
                atSpan.setSpan(imageSpan, 0, atSpan.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                span.append(atSpan)
            }
        }
    }

    /**
     * 设置 @ 的样式
     */
    private fun styleMention(span: SpannableStringBuilder, mention: OpMention) {
        // A missing id renders nothing. For other ids the name comes from the cached user info, so
        // an uncached user or a null name also renders nothing.
        mention.id?.let { id ->
            if (id == "all") {
                span.append("@\u6240\u6709\u4eba")
                // The mention color spans the whole builder, which is empty at the start of
                // styleMention when called from opToAttributedString, so it covers just the
                // mention text.
                styleColorText(span, R.color.qf_color_delta_at)
            } else {
                val userInfo = UserDataCacheManager.getInstance().getUserInfo(id)
                userInfo?.name?.let {
                    span.append("@${it}")
                    styleColorText(span, R.color.qf_color_delta_at)
                    // The icon space is appended after the coloring, so it does not get the
                    // mention color; it is added only for a resource id above 0.
                    mentionStatusGemerator?.invoke(id)?.let { rid ->
                        if (rid > 0) {
                            val atReadSpan = SpannableStringBuilder(" ")
                            styleImage(atReadSpan, rid)
                            span.append(atReadSpan)
                        }
                    }
                }
            }
        }
    }

    // TypefaceSpan is matched before StyleSpan; underline, size, click and image spans all appear
    // as "UnknownSpan".
    private fun printSpannableStringBuilder(spannable: SpannableStringBuilder) {
        val spans = spannable.getSpans(0, spannable.length, Any::class.java)
        for (span in spans) {
            val start = spannable.getSpanStart(span)
            val end = spannable.getSpanEnd(span)
            val flags = spannable.getSpanFlags(span)

            // 根据 span 类型获取相关属性
            val spanDescription = when (span) {
                is TypefaceSpan -> "TypefaceSpan(${span.family})"
                is StyleSpan -> {
                    when (span.style) {
                        Typeface.BOLD -> "StyleSpan(BOLD)"
                        Typeface.ITALIC -> "StyleSpan(ITALIC)"
                        Typeface.BOLD_ITALIC -> "StyleSpan(BOLD_ITALIC)"
                        else -> "StyleSpan(UNKNOWN)"
                    }
                }

                is ForegroundColorSpan -> "ForegroundColorSpan(${span.foregroundColor})"
                else -> "UnknownSpan"
            }

            // 打印 Span 的相关信息
            Log.d(
                "SpannableStringBuilder",
                "Text: ${spannable.subSequence(start, end)}, Span: $spanDescription, Start: $start, End: $end, Flags: $flags"
            )
        }
    }

    companion object {
        private val PLAIN_URL_PATTERN: Pattern = Pattern.compile(
            "([hH][tT]{2}[pP]://|[hH][tT]{2}[pP][sS]://|[wW]{3}\\.|[wW][aA][pP]\\.|[fF][tT][pP]\\.|[fF][iI][lL][eE]\\.)[-A-Za-z0-9+&@#/%?=~_|!:,.;]+[-A-Za-z0-9+&@#/%=~_|]",
            Pattern.CASE_INSENSITIVE
        )

        /**
         * 将 Delta 富文本的 [Delta] 逆向解析出纯文本字符串
         */
        @JvmStatic
        fun deltaToString(delta: Delta): String {
            //  拼接结果
            var remainder = ""
            // Same line splitting as deltaToSpan, but no separator is added between lines, so
            // "a\nb\n" becomes "ab".
            var d = Delta()
            val iterator = Op.Iterator(delta.ops)
            while (iterator.hasNext()) {
                // 只处理 INSERT 类型的 Delta，其他类型则直接返回已拼接的内容
                val nextOpType = iterator.peekType()
                // A non-insert op ends the walk; ops gathered since the last newline are dropped
                // and only finished lines are returned.
                if (nextOpType != Op.Types.INSERT) {
                    return remainder
                }
                val op = iterator.peek()
                val start: Int = Op.length(op) - iterator.peekLength()
                val indexOf: Int = (op?.insert as? String)?.indexOf("\n", start) ?: -1
                val end = indexOf - start
                /*
                 end < 0 表示没有换行符，需收集接下来的 op 直到遇到换行符
                 end > 0 表示换行符在同一个 op 的中间
                 end == 0 表示当前 op 为换行符
                 */
                when {
                    end < 0 -> {
                        d.push(iterator.next())
                    }

                    end > 0 -> {
                        d.push(iterator.next(end))
                    }

                    else -> {
                        // 截取换行符
                        val nextAttr = iterator.next(1)
                        val attrs = nextAttr.attributes ?: mutableMapOf()
                        for (op in d.ops) {
                            val opStr = opToString(op)
                            remainder += opStr
                        }
                        // 重新进行收集
                        d = Delta()
                    }
                }
            }

            // 处理剩余没有换行符的 ops
            if (d.length() > 0) {
                val attrs: MutableMap<String, Any> = mutableMapOf()
                // Trailing ops without a final newline are still added to the text.
                for (op in d.ops) {
                    val opStr = opToString(op)
                    remainder += opStr
                }
            }
            return remainder
        }

        /**
         * 将 Delta 中的单项 [Op] 转换为对应的纯文本 [String]
         *
         * @param op Delta 单项操作
         * @return 对应的纯文本
         */
        private fun opToString(op: Op): String {
            // A null insert gives "". Images produce no text. A map that holds both mention and
            // emoji appends both, while the render path picks only the first.
            op.insert ?: return ""
            var insertStr = ""

            when (val insert = op.insert) {
                is String -> {
                    insertStr += insert
                }

                is Map<*, *> -> {
                    val keys = insert.keys
                    if (keys.contains("mention")) {
                        @Suppress("UNCHECKED_CAST")
                        (insert["mention"] as? Map<String, Any?>)?.takeIf { it.isNotEmpty() }?.let {
                            // The mention text uses the name stored in the op itself, not the user
                            // cache that styleMention reads.
                            OpMention(it).name?.let { name -> insertStr += "@$name" }
                        }
                    }
                    if (keys.contains("emoji")) {
                        @Suppress("UNCHECKED_CAST")
                        (insert["emoji"] as? Map<String, Any?>)?.takeIf { it.isNotEmpty() }?.let {
                            OpEmoji(it).content?.let { content -> insertStr += content }
                        }
                    }
                }
            }
            return insertStr
        }
    }
}
