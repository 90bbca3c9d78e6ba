// Stand-in for com.imparse.renderers.AndroidTheme (imparse, not served): sizes and colours of rendered markdown.
package com.imparse.renderers

import android.graphics.Color

class AndroidTheme {
    /** Body text size in sp. */
    var fontSize: Float = 15f
    /** Code text size in sp. */
    var codeFontSize: Float = 13f
    var textColor: Int = Color.parseColor("#333333")
    var linkColor: Int = Color.parseColor("#4273F6")
    var codeBackgroundColor: Int = Color.parseColor("#F5F6F7")
    /** Size of a code block's toolbar buttons, in dp. */
    var toolbarButtonSize: Int = 24
    /** Width of the toolbar's language label, in dp. */
    var toolbarSwitcherButtonWidth: Int = 40
    /** Space between toolbar buttons, in dp. */
    var toolbarButtonSpacing: Int = 4
    /** Padding round the toolbar, in dp. */
    var toolbarPadding: Int = 4

    companion object {
        /** A new theme with the default values. */
        fun getDefault(): AndroidTheme = AndroidTheme()
    }
}
