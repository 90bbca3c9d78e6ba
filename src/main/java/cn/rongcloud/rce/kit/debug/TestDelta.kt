package cn.rongcloud.rce.kit.debug

import android.content.Context
import android.widget.TextView
import io.rong.imkit.delta.DeltaParser
import io.rong.imkit.delta.mapper.DeltaJson

/**
 * Developer-screen check of the rich-text (Delta) renderer: test1 renders a sample with every
 * kind of text style and list the renderer knows, as it would appear in a message.
 */
class TestDelta(@Suppress("UNUSED_PARAMETER") context: Context) {

    /**
     * The sample rendered for textView, or the sample's JSON when it cannot be read.
     */
    fun test1(textView: TextView): CharSequence {
        val delta = DeltaJson.fromJson(SAMPLE) ?: return SAMPLE
        return DeltaParser(textView).deltaToSpan(delta)
    }

    private companion object {
        const val SAMPLE = """{"content":[
            {"insert":"Bold","attributes":{"bold":true}},{"insert":" "},
            {"insert":"italic","attributes":{"italic":true}},{"insert":" "},
            {"insert":"underline","attributes":{"underline":true}},{"insert":" "},
            {"insert":"red","attributes":{"color":"#ff0000"}},{"insert":" "},
            {"insert":"link","attributes":{"link":"https://example.com"}},{"insert":"\n"},
            {"insert":"bullet item"},{"insert":"\n","attributes":{"list":"bullet"}},
            {"insert":"ordered item 1"},{"insert":"\n","attributes":{"list":"ordered"}},
            {"insert":"ordered item 2"},{"insert":"\n","attributes":{"list":"ordered"}}
        ]}"""
    }
}
