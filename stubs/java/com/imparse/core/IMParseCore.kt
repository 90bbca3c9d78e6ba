// Stand-in for com.imparse.core.IMParseCore (imparse, not served): parses markdown (with tables and
// strikethrough) with the served commonmark parser and writes the tree as imparse JSON. A paragraph that is a
// single $$...$$ formula becomes a math node.
package com.imparse.core

import com.imparse.models.Node
import com.imparse.models.ParseResult
import com.imparse.models.RootNode
import org.commonmark.ext.gfm.strikethrough.Strikethrough
import org.commonmark.ext.gfm.strikethrough.StrikethroughExtension
import org.commonmark.ext.gfm.tables.TableBlock
import org.commonmark.ext.gfm.tables.TableBody
import org.commonmark.ext.gfm.tables.TableCell
import org.commonmark.ext.gfm.tables.TableHead
import org.commonmark.ext.gfm.tables.TableRow
import org.commonmark.ext.gfm.tables.TablesExtension
import org.commonmark.node.BlockQuote
import org.commonmark.node.BulletList
import org.commonmark.node.Code
import org.commonmark.node.Emphasis
import org.commonmark.node.FencedCodeBlock
import org.commonmark.node.HardLineBreak
import org.commonmark.node.Heading
import org.commonmark.node.HtmlBlock
import org.commonmark.node.HtmlInline
import org.commonmark.node.Image
import org.commonmark.node.IndentedCodeBlock
import org.commonmark.node.Link
import org.commonmark.node.ListItem
import org.commonmark.node.OrderedList
import org.commonmark.node.Paragraph
import org.commonmark.node.SoftLineBreak
import org.commonmark.node.StrongEmphasis
import org.commonmark.node.Text
import org.commonmark.node.ThematicBreak
import org.commonmark.parser.Parser
import org.json.JSONObject

object IMParseCore {

    private val parser: Parser = Parser.builder()
        .extensions(listOf(TablesExtension.create(), StrikethroughExtension.create()))
        .build()

    fun parseMarkdownToResult(markdown: String): ParseResult {
        return try {
            val document = parser.parse(markdown)
            val root = RootNode(childrenOf(document))
            ParseResult(true, root.toJSON().toString(), null)
        } catch (e: RuntimeException) {
            ParseResult(false, null, e.message ?: e.toString())
        }
    }

    private fun childrenOf(node: org.commonmark.node.Node): List<Node> {
        val out = ArrayList<Node>()
        var child = node.firstChild
        while (child != null) {
            convert(child)?.let { out.add(it) }
            child = child.next
        }
        return out
    }

    private fun node(type: String, source: org.commonmark.node.Node?, vararg attrs: Pair<String, Any?>): Node {
        val json = JSONObject()
        for ((key, value) in attrs) {
            if (value != null) json.put(key, value)
        }
        return Node(type, json, if (source == null) emptyList() else childrenOf(source))
    }

    private fun convert(n: org.commonmark.node.Node): Node? = when (n) {
        is Paragraph -> mathOf(n) ?: node("paragraph", n)
        is Heading -> node("heading", n, "level" to n.level)
        is Text -> node("text", null, "value" to n.literal)
        is Emphasis -> node("emphasis", n)
        is StrongEmphasis -> node("strong", n)
        is Strikethrough -> node("strikethrough", n)
        is Code -> node("code", null, "value" to n.literal)
        is FencedCodeBlock -> node("code_block", null, "language" to n.info, "value" to n.literal)
        is IndentedCodeBlock -> node("code_block", null, "language" to "", "value" to n.literal)
        is Link -> node("link", n, "url" to n.destination, "title" to n.title)
        is Image -> {
            val alt = StringBuilder()
            collectText(n, alt)
            Node.nodeFromJSON(JSONObject().put("type", "image").put("url", n.destination)
                .put("alt", alt.toString()).put("title", n.title ?: JSONObject.NULL))
        }
        is BulletList -> node("bullet_list", n)
        is OrderedList -> node("ordered_list", n, "start" to n.startNumber)
        is ListItem -> node("list_item", n)
        is BlockQuote -> node("blockquote", n)
        is ThematicBreak -> node("thematic_break", null)
        is SoftLineBreak -> node("soft_break", null)
        is HardLineBreak -> node("hard_break", null)
        is HtmlBlock -> node("html", null, "value" to n.literal)
        is HtmlInline -> node("html", null, "value" to n.literal)
        is TableBlock -> node("table", n)
        is TableHead -> node("table_head", n)
        is TableBody -> node("table_body", n)
        is TableRow -> node("table_row", n)
        is TableCell -> node("table_cell", n, "header" to n.isHeader,
            "align" to n.alignment?.name?.lowercase())
        else -> null
    }

    private fun mathOf(paragraph: Paragraph): Node? {
        val text = StringBuilder()
        var child = paragraph.firstChild
        while (child != null) {
            when (child) {
                is Text -> text.append(child.literal)
                is SoftLineBreak, is HardLineBreak -> text.append('\n')
                else -> return null
            }
            child = child.next
        }
        val s = text.toString().trim()
        if (s.length > 4 && s.startsWith("$$") && s.endsWith("$$")) {
            return node("math", null, "value" to s.substring(2, s.length - 2).trim())
        }
        return null
    }

    private fun collectText(n: org.commonmark.node.Node, out: StringBuilder) {
        var child = n.firstChild
        while (child != null) {
            if (child is Text) out.append(child.literal) else collectText(child, out)
            child = child.next
        }
    }
}
