/*
 * Builds the save label as a plain Android TextView with centered text, the save string, a
 * background drawable and text colour from resources, and a size of 14sp, since
 * TextView.setTextSize takes sp.
 */
package cn.rongcloud.rce.kit.ui.me.status.compose.ui

import android.content.Context
import android.view.Gravity
import android.widget.TextView
import cn.rongcloud.rce.kit.R

internal object SaveStatusTextViewFactory : Function1<Context,TextView> {
            override fun invoke(context: Context): TextView {
                return TextView(context).apply {
                    gravity = Gravity.CENTER
                    setBackgroundResource(R.drawable.bg_chat_images_preview_select)
                    text = context.getString(R.string.rce_save)
                    setTextColor(context.getColor(R.color.qf_color_0088ff))
                    textSize = 14F
                }
            }
        }
