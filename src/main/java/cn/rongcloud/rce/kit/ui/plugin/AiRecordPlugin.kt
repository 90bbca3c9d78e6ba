/*
 * Adds a chat-extension plugin entry that opens a web page in an in-app web activity when tapped.
 * The click handler builds the page address from the configured server address: it strips "/api",
 * keeps only the scheme and authority, and appends the fixed path miniapps/ai-minutes. Nothing
 * happens when the fragment or its activity is absent, and activity results are ignored.
 */
package cn.rongcloud.rce.kit.ui.plugin

import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import cn.rongcloud.common.manager.ServerAddressManager
import cn.rongcloud.common.util.KeyBoardUtil
import cn.rongcloud.rce.kit.R

import io.rong.imkit.conversation.extension.RongExtension
import io.rong.imkit.conversation.extension.component.plugin.IPluginModule
import io.rong.imkit.utils.RouteUtils

class AiRecordPlugin : IPluginModule {
    override fun obtainDrawable(context: Context): Drawable {
        return ContextCompat.getDrawable(context, R.drawable.ic_send_redpacket)!!
    }

    override fun obtainTitle(context: Context): String {
        return "Ai纪听"
    }

    override fun onClick(currentFragment: Fragment?, extension: RongExtension?, index: Int) {
        // Rapid repeated taps, keyed on the plugin index, are dropped before any routing.
        if (KeyBoardUtil.isFastDoubleClick("$index")) return
        currentFragment?.let {
            it.activity?.let { act ->
                val skServer =
                    ServerAddressManager.getInstance().serverAddress.skServer.replace("/api", "")
                val uri = Uri.Builder()
                    .scheme(Uri.parse(skServer).scheme)
                    .encodedAuthority(
                        Uri.parse(skServer).encodedAuthority
                    )
                    .appendPath("miniapps").appendPath("ai-minutes")
                    .build()
                    .toString()
                RouteUtils.routeToAiRecordWebActivity(act, uri, "AiRecord", false, true)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

    }
}
