// Stand-in for com.imparse.renderers.AndroidViewRenderer (imparse, not served): turns a markdown tree into views.
// Text blocks are rendered by the served Markwon (with tables and strikethrough, links going to onLinkTap); a
// paragraph holding only an image becomes an image view loaded through the image loader (taps go to onImageTap);
// a code block gets a toolbar with its language, a copy button (ToolbarActionDelegate.copyContent) and a full-screen
// button that hands over the block as drawn (ToolbarActionDelegate.showFullscreen, the box keeping the bitmap); a formula
// is drawn with the served JLatexMath into a bitmap that the FormulaSizeCacheDelegate keeps.
package com.imparse.renderers

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.imparse.models.ImageNode
import com.imparse.models.Node
import com.imparse.models.RootNode
import io.noties.markwon.AbstractMarkwonPlugin
import io.noties.markwon.Markwon
import io.noties.markwon.MarkwonConfiguration
import io.noties.markwon.ext.strikethrough.StrikethroughPlugin
import io.noties.markwon.ext.tables.TablePlugin
import org.commonmark.ext.gfm.strikethrough.Strikethrough
import org.commonmark.ext.gfm.tables.TableBlock
import org.commonmark.ext.gfm.tables.TableBody
import org.commonmark.ext.gfm.tables.TableCell
import org.commonmark.ext.gfm.tables.TableHead
import org.commonmark.ext.gfm.tables.TableRow
import org.commonmark.node.BlockQuote
import org.commonmark.node.BulletList
import org.commonmark.node.Code
import org.commonmark.node.Document
import org.commonmark.node.Emphasis
import org.commonmark.node.FencedCodeBlock
import org.commonmark.node.HardLineBreak
import org.commonmark.node.Heading
import org.commonmark.node.HtmlInline
import org.commonmark.node.Image
import org.commonmark.node.Link
import org.commonmark.node.ListItem
import org.commonmark.node.OrderedList
import org.commonmark.node.Paragraph
import org.commonmark.node.SoftLineBreak
import org.commonmark.node.StrongEmphasis
import org.commonmark.node.Text
import org.commonmark.node.ThematicBreak
import ru.noties.jlatexmath.JLatexMathDrawable

class AndroidViewRenderer {

    fun render(root: RootNode, context: AndroidRenderContext): View {
        val ctx = context.context
        val layout = LinearLayout(ctx)
        layout.orientation = LinearLayout.VERTICAL
        val markwon = markwon(context)
        for (block in root.children) {
            val view = when {
                block.type == "paragraph" && block.children.size == 1 && block.children[0] is ImageNode ->
                    imageView(block.children[0] as ImageNode, context)
                block.type == "image" -> imageView(block as ImageNode, context)
                block.type == "code_block" -> codeView(block, context)
                block.type == "math" -> formulaView(block.str("value").orEmpty(), context)
                else -> textView(block, context, markwon)
            }
            val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
            params.topMargin = if (layout.childCount == 0) 0 else dp(context, 6)
            layout.addView(view, params)
        }
        return layout
    }

    private fun markwon(context: AndroidRenderContext): Markwon =
        Markwon.builder(context.context)
            .usePlugin(StrikethroughPlugin.create())
            .usePlugin(TablePlugin.create(context.context))
            .usePlugin(object : AbstractMarkwonPlugin() {
                override fun configureConfiguration(builder: MarkwonConfiguration.Builder) {
                    builder.linkResolver { _, link -> context.onLinkTap?.invoke(link) }
                }
            })
            .build()

    private fun textView(block: Node, context: AndroidRenderContext, markwon: Markwon): View {
        val text = TextView(context.context)
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, context.theme.fontSize)
        text.setTextColor(context.theme.textColor)
        text.setLinkTextColor(context.theme.linkColor)
        val document = Document()
        toCommonmark(block)?.let { document.appendChild(it) }
        markwon.setParsedMarkdown(text, markwon.render(document))
        return text
    }

    private fun imageView(image: ImageNode, context: AndroidRenderContext): View {
        val view = ImageView(context.context)
        view.adjustViewBounds = true
        view.scaleType = ImageView.ScaleType.FIT_START
        view.contentDescription = image.alt
        val url = image.url
        if (!url.isNullOrEmpty()) {
            context.imageLoader?.loadImage(url, view) { }
        }
        view.setOnClickListener { context.onImageTap?.invoke(image) }
        return view
    }

    private fun codeView(block: Node, context: AndroidRenderContext): View {
        val ctx = context.context
        val theme = context.theme
        val code = block.str("value").orEmpty().trimEnd('\n')
        val language = block.str("language").orEmpty()
        val box = LinearLayout(ctx)
        box.orientation = LinearLayout.VERTICAL
        box.setBackgroundColor(theme.codeBackgroundColor)
        val pad = dp(context, theme.toolbarPadding)

        val bar = LinearLayout(ctx)
        bar.orientation = LinearLayout.HORIZONTAL
        bar.gravity = Gravity.CENTER_VERTICAL
        bar.setPadding(pad, pad, pad, pad)
        val label = TextView(ctx)
        label.text = language
        label.minWidth = dp(context, theme.toolbarSwitcherButtonWidth)
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme.codeFontSize)
        bar.addView(label, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val copy = ImageView(ctx)
        copy.setImageResource(android.R.drawable.ic_menu_agenda)
        copy.contentDescription = "copy"
        copy.setOnClickListener { context.toolbarActions?.copyContent(code, language) }
        val size = dp(context, theme.toolbarButtonSize)
        val copyParams = LinearLayout.LayoutParams(size, size)
        copyParams.marginStart = dp(context, theme.toolbarButtonSpacing)
        bar.addView(copy, copyParams)
        box.addView(bar)

        val scroll = HorizontalScrollView(ctx)
        val text = TextView(ctx)
        text.text = code
        text.typeface = Typeface.MONOSPACE
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, theme.codeFontSize)
        text.setTextColor(theme.textColor)
        text.setPadding(pad * 2, 0, pad * 2, pad * 2)
        scroll.addView(text)
        box.addView(scroll)
        val full = ImageView(ctx)
        full.setImageResource(android.R.drawable.ic_menu_zoom)
        full.contentDescription = "fullscreen"
        full.setOnClickListener {
            val image = Bitmap.createBitmap(maxOf(1, text.width), maxOf(1, text.height), Bitmap.Config.ARGB_8888)
            text.draw(Canvas(image))
            box.tag = image
            context.toolbarActions?.showFullscreen(code, language, image)
        }
        bar.addView(full, LinearLayout.LayoutParams(copyParams))
        return box
    }

    private fun formulaView(latex: String, context: AndroidRenderContext): View {
        val view = ImageView(context.context)
        view.adjustViewBounds = true
        view.scaleType = ImageView.ScaleType.FIT_START
        view.contentDescription = latex
        val textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, context.theme.fontSize,
            context.context.resources.displayMetrics)
        val key = latex + "@" + textSize
        val cache = context.formulaCache
        var bitmap = cache?.getFormulaImage(key)
        if (bitmap == null) {
            bitmap = try {
                val drawable = JLatexMathDrawable.builder(latex).textSize(textSize)
                    .color(context.theme.textColor).padding(dp(context, 2)).build()
                val w = drawable.intrinsicWidth.coerceAtLeast(1)
                val h = drawable.intrinsicHeight.coerceAtLeast(1)
                Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also {
                    drawable.setBounds(0, 0, w, h)
                    drawable.draw(Canvas(it))
                    cache?.saveFormulaImage(it, key)
                    cache?.setCachedSize(PointF(w.toFloat(), h.toFloat()), key)
                }
            } catch (e: RuntimeException) {
                null
            }
        }
        if (bitmap != null) {
            view.setImageBitmap(bitmap)
            return view
        }
        val text = TextView(context.context)
        text.text = latex
        text.typeface = Typeface.MONOSPACE
        return text
    }

    /** The commonmark node Markwon renders for a tree node; null for node types it has no node for. */
    private fun toCommonmark(node: Node): org.commonmark.node.Node? {
        val out: org.commonmark.node.Node = when (node.type) {
            "paragraph" -> Paragraph()
            "heading" -> Heading().also { it.level = node.attrs.optInt("level", 1) }
            "text" -> return Text(node.str("value").orEmpty())
            "emphasis" -> Emphasis()
            "strong" -> StrongEmphasis()
            "strikethrough" -> Strikethrough()
            "code" -> return Code(node.str("value").orEmpty())
            "link" -> Link(node.str("url").orEmpty(), node.str("title"))
            "image" -> Image(node.str("url").orEmpty(), node.str("title")).also {
                it.appendChild(Text(node.str("alt").orEmpty()))
            }
            "bullet_list" -> BulletList().also { it.bulletMarker = '-' }
            "ordered_list" -> OrderedList().also {
                it.startNumber = node.attrs.optInt("start", 1)
                it.delimiter = '.'
            }
            "list_item" -> ListItem()
            "blockquote" -> BlockQuote()
            "thematic_break" -> return ThematicBreak()
            "soft_break" -> return SoftLineBreak()
            "hard_break" -> return HardLineBreak()
            "html" -> return HtmlInline().also { it.literal = node.str("value").orEmpty() }
            "code_block" -> return FencedCodeBlock().also {
                it.info = node.str("language").orEmpty()
                it.literal = node.str("value").orEmpty()
                it.fenceChar = '`'
                it.fenceLength = 3
            }
            "math" -> return Code(node.str("value").orEmpty())
            "table" -> TableBlock()
            "table_head" -> TableHead()
            "table_body" -> TableBody()
            "table_row" -> TableRow()
            "table_cell" -> TableCell().also {
                it.isHeader = node.attrs.optBoolean("header", false)
                it.alignment = when (node.str("align")) {
                    "left" -> TableCell.Alignment.LEFT
                    "center" -> TableCell.Alignment.CENTER
                    "right" -> TableCell.Alignment.RIGHT
                    else -> null
                }
            }
            else -> return null
        }
        for (child in node.children) {
            toCommonmark(child)?.let { out.appendChild(it) }
        }
        return out
    }

    private fun dp(context: AndroidRenderContext, value: Int): Int =
        (value * context.context.resources.displayMetrics.density + 0.5f).toInt()
}
