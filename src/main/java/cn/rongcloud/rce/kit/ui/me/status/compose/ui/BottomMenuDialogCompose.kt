/*
 * Shows a bottom-sheet menu with one row per entry in infoList and a cancel row set apart below by
 * a gap, with every row drawn by MenuRow. The caller's show flag alone decides whether the sheet
 * exists. The sheet does not close itself when an item is tapped, so the caller has to clear show
 * in its handlers to hide it.
 */
package cn.rongcloud.rce.kit.ui.me.status.compose.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.rongcloud.rce.kit.R
import cn.rongcloud.widget.dialog.BottomMenuDialogNew

/**
 * The Compose form of BottomMenuDialogNew: one row per button and a cancel row under them. A tap on
 * a row reports the button and its position; cancel and a tap outside report onCancel.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BottomMenuDialogCompose(
    show: Boolean,
    infoList: List<BottomMenuDialogNew.ButtonInfo>,
    onItemClick: (BottomMenuDialogNew.ButtonInfo, Int) -> Unit,
    onCancel: () -> Unit
) {
    // Returning here keeps ModalBottomSheet out of composition altogether, so a hidden sheet keeps
    // no state and each time show turns true a fresh sheet is built.
    if (!show) {
        return
    }
    // onDismissRequest, from a scrim tap or a swipe down, calls the same onCancel as the cancel
    // row, so the caller cannot tell these apart.
    ModalBottomSheet(
        onDismissRequest = onCancel,
        shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
        containerColor = colorResource(R.color.rce_qr_color_f2f2f7),
        dragHandle = null
    ) {
        Column(modifier = Modifier.fillMaxWidth()) {
            // index is the item's position in infoList and is passed back with the item. An empty
            // list shows only the cancel row.
            infoList.forEachIndexed { index, info ->
                MenuRow(info.buttonText) { onItemClick(info, index) }
                // Dividers go only between items. With three items, indices 0 and 1 get one and
                // index 2 (size - 1) does not, so no line sits above the gap.
                if (index != infoList.size - 1) {
                    Divider(thickness = 0.5.dp, color = colorResource(R.color.color_divider_line))
                }
            }
            // Rows paint their own white background, so this 8.dp gap shows the sheet's container
            // colour and sets the cancel row apart.
            Spacer(modifier = Modifier.height(8.dp))
            MenuRow(stringResource(R.string.res_label_tv_cancel), onCancel)
        }
    }
}

/**
 * The white background and clickable come before padding in the modifier chain, so both cover the
 * whole row, including its 16.dp of vertical padding.
 */
@Composable
private fun MenuRow(text: String, onClick: () -> Unit) {
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .clickable(onClick = onClick)
            .padding(vertical = 16.dp),
        textAlign = TextAlign.Center,
        color = colorResource(R.color.qf_color_2c2c2e),
        fontSize = 16.sp
    )
}
