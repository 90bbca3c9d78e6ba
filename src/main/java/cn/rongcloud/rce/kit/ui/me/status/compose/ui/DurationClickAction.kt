/*
 * Applies a tapped duration option. The OTHERS option opens the date-time picker, while any other
 * option is written into the view model's status at once.
 */
package cn.rongcloud.rce.kit.ui.me.status.compose.ui

import androidx.compose.runtime.MutableState
import cn.rongcloud.rce.kit.ui.me.status.compose.viewmodel.PersonalStatusCreateViewModel
import io.rong.imkit.rcelib.PersonalStatusTask

internal class DurationClickAction(
    private val duration: PersonalStatusTask.Duration,
    private val viewModel: PersonalStatusCreateViewModel,
    private val showDateTimePickerDialog: MutableState<Boolean>,
    private val durationCodeText: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        // Only codes are compared. On this branch statusModel is not changed, and only the picker
        // flag and the code text are set.
        if (duration.code == PersonalStatusTask.Duration.OTHERS.code) {
            // 其他，需要弹框显示
            showDateTimePickerDialog.value = true
            durationCodeText.value = duration.code
        } else {
            durationCodeText.value = duration.code
            // 数据更新
            viewModel.statusModel.timeType = duration.code
            // The end time is computed by calculateEndTimeMillis from the current duration list
            // and this code, with null as its third argument.
            viewModel.statusModel.overDuration = calculateEndTimeMillis(
                viewModel.durationList.value, duration.code, null
            )
        }
    }
}
