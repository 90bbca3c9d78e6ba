/*
 * Hosts the personal-status picker: a Compose scaffold whose top bar closes the screen or asks the
 * view model to apply the chosen status, above a list screen driven by that same view model. The
 * list's add and edit callbacks open the create activity with an operation flag; edits also pass
 * the selected model and its list position. The activity subscribes to the EventBus from onCreate
 * until onDestroy, and in that window each update event makes the view model reload the list with
 * a selection id. The list's loading callbacks are routed to the base activity's loading helpers.
 */
package cn.rongcloud.rce.kit.ui.me.status.compose

import android.app.ActivityOptions
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Scaffold
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import cn.rongcloud.BaseActivity
import cn.rongcloud.common.CommonConstant
import cn.rongcloud.rce.kit.R
import cn.rongcloud.rce.kit.ui.common.CircleShadowButton
import cn.rongcloud.rce.kit.ui.common.CommonTopAppBar
import cn.rongcloud.rce.kit.ui.me.status.compose.ui.PersonalStatusSelectScreen
import cn.rongcloud.rce.kit.ui.me.status.compose.viewmodel.PersonalStatusViewModel
import io.rong.imkit.model.RouterEvent
import io.rong.imkit.model.RouterEvent.UpdatePersonalStatusEvent.STATUS
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class NewPersonalStatusSelectActivity : BaseActivity() {

    /**
     * viewModels scopes one instance to this activity across configuration changes, so the action
     * button and the list screen share the same selection state.
     */
    private val viewModel by viewModels<PersonalStatusViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before super.onCreate and setContent so the window is edge-to-edge before any
        // content exists. The top bar pads itself below the status bar.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Needed for onEventMainThread to receive events. It is paired with the unregister in
        // onDestroy so the default bus does not keep referencing a destroyed activity.
        EventBus.getDefault().register(this)

        setContent {
            // The scaffold hands its computed insets to the list screen as paddingValues, so the
            // content starts below the top bar instead of under it.
            Scaffold(
                topBar = {
                    CommonTopAppBar(
                        title = stringResource(R.string.rce_personal_status_title),
                        modifier = Modifier.fillMaxWidth(),
                        titleStyle = TextStyle(
                            color = colorResource(R.color.qf_color_2c2c2e),
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        ),
                        backgroundColor = colorResource(R.color.rce_qr_color_f2f2f7),
                        navigationIcon = {
                            CircleShadowButton(
                                resId = R.drawable.btn_chat_go_back, "返回",
                                onClick = {
                                    finishAfterTransition()
                                }
                            )
                        },
                        actionContent = {
                            AndroidView(
                                modifier = Modifier
                                    .width(71.dp)
                                    .height(36.dp)
                                    .clickable {
                                        // The button keeps no selection of its own. Applying the
                                        // status is left entirely to the view model, which the
                                        // list screen updates as the user picks an entry.
                                        viewModel.setPersonalStatus()
                                    },
                                factory = {
                                    TextView(it).apply {
                                        // The factory runs only when the view is created, so these
                                        // attributes are set once and never recomposed. textSize
                                        // 14f is read in sp by TextView, matching the 14.sp title.
                                        gravity = Gravity.CENTER
                                        setBackgroundResource(R.drawable.bg_chat_images_preview_select)
                                        text = it.getString(R.string.rce_personal_status_set)
                                        setTextColor(it.getColor(R.color.qf_color_0088ff))
                                        textSize = 14f
                                    }
                                }
                            )
                        }
                    )
                },
                containerColor = colorResource(R.color.rce_qr_color_f2f2f7)
            ) { paddingValues ->
                PersonalStatusSelectScreen(
                    paddingValues,
                    viewModel = viewModel,
                    onClose = {
                        finishAfterTransition()
                    },
                    onNavigateToCreate = {
                        val intent = Intent(this, NewPersonalStatusCreateActivity::class.java)
                        intent.putExtra(
                            CommonConstant.PersonalStatusConst.PERSONAL_STATUS_OPERATE,
                            STATUS.ADD
                        )
                        startActivity(
                            intent,
                            ActivityOptions.makeCustomAnimation(
                                this,
                                R.anim.dialog_bottom_in,
                                R.anim.dialog_bottom_out
                            ).toBundle()
                        )
                    },
                    onShowLoading = {
                        showLoading()
                    },
                    onHideLoading = {
                        cancelLoading()
                    },
                    onEdit = { selectedStatusModel, position ->
                        val intent = Intent(
                            this,
                            NewPersonalStatusCreateActivity::class.java
                        )
                        intent.putExtra(
                            CommonConstant.PersonalStatusConst.PERSONAL_STATUS_SELECTED_POSITION,
                            position
                        )
                        intent.putExtra(
                            CommonConstant.PersonalStatusConst.PERSONAL_STATUS_MODEL,
                            selectedStatusModel
                        )
                        intent.putExtra(
                            CommonConstant.PersonalStatusConst.PERSONAL_STATUS_OPERATE,
                            STATUS.CHANGE
                        )
                        startActivity(intent)
                        overridePendingTransition(R.anim.pickerview_slide_in_bottom, -1)
                    }
                )
            }
        }

        // Called after setContent, so the content view already exists when the watermark is
        // applied.
        this.initGlobalWaterMark()
    }

    // Reloads the list after a status was added (select 0) or changed (select its id, -1 if none)
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: RouterEvent.UpdatePersonalStatusEvent) {
        // Any status other than CHANGE or ADD falls through the else branch with this -1, so such
        // events still cause a reload, just with no particular selection.
        var selectedStatusId = -1
        when (event.status) {
            STATUS.CHANGE -> {
                // Only positive ids are kept. An id of 7 reloads with 7 selected, while an id of
                // 0, a negative id or a null model all fall back to -1.
                selectedStatusId = event.statusModel?.id?.takeIf { it > 0 } ?: -1
            }
            STATUS.ADD -> {
                // 0 is passed for a newly added status, unlike the -1 used when there is no
                // selection, so the two cases reach the view model as different values.
                selectedStatusId = 0
            }
            else -> {}
        }
        // ThreadMode.MAIN delivers the event on the main thread, so the reload starts there even
        // when the event was posted from a background thread.
        viewModel.loadStatusList(selectedStatusId)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering after super.onDestroy still stops delivery. Once this runs, later update
        // events no longer reach this finished activity.
        EventBus.getDefault().unregister(this)
    }
}
