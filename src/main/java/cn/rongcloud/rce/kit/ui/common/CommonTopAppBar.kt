/*
 * Builds a reusable title bar and a network image for Compose screens. CommonTopAppBar layers a
 * centered single-line title under a Row that carries an optional navigation control at the start
 * and an optional action at the end. The title is padded on both sides by the wider slot width
 * whenever either side shows something. This keeps the title centered and makes it ellipsize
 * instead of running under the controls. CommonImage passes a URL to Coil's AsyncImage with
 * crossfade and center-crop scaling.
 */
package cn.rongcloud.rce.kit.ui.common

import android.annotation.SuppressLint
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage
import coil.request.ImageRequest

import cn.rongcloud.rce.kit.R

@Composable
fun CommonTopAppBar(
    title: String, modifier: Modifier = Modifier,
    /** title color */
    titleColor: Color = colorResource(R.color.qf_color_2c2c2e),
    /** title font size */
    titleFontSize: TextUnit = 14.sp,
    /** title text style, if set it is used instead of titleColor and titleFontSize */
    titleStyle: TextStyle? = null,
    backgroundColor: Color = Color.White, barHeight: Dp = 44.dp,
    //bar padding
    horizontalPadding: Dp = 10.dp,

    navigationSlotWidth: Dp = 36.dp, actionSlotWidth: Dp = 71.dp, navigationIcon: @Composable (() -> Unit)? = null,

    navigationText: String? = null, navigationTextColor: Color = colorResource(R.color.color_normal_text),
    navigationTextFontSize: TextUnit = 16.sp, navigationTextStyle: TextStyle? = null,
    onNavigationClick: (() -> Unit)? = null,

    //navigation icon
    navigationIconPainter: Painter? = null,
    navigationIconTint: Color = colorResource(R.color.color_normal_text),

    actionText: String? = null, actionTextColor: Color = colorResource(R.color.qf_color_0088ff),
    actionTextFontSize: TextUnit = 14.sp, actionTextStyle: TextStyle? = null, onActionClick: (() -> Unit)? = null,
    actionContent: @Composable (() -> Unit)? = null, actionVisible: Boolean = true
) {
    // The navigation side counts as shown if any of its three sources is given. An empty
    // navigationText is treated the same as null.
    val navigationIsVisible = navigationIcon != null || navigationIconPainter != null || !navigationText.isNullOrEmpty()
    // actionVisible can hide the right side even when content exists. An onActionClick without
    // actionText or actionContent never makes it visible.
    val rightIsVisible = actionVisible && (actionContent != null || !actionText.isNullOrEmpty())
    // Both sides use the same inset so the title stays centered. With the defaults, r is 71dp. On
    // a 360dp-wide bar that leaves 360 - 20 - 142 = 198dp for the title. When neither side is
    // shown, r is 0 and the title gets the full width.
    val r = if (navigationIsVisible || rightIsVisible) maxOf(navigationSlotWidth, actionSlotWidth) else 0.dp
    // background comes before statusBarsPadding, so the color also fills behind the status bar.
    // height is applied after the inset, so barHeight is the content height below the status bar,
    // not the total height.
    Box(modifier = modifier
        .fillMaxWidth()
        .background(backgroundColor)
        .statusBarsPadding()
        .height(barHeight)
        .padding(horizontal = horizontalPadding)) {
        // In this branch titleColor and titleFontSize are ignored, and only titleStyle decides the
        // look.
        if (titleStyle != null) {
            Text(
                text = title,
                modifier = Modifier
                    .align(Alignment.Center)
                    .fillMaxWidth()
                    .padding(horizontal = r),
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
                style = titleStyle
            )
        } else {
            Text(
                text = title,
                modifier = Modifier
                    .align(Alignment.Center)
                    .fillMaxWidth()
                    .padding(horizontal = r),
                color = titleColor,
                fontSize = titleFontSize,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )
        }
        // The Row is placed after the title in the Box, so it draws on top and its controls
        // receive touches over the title area.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The sources are tried in order: composable, then painter, then text. With a
            // navigationIcon composable, onNavigationClick is not attached, so the caller must
            // handle clicks inside it.
            Box(modifier = Modifier.wrapContentSize(Alignment.CenterStart), contentAlignment = Alignment.CenterStart) {
                if (navigationIcon != null) {
                    navigationIcon()
                } else if (navigationIconPainter != null) {
                    // If onNavigationClick is null, the button still shows and its press effect
                    // plays, but the click does nothing.
                    IconButton(onClick = { onNavigationClick?.invoke() }) {
                        Icon(
                            painter = navigationIconPainter,
                            contentDescription = "nav",//返回按钮
                            tint = navigationIconTint,

                        )
                    }
                } else if (!navigationText.isNullOrEmpty()) {
                    TextButton(onClick = { onNavigationClick?.invoke() }) {
                        if (navigationTextStyle != null) {
                            Text(text = navigationText, style = navigationTextStyle)
                        } else {
                            Text(text = navigationText, color = navigationTextColor, fontSize = navigationTextFontSize )
                        }
                    }
                }
            }
            // The weighted spacer takes all free width, which pushes the action box to the end of
            // the Row.
            Spacer(Modifier.weight(1f))
            if (rightIsVisible) {
                Box(modifier = Modifier.wrapContentSize(Alignment.CenterEnd), contentAlignment = Alignment.CenterEnd) {
                    // actionContent takes priority over actionText. In that case onActionClick is
                    // not used, and the content handles its own clicks.
                    if (actionContent != null) {
                        actionContent()
                    } else if (!actionText.isNullOrEmpty()) {
                        // remember keeps the same interaction source across recompositions. With
                        // indication set to null, the action text shows no ripple when pressed.
                        val interactionSource = remember {
                            MutableInteractionSource()
                        }
                        // This local value shadows the function's modifier parameter within this
                        // block, so only the click handler is applied to the action text.
                        val modifier = Modifier.clickable(interactionSource = interactionSource, indication = null) {
                            onActionClick?.invoke()
                        }
                        if (actionTextStyle != null) {
                            Text(text = actionText, modifier = modifier, style = actionTextStyle)
                        } else {
                            Text(text = actionText, modifier = modifier, color = actionTextColor, fontSize = actionTextFontSize)
                        }
                    }
                }
            } else if (navigationIsVisible) {
                // When only the navigation side is shown, a fixed spacer of actionSlotWidth is
                // still placed at the end of the Row.
                Spacer(Modifier.width(actionSlotWidth))
            }
        }
    }
}

/**
 * Coil shows placeholder while loading and error on failure. ContentScale.Crop fills the bounds
 * and cuts off the overflow. A null contentDescription leaves the image out of accessibility
 * services.
 */
@SuppressLint("LocalContextResourcesRead")
@Composable
fun CommonImage(
    url: String?, modifier: Modifier, placeholder: Painter? = null,
    error: Painter? = null
) {
    AsyncImage(
        model = ImageRequest.Builder(
            LocalContext.current
        ).data(url)
            .crossfade(true)
            .build(),
        contentDescription = null,
        modifier = modifier,
        placeholder = placeholder,
        error = error,
        contentScale = ContentScale.Crop
    )
}
