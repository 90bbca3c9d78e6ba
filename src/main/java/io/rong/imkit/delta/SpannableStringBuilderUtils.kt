/*
 * Checks whether any StyleSpan over the whole builder gives bold or italic; both public checks
 * share one scan, in which a bold-italic span satisfies either of them.
 */
package io.rong.imkit.delta

import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan

/** Asks which style spans a piece of rich text already carries. */
object SpannableStringBuilderUtils {

    fun hasBoldStyle(span: SpannableStringBuilder): Boolean = hasStyle(span, Typeface.BOLD)

    fun hasItalicStyle(span: SpannableStringBuilder): Boolean = hasStyle(span, Typeface.ITALIC)

    private fun hasStyle(span: SpannableStringBuilder, style: Int): Boolean =
        span.getSpans(0, span.length, StyleSpan::class.java).any {
            it.style == style || it.style == Typeface.BOLD_ITALIC
        }
}
