/*
 * Draws the round back button and routes its clicks to the given back handler.
 */
package cn.rongcloud.rce.kit.ui.me.status.compose.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.rongcloud.rce.kit.R
import cn.rongcloud.rce.kit.ui.common.CircleShadowButton

@Composable
fun BackIconButton(onBack: () -> Unit) {
    // remember(onBack) keeps one BackCallback instance until onBack changes, so the click lambda
    // stays the same across recompositions.
    CircleShadowButton(
        resId = R.drawable.btn_chat_go_back,
        contentDescription = "返回",
        onClick = remember(onBack) { BackCallback(onBack) }
    )
}
