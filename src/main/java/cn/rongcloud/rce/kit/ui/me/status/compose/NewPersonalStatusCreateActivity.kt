/*
 * Runs the Compose screen for creating a new personal status or changing an existing one, using an
 * activity-scoped ViewModel and a separate auto-reply editor activity. On first creation it reads
 * an optional PersonalStatusModel from the launching intent, picks the page title from whether one
 * was passed, and seeds the ViewModel. The UI reports back through two callbacks. One closes the
 * page, first asking for confirmation when there are unsaved changes. The other opens
 * NewAutoReplyCreateActivity for a result, and the list that comes back is handed to the
 * ViewModel. The ViewModel can also close the page by sending a ClosePage event on its
 * navigationEvents channel.
 */
package cn.rongcloud.rce.kit.ui.me.status.compose

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import cn.rongcloud.BaseActivity
import cn.rongcloud.common.CommonConstant
import cn.rongcloud.rce.kit.R
import cn.rongcloud.rce.kit.ui.me.status.compose.ui.CommonDialog
import cn.rongcloud.rce.kit.ui.me.status.compose.ui.personalStatusCreateRoot
import cn.rongcloud.rce.kit.ui.me.status.compose.viewmodel.PersonalStatusCreateViewModel
import cn.rongcloud.utils.GsonUtil
import io.rong.imkit.model.AutoReplyModel
import io.rong.imkit.model.PersonalStatusModel
import kotlinx.coroutines.flow.receiveAsFlow

class NewPersonalStatusCreateActivity : BaseActivity() {

    /**
     * Obtained through viewModels(), so the same instance outlives configuration changes and keeps
     * the form state across them.
     */
    private val personalStatusCreateViewModel: PersonalStatusCreateViewModel by viewModels()

    /**
     * Upper bound applied to the auto-reply list returned by the editor activity.
     */
    private val MAX_REPLY_MODEL_LIST_COUNT = 6

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Seeding happens only on a fresh start; after recreation the retained ViewModel already
        // holds the user's state, so it is not initialized again from the intent.
        if (savedInstanceState == null) {
            // 兼容 Android 13+ (API 33+): 使用新的 Parcelable API
            val currentIntent = intent
            // API 33 and later use the type-safe overload; older releases fall back to the
            // deprecated untyped call.
            val statusModel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                currentIntent.getParcelableExtra(
                    CommonConstant.PersonalStatusConst.PERSONAL_STATUS_MODEL, 
                    PersonalStatusModel::class.java
                )
            } else {
                @Suppress("DEPRECATION")
                currentIntent.getParcelableExtra<PersonalStatusModel>(CommonConstant.PersonalStatusConst.PERSONAL_STATUS_MODEL)
            }
            
            // No model in the intent means create mode; a passed model means the existing status
            // is being changed.
            val pageTitle = if (statusModel == null) {
                getString(R.string.rce_personal_status_create_title)
            } else {
                getString(R.string.rce_personal_status_change_title)
            }
            
            // 从 intent 初始化 ViewModel
            personalStatusCreateViewModel.initFromIntent(intent, pageTitle, statusModel)
        }

        setContent {
            // Held with remember rather than rememberSaveable, so an open exit dialog does not
            // survive activity recreation.
            var isBackDialogExist by remember { mutableStateOf(false) }

            // Activity Result API替代onActivityResult
            val autoReplyLauncher =
                rememberLauncherForActivityResult(
                    ActivityResultContracts.StartActivityForResult()
                ) { result ->
                    if (result.resultCode == Activity.RESULT_OK) {
                        // 兼容 Android 13+ (API 33+): 使用新的 Parcelable API
                        val dataList = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            // The typed list is cast to a nullable ArrayList so both branches
                            // yield the same type for the size check below.
                            @Suppress("UNCHECKED_CAST")
                            (result.data!!.getParcelableArrayListExtra(
                                CommonConstant.AutoReplyConst.AUTO_REPLY_MODEL_LIST,
                                AutoReplyModel::class.java
                            ) as ArrayList<AutoReplyModel>?)
                        } else {
                            @Suppress("DEPRECATION")
                            (result.data!!.getParcelableArrayListExtra<AutoReplyModel>(
                                CommonConstant.AutoReplyConst.AUTO_REPLY_MODEL_LIST
                            ) as ArrayList<AutoReplyModel>?)
                        }
                        Log.d(TAG, "onCreate:返回的集合11: ${GsonUtil.getInstance().objToJson(dataList)}")
                        if (dataList != null) {
                            // Only the last entry is dropped once the list exceeds the cap, for
                            // example seven entries come back as six.
                            if (dataList.size > MAX_REPLY_MODEL_LIST_COUNT) {
                                dataList.removeAt(dataList.size - 1)
                            }
                        }
                        // A null list, from a result with no list extra, is passed to the
                        // ViewModel unchanged.
                        personalStatusCreateViewModel.updateAutoReplyList(dataList)
                    }
                }

            // The UI decides whether changes exist and reports it through closePage. The callback
            // with an index and model opens the auto-reply editor.
            personalStatusCreateRoot(
                viewModel = personalStatusCreateViewModel,
                closePage = { isExistChange ->
                    if (isExistChange) {
                        // Unsaved changes raise the confirm dialog instead of finishing straight
                        // away.
                        isBackDialogExist = true
                    } else {
                        finish()
                        overridePendingTransition(
                            cn.rongcloud.common.R.anim.dialog_right_in,
                            cn.rongcloud.common.R.anim.dialog_right_out
                        )
                    }
                },
                onEditAutoReplyModel = { index, modelAutoReply ->
                    Log.d(TAG, "onCreate: ")
                    val intent =
                        Intent(
                            this@NewPersonalStatusCreateActivity,
                            NewAutoReplyCreateActivity::class.java
                        )
                    intent.putParcelableArrayListExtra(
                        CommonConstant.AutoReplyConst.AUTO_REPLY_MODEL_LIST,
                        ArrayList<Parcelable?>(
                            personalStatusCreateViewModel.autoReplyUiState.value.autoReplyModelList
                        )
                    )
                    if (TextUtils.isEmpty(modelAutoReply.objectName)) {
                        // 新添加
                        autoReplyLauncher.launch(intent)
                    } else {
                        // An existing reply, one with a non-empty objectName, sends its position
                        // so the editor opens that entry. A new reply sends no position.
                        intent.putExtra(CommonConstant.AutoReplyConst.AUTO_REPLY_MODEL_POSITION, index)
                        autoReplyLauncher.launch(intent)
                        overridePendingTransition(R.anim.pickerview_slide_in_bottom, -1)
                    }
                }
            )
            if (isBackDialogExist){
                // Confirm clears the flag and finishes with the slide-out animation. Dismissing
                // only hides the dialog.
                CommonDialog(innerDialog = true,
                    stringResource(R.string.rce_personal_status_tips),
                    stringResource(R.string.rce_no_save_you_exit),
                    stringResource(R.string.qf_txt_confirm),
                    stringResource(R.string.qf_txt_permission_cancel),
                    onCloseDialog = { isBackDialogExist = false},
                    onConfirm = {
                        isBackDialogExist = false
                        finish()
                        overridePendingTransition(
                            cn.rongcloud.common.R.anim.dialog_right_in,
                            cn.rongcloud.common.R.anim.dialog_right_out
                        )
                    })
            }

            // Keyed on Unit, so the collector starts once and lives as long as this composition.
            // receiveAsFlow consumes each channel event once, and only ClosePage is acted on.
            LaunchedEffect(Unit) {
                personalStatusCreateViewModel.navigationEvents.receiveAsFlow().collect { event ->
                    if (event is PersonalStatusCreateViewModel.NavigationEvent.ClosePage) {
                        finish()
                        overridePendingTransition(R.anim.dialog_right_in,
                            R.anim.dialog_right_out
                        )
                    }
                }
            }
        }
        // Initialize global watermark
        initGlobalWaterMark()
    }
}
