package cn.rongcloud.rce.kit.ui.rtc.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The header row of a section of the meeting list ("正在进行中", "即将开始", "历史记录").
 */
@Composable
fun CategoryTitle(title: String?) {
    Text(
        text = title.orEmpty(),
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(top = 4.dp)
    )
}
