/*
 * Creates the save label view used by the save button: centered text, a background drawable, a
 * blue text color and a 14 sp size.
 */
package cn.rongcloud.rce.kit.ui.me.status.compose.ui

import android.content.Context
import android.view.Gravity
import android.widget.TextView
import cn.rongcloud.rce.kit.R

object SaveTextViewFactory : (Context) -> TextView {
    override fun invoke(context: Context): TextView {
        return TextView(context).apply {
            gravity = Gravity.CENTER
            setBackgroundResource(R.drawable.bg_chat_images_preview_select)
            text = context.getString(R.string.rce_save)
            setTextColor(context.getColor(R.color.qf_color_0088ff))
            textSize = 14f
        }
    }
}
