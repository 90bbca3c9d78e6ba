package cn.rongcloud.rce.kit.ui.me.status.compose.ui

import androidx.compose.runtime.Composable
import cn.rongcloud.rce.kit.R
import cn.rongcloud.rce.kit.ui.common.CircleShadowButton

internal class CloseNavigationIcon(
    private val closePage: (updateAutoReply: Boolean) -> Unit,
    private val saveOperateEnable: Boolean,
) : @Composable () -> Unit {
        @Composable
        override fun invoke() {
            // This makes the same closePage(saveOperateEnable) call as
            // ClosePageAction, so keep both in step.
            CircleShadowButton(
                R.drawable.btn_chat_go_back,
                "返回",
                { closePage(saveOperateEnable) })
        }
    }
