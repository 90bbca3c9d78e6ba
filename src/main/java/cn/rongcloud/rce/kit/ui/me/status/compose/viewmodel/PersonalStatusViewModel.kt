package cn.rongcloud.rce.kit.ui.me.status.compose.viewmodel

import android.app.Application
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cn.rongcloud.common.net.kotlin.bean.ApiEmptyResponse
import cn.rongcloud.common.net.kotlin.bean.ApiFailedResponse
import cn.rongcloud.common.util.TimeUtil
import cn.rongcloud.radar.RadarUtils
import cn.rongcloud.rce.kit.R
import cn.rongcloud.rce.kit.ui.me.status.compose.PersonalStatusUiState
import cn.rongcloud.rce.kit.ui.me.status.compose.api.PersonalStatusRepository
import io.rong.imkit.RceErrorCode
import io.rong.imkit.model.PersonalStatusModel
import io.rong.imkit.model.RouterEvent
import io.rong.imkit.rcelib.CacheTask
import io.rong.imkit.rcelib.PersonalStatusTask
import io.rong.imkit.rcelib.SimpleResultCallback
import io.rong.imkit.rcelib.net.internal.GsonBaseInfo
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

/**
 * State of the personal-status list: the user's statuses from the server, which one is picked, and
 * whether more may be added (fewer than MAX_COUNT). setPersonalStatus makes the picked one the
 * user's status; when the server takes it, it is cached, announced with an UpdatePersonalStatusEvent
 * (CHANGE) and the screen asks to close.
 */
class PersonalStatusViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = PersonalStatusRepository()
    private val _uiState = mutableStateOf(PersonalStatusUiState())
    val uiState: State<PersonalStatusUiState> = _uiState

    /** Set once the status was set; the screen closes and then calls onCloseHandled. */
    var shouldClose by mutableStateOf(false)
        private set

    init {
        loadStatusList(NO_SELECTION)
    }

    /**
     * Reloads the list. selectedStatusId above 0 picks the status with that id; 0 (a status was
     * added) keeps the current pick; anything else picks the status that is active now.
     */
    fun loadStatusList(selectedStatusId: Int) {
        val previous = _uiState.value.selectedStatus
        _uiState.value = _uiState.value.copy(isLoading = true)
        viewModelScope.launch {
            val response = repository.getMyPersonalStatusListFromServer()
            when (response) {
                is ApiFailedResponse<*> -> _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = response.errorMsg ?: RceErrorCode.valueOf(response.errorCode ?: 0).message
                )
                is ApiEmptyResponse<*> -> showList(emptyList(), selectedStatusId, previous)
                else -> showList(response.payload ?: response.data ?: emptyList(), selectedStatusId, previous)
            }
        }
    }

    private fun showList(list: List<PersonalStatusModel>, selectedStatusId: Int, previous: PersonalStatusModel?) {
        // The "no status" entry cannot be edited; every other status can.
        list.forEach { it.isEditable = it.id != NO_STATE_ID }
        val index = when {
            selectedStatusId > 0 -> list.indexOfFirst { it.id == selectedStatusId }
            selectedStatusId == ADDED && previous != null -> list.indexOfFirst { sameStatus(it, previous) }
            else -> list.indexOfFirst { it.isActive }
        }
        _uiState.value = _uiState.value.copy(
            statusList = list,
            selectedIndex = index,
            selectedStatus = list.getOrNull(index),
            isLoading = false,
            canAddNew = list.size < MAX_COUNT
        )
    }

    /** Built-in statuses are the same when their templates are; the user's own by id. */
    private fun sameStatus(a: PersonalStatusModel, b: PersonalStatusModel): Boolean {
        return if (a.isInnerStatus) a.templateId == b.templateId else a.id == b.id
    }

    fun selectStatusAt(index: Int) {
        val list = _uiState.value.statusList
        if (index !in list.indices) {
            return
        }
        _uiState.value = _uiState.value.copy(selectedIndex = index, selectedStatus = list[index])
    }

    /**
     * Makes the picked status the user's own. Without a pick nothing happens.
     */
    fun setPersonalStatus() {
        val selected = _uiState.value.selectedStatus ?: return
        _uiState.value = _uiState.value.copy(isLoading = true)
        PersonalStatusTask.getInstance().setMyPersonalStatusActiveToServer(selected,
            object : SimpleResultCallback<GsonBaseInfo>() {
                override fun onSuccessOnUiThread(info: GsonBaseInfo?) {
                    _uiState.value = _uiState.value.copy(isLoading = false)
                    val context = getApplication<Application>()
                    RadarUtils.getInstance().onPersonalStatusChangeEvent(
                        selected.title,
                        PersonalStatusTask.Duration.getValueByCode(selected.timeType),
                        TimeUtil.formatTimeSimpleToStringByDefaultLocal(
                            selected.overDuration,
                            context.getString(R.string.rce_year_month_day_hour_seconds_horizontal_bar)
                        ),
                        selected.replyList != null && selected.replyList.size > 1
                    )
                    PersonalStatusTask.getInstance().savePersonalStatusToDB(CacheTask.getInstance().userId, selected)
                    EventBus.getDefault().post(
                        RouterEvent.UpdatePersonalStatusEvent(selected, 0, RouterEvent.UpdatePersonalStatusEvent.STATUS.CHANGE)
                    )
                    shouldClose = true
                }

                override fun onFailOnUiThread(code: RceErrorCode) {
                    super.onFailOnUiThread(code)
                    _uiState.value = _uiState.value.copy(isLoading = false, error = code.message)
                }
            })
    }

    fun clearError() {
        _uiState.value = _uiState.value.copy(error = null)
    }

    fun onCloseHandled() {
        shouldClose = false
    }

    private companion object {
        /** At most this many statuses; the "add" entry is offered below it. */
        const val MAX_COUNT = 9
        /** The id of the built-in "no status" entry. */
        const val NO_STATE_ID = 1
        const val ADDED = 0
        const val NO_SELECTION = -1
    }
}
