package unnamed

import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.rongcloud.rce.kit.R
import io.rong.imkit.feature.emoticon.AndroidTextEmotionController

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PersonalStatusEmotionSelectDialog(
    show: Boolean,
    onDismiss: () -> Unit,
    onEmojiSelected: (AndroidTextEmotionController.EmojiInfo) -> Unit,
) {
    // When show is false the sheet leaves composition, so its state and the remembered emoji list
    // are rebuilt on every open.
    if (show) {
        ModalBottomSheet(
            onDismissRequest = onDismiss,
            modifier = Modifier.pointerInput(Unit) {
                // 拦截拖拽手势，不做任何处理
                detectDragGestures { _, _ -> }
            },
            shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp, bottomStart = 0.dp, bottomEnd = 0.dp),
            containerColor = Color.Transparent,
            dragHandle = null,
            contentWindowInsets = { WindowInsets(0.dp, 0.dp, 0.dp, 0.dp) }
        ) {
            // Selecting an emoji does not dismiss; the caller decides whether to close the sheet.
            EmotionSelectContent(onDismiss, onEmojiSelected)
        }
    }
}

@Composable
private fun EmotionSelectContent(
    onDismiss: () -> Unit,
    onEmojiSelected: (AndroidTextEmotionController.EmojiInfo) -> Unit
) {
    val context = LocalContext.current
    // The card takes two thirds of the screen height, e.g. 780dp gives 520dp.
    val screenHeight = LocalConfiguration.current.screenHeightDp.dp
    val emojiList = remember { AndroidTextEmotionController.getEmojiList() }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .height(screenHeight * 2 / 3)
            .padding(horizontal = 0.dp, vertical = 0.dp),
        shape = RoundedCornerShape(topStart = 0.dp, topEnd = 0.dp, bottomStart = 0.dp, bottomEnd = 0.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 顶部关闭按钮
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(R.string.rce_close),
                    modifier = Modifier.clickable { onDismiss() },
                    style = TextStyle(
                        color = colorResource(R.color.rce_change_text_hint),
                        fontSize = 16.sp
                    )
                )
            }
            Divider(
                thickness = 0.5.dp,
                color = colorResource(R.color.qf_color_divider)
            )
            // 表情网格
            LazyVerticalGrid(
                columns = GridCells.Fixed(8),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                items(emojiList) { emojiInfo ->
                    EmotionItem(
                        emojiInfo = emojiInfo,
                        onClick = { onEmojiSelected(emojiInfo) }
                    )
                }
            }
        }
    }
}

@Composable
internal fun EmotionItem(
    emojiInfo: AndroidTextEmotionController.EmojiInfo,
    onClick: () -> Unit
) {
        // painterResource cannot load id 0, so such entries render nothing but still fill a grid
        // cell.
        if (emojiInfo.resId != 0) {
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .padding(bottom = 5.dp)
                    .clickable { onClick() },
                contentAlignment = Alignment.Center
            ) {
                Image(
                    painter = painterResource(id = emojiInfo.resId),
                    contentDescription = null,
                    modifier = Modifier.size(32.dp)
                )
            }
        }
}
