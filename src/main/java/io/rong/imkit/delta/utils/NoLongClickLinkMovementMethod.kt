/*
 * Fires a link's click only when the finger lifts before the system long-press timeout, so holding
 * a finger on a link does not trigger it. ACTION_DOWN on a span highlights the span and stores the
 * time in downTime. ACTION_UP on a span compares the elapsed time, may click, and clears the
 * highlight. Touches off any span, and cancelled gestures, clear the selection and fall through to
 * LinkMovementMethod.
 */
package io.rong.imkit.delta.utils

import android.text.Selection
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.TextView

/**
 * The constructor is private, so instances come only from create().
 */
class NoLongClickLinkMovementMethod private constructor(

) : LinkMovementMethod() {

    /**
     * Wall-clock milliseconds of the last ACTION_DOWN that landed on a span; ACTION_UP reads it to
     * measure the press.
     */
    private var downTime = 0L

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP -> {
                // Maps the touch point into layout coordinates by removing padding and adding
                // scroll, e.g. x=120, paddingLeft=16, scrollX=0 gives 104.
                val x = event.x.toInt() - widget.totalPaddingLeft + widget.scrollX
                val y = event.y.toInt() - widget.totalPaddingTop + widget.scrollY
                val layout = widget.layout ?: return super.onTouchEvent(widget, buffer, event)

                val line = layout.getLineForVertical(y)
                val off = layout.getOffsetForHorizontal(line, x.toFloat())
                val link = buffer.getSpans<ClickableSpan>(off, off, ClickableSpan::class.java)
                if (link.isNotEmpty()) {
                    // When spans overlap at the offset, only the first returned span is used.
                    val clickSpan = link[0]

                    when (event.actionMasked) {
                        MotionEvent.ACTION_DOWN -> {
                            Selection.setSelection(buffer, buffer.getSpanStart(clickSpan), buffer.getSpanEnd(clickSpan))
                            downTime = System.currentTimeMillis()
                        }
                        MotionEvent.ACTION_UP -> {
                            // Only a short press counts as a click; long presses are ignored
                            val interval = System.currentTimeMillis() - downTime
                            // With a 500 ms timeout, a release after 300 ms clicks and a release
                            // after 600 ms does not.
                            if (interval < ViewConfiguration.getLongPressTimeout()) {
                                clickSpan.onClick(widget)
                            }
                            Selection.removeSelection(buffer)
                        }
                        else -> {}
                    }

                    // Consuming the event keeps LinkMovementMethod from also handling the span.
                    return true
                } else {
                    Selection.removeSelection(buffer)
                }
            }
            // A cancelled gesture resets downTime, then still passes through to super.
            MotionEvent.ACTION_CANCEL -> {
                Selection.removeSelection(buffer)
                downTime = 0
            }
        }

        return super.onTouchEvent(widget, buffer, event)
    }

    companion object {
        @JvmStatic
        fun create(): NoLongClickLinkMovementMethod {
            return NoLongClickLinkMovementMethod()
        }
    }
}
