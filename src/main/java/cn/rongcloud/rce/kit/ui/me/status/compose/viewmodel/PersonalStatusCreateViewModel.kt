/*
 * Backs a screen that creates, edits or deletes a personal status, with a choice of duration and
 * an auto-reply. initFromIntent has to run first: it reads the operation and list position from
 * the intent, sets the title, fills the duration labels and starts loading the auto-reply list.
 * Compose observes the UI flags and two state holders. Server calls wrap the callback-based
 * PersonalStatusTask in cancellable coroutines. On success they post an UpdatePersonalStatusEvent
 * on EventBus and send ClosePage through navigationEvents, and on failure they put the message
 * into autoReplyUiState.error. In the auto-reply list, openFlag on the models marks the selection,
 * and a trailing custom-reply placeholder is kept while the list has fewer than six items.
 */
package cn.rongcloud.rce.kit.ui.me.status.compose.viewmodel

import android.app.Application
import android.content.Intent
import android.text.TextUtils
import android.util.Log

import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import cn.rongcloud.common.CommonConstant
import cn.rongcloud.common.net.kotlin.bean.ApiEmptyResponse
import cn.rongcloud.common.net.kotlin.bean.ApiFailedResponse
import cn.rongcloud.common.net.kotlin.bean.ApiSuccessResponse
import cn.rongcloud.common.util.TimeUtil
import cn.rongcloud.rce.kit.ui.me.status.compose.PersonalAutoReplyUiState
import cn.rongcloud.rce.kit.ui.me.status.compose.api.PersonalStatusRepository
import cn.rongcloud.utils.GsonUtil

import io.rong.imkit.RceErrorCode
import io.rong.imkit.model.AutoReplyModel
import io.rong.imkit.model.PersonalStatusModel
import io.rong.imkit.model.RouterEvent.UpdatePersonalStatusEvent
import io.rong.imkit.model.RouterEvent.UpdatePersonalStatusEvent.STATUS
import io.rong.imkit.rcelib.PersonalStatusTask
import io.rong.imkit.rcelib.SimpleResultCallback
import io.rong.imkit.rcelib.net.internal.GsonBaseInfo

import java.util.Calendar

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus

class PersonalStatusCreateViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Assigning a new model notifies Compose readers, but changing a field of the held model, as
     * the save path does with id, does not trigger recomposition by itself.
     */
    var statusModel by mutableStateOf(PersonalStatusModel())
    var operateType by mutableStateOf<STATUS?>(null)
    /**
     * Index of the edited status in the caller's list, passed back unchanged in the CHANGE event
     * after a save.
     */
    var selectedStatusPosition by mutableStateOf(0)
    var loading by mutableStateOf(false)
    var showDeleteDialog by mutableStateOf(false)
    var showExitDialog by mutableStateOf(false)
    var showTimePicker by mutableStateOf(false)
    var otherDateCalendar: Calendar? = null
    /**
     * Set only in initFromIntent, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var title: String

    private val personalStatusTask = PersonalStatusTask.getInstance()

    /**
     * Each update replaces the whole value with a copy, which is what lets Compose see the change.
     */
    private val _autoReplyUiState = mutableStateOf(PersonalAutoReplyUiState())
    val autoReplyUiState: State<PersonalAutoReplyUiState> = _autoReplyUiState

    private val _durationList = mutableStateOf<List<PersonalStatusTask.Duration>>(emptyList())
    val durationList: State<List<PersonalStatusTask.Duration>> = _durationList

    /**
     * 处理后的时间列表，包含动态格式化的 OTHERS 时间
     */
    val processedDurationList: State<List<PersonalStatusTask.Duration>> = derivedStateOf {
        // Recomputed whenever _durationList, operateType or statusModel change, because all three
        // are snapshot state read here. The list holds the same Duration constants, so writing
        // value relabels them for every holder of those constants. In CHANGE mode, when the status
        // uses OTHERS, that entry shows overDuration formatted with the this-year pattern; in any
        // other CHANGE case it shows the generic other-time label, and in ADD mode labels are left
        // as they are.
        _durationList.value.map { duration ->
            if (operateType == STATUS.CHANGE && duration.code == PersonalStatusTask.Duration.OTHERS.code && statusModel.timeType == duration.code) {
                duration.apply {
                    value = TimeUtil.formatTimeSimpleToString(statusModel.overDuration, getApplication<Application>().getString(cn.rongcloud.rce.kit.R.string.rc_favorites_time_format_this_year_calendar))
                }
            } else if (operateType == STATUS.CHANGE && duration.code == PersonalStatusTask.Duration.OTHERS.code) {
                duration.apply {
                    value = durationLabel(PersonalStatusTask.Duration.OTHERS.code)
                }
            }
            duration
        }
    }

    /**
     * Order matters: statusModel must be assigned before getAutoReplyModelList, because the fetch
     * uses statusModel.id.
     */
    fun initFromIntent(intent: Intent, titleContent: String, originalStatusModel: PersonalStatusModel?) {
        selectedStatusPosition = intent.getIntExtra(CommonConstant.PersonalStatusConst.PERSONAL_STATUS_SELECTED_POSITION, 0)
        // From API 33 the typed getSerializableExtra is used; older versions cast the result. A
        // missing or mistyped extra leaves operateType null, and then a save posts no event.
        operateType = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            intent.getSerializableExtra(
                CommonConstant.PersonalStatusConst.PERSONAL_STATUS_OPERATE,
                STATUS::class.java
            )
        } else {
            @Suppress("DEPRECATION")
            intent.getSerializableExtra(CommonConstant.PersonalStatusConst.PERSONAL_STATUS_OPERATE) as? STATUS
        }
        Log.d("1213", "Content: initFromIntent: ${operateType?.name}")
        title = titleContent
        // Without an original model, the screen starts from an empty one, which is the ADD case.
        statusModel = originalStatusModel ?: PersonalStatusModel()
        Log.d("1213", "Content: initFromIntent: ${operateType?.name} timeType=${statusModel.timeType}")

        // Initialize durations
        val durations = PersonalStatusTask.Duration.values().onEach {
            it.value = durationLabel(it.code)
        }.toList()
        _durationList.value = durations
        getAutoReplyModelList()
    }


    /**
     * Upper bound on list size; the custom placeholder is only appended below it.
     */
    private val MAX_REPLY_MODEL_LIST_COUNT = 6;


    /**
     * Sets isLoading, then fetches the replies for the current status. On success, the entry with
     * id 1 is made non-editable. The first entry with openFlag becomes the selection only if the
     * stored position is -1. Example: with the position at -1 and server items [id 1 closed, id 5
     * open], the selection becomes 1.
     */
    private fun getAutoReplyModelList() {
        _autoReplyUiState.value = _autoReplyUiState.value.copy(isLoading = true)
        viewModelScope.launch {
            val apiResponse = personalStatusCreateRepository.getAutoReplyList(statusModel.id)
            var selectedPosition = _autoReplyUiState.value.selectedAutoReplyPosition
            when (apiResponse) {
                is ApiSuccessResponse -> {
                    Log.d("1213", "getAutoReplyModelList: ${GsonUtil.getInstance().objToJson(apiResponse.data)}")
                    val list = apiResponse.data!!.mapIndexed { index, data ->
                        data.apply {
                            if (id == 1) {
                                isEditable = false
                            }
                            if (openFlag && selectedPosition == -1) {
                                selectedPosition = index
                            }
                        }
                        //默认创建一个自定义回复项
                    }.toMutableList()
                    // Example: five server items gain the placeholder and become six, while six
                    // items get none.
                    if (list.size < MAX_REPLY_MODEL_LIST_COUNT) {
                        list.add(AutoReplyModel().apply {
                            content = customReplyTitle()
                        })
                    }
                    _autoReplyUiState.value = _autoReplyUiState.value.copy(
                        isLoading = false,
                        selectedAutoReplyPosition = selectedPosition,
                        autoReplyModelList = list
                    )

                }

                is ApiEmptyResponse -> {
                    // An empty response builds a default list: a selected, non-editable "none"
                    // entry with id 1 (matching AUTO_REPLY_ID_NONE), followed by the custom
                    // placeholder.
                    val list = mutableListOf<AutoReplyModel>().apply {
                        add(AutoReplyModel().apply {
                            content = "无"
                            id =1
                            isEditable = false
                            openFlag = true
                            tipFlag = true
                            objectName = "Txt"
                        })
                        add(AutoReplyModel().apply {
                            content = customReplyTitle()
                        })
                    }
                    _autoReplyUiState.value = _autoReplyUiState.value.copy(
                        isLoading = false,
                        selectedAutoReplyPosition = selectedPosition,
                        autoReplyModelList = list
                    )
                }

                is ApiFailedResponse -> { _autoReplyUiState.value = _autoReplyUiState.value.copy(isLoading = false,
                    error = apiResponse.msg ?: "加载失败"
                )}
                else -> {

                }
            }
        }
    }

    /**
     * Resets all labels to their defaults, then overrides only the entry whose code equals
     * timeCode. Example: the OTHERS code with a formatted date shows that date while the rest show
     * defaults. If no code matches, all entries keep their defaults. A fresh list instance is
     * assigned, so the state changes even though the elements are the same constants.
     */
    fun updateDurationList(timeCode: String, newValue: String) {
        val durations = PersonalStatusTask.Duration.entries.toTypedArray()
        resetDurationLabels(durations)
        val list = durations.toMutableList()
        for (i in list.indices) {
            if (TextUtils.equals(list[i].code, timeCode)) {
                list[i].value = newValue
                break
            }
        }
        _durationList.value = list
    }

    private fun resetDurationLabels(durations: Array<PersonalStatusTask.Duration>) {
        durations.forEach { it.value = durationLabel(it.code) }
    }

    /**
     * Maps a duration code to its localized label, and any null or unknown code falls back to the
     * one-hour label.
     */
    fun durationLabel(code: String?): String {
        return when (code) {
            PersonalStatusTask.Duration.THIRTY_MINUTES.code -> getApplication<Application>().getString(cn.rongcloud.rce.kit.R.string.rce_duration_thirty_minutes)
            PersonalStatusTask.Duration.ONE_HOUR.code -> getApplication<Application>().getString(cn.rongcloud.rce.kit.R.string.rce_duration_one_hour)
            PersonalStatusTask.Duration.FOUR_HOURS.code -> getApplication<Application>().getString(cn.rongcloud.rce.kit.R.string.rce_duration_four_hours)
            PersonalStatusTask.Duration.TODAY.code -> getApplication<Application>().getString(cn.rongcloud.rce.kit.R.string.rce_duration_today)
            PersonalStatusTask.Duration.OTHERS.code -> getApplication<Application>().getString(cn.rongcloud.rce.kit.R.string.qf_txt_other_time)
            else -> getApplication<Application>().getString(cn.rongcloud.rce.kit.R.string.rce_duration_one_hour)
        }
    }

    /**
     * The same text also identifies an existing placeholder in addAutoReplyView, so both uses must
     * stay the same.
     */
    private fun customReplyTitle(): String = getApplication<Application>().getString(cn.rongcloud.rce.kit.R.string.qf_txt_auto_reply_custom_title)

    /**
     * Created on first use, which is the first auto-reply fetch or the first reply deletion.
     */
    private val personalStatusCreateRepository by lazy {
        PersonalStatusRepository()
    }

    /**
     * Suspends until the server callback fires and then updates the local list. Any exception,
     * including a failure reported by the callback, lands in autoReplyUiState.error.
     */
    fun deleteAutoReplyToServer(operatorIndex: Int, selectAutoReplyModel: AutoReplyModel) {
            viewModelScope.launch {
                try {
                    withContext(Dispatchers.IO) {
                        suspendCancellableCoroutine<Unit> { continuation ->
                            val callback = object : SimpleResultCallback<GsonBaseInfo>() {
                                override fun onSuccessOnUiThread(gsonBaseInfo: GsonBaseInfo?) {
                                    // The isActive check keeps a late callback from resuming a
                                    // coroutine that has already been cancelled or resumed.
                                    if (continuation.isActive) {
                                        continuation.resume(Unit)
                                    }
                                }

                                override fun onFailOnUiThread(errorCode: RceErrorCode?) {
                                    if (continuation.isActive) {
                                        continuation.resumeWithException(Exception(errorCode?.message))
                                    }
                                }
                            }

                            // If viewModelScope is cancelled, for example when the ViewModel is
                            // cleared, the pending request is cancelled by its path template.
                            continuation.invokeOnCancellation {
                                personalStatusTask.cancelRequest("/rce-app/workStatusRecord/deleteReply/%s")
                            }

                            personalStatusTask.deleteAutoReplyToServer(selectAutoReplyModel.id, callback)
                        }
                    }
                    // The item is removed locally only after the server confirms. On failure the
                    // list stays as it was and only the error is set.
                    deleteLocalAutoReply(operatorIndex)

                } catch (e: Exception) {
                    // Only the error is set, so the list and selection stay as they were.
                    _autoReplyUiState.value = _autoReplyUiState.value.copy(
                        error = e.message ?: "删除失败"
                    )
                }
            }

    }

    /**
     * The parameter shadows the statusModel property. The REMOVE event carries this argument and
     * position 0, and the page is asked to close only after the server confirms.
     */
    fun deleteStatusByIdToServer(statusModel: PersonalStatusModel) {
        viewModelScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    suspendCancellableCoroutine<GsonBaseInfo> { continuation ->
                        val callback = object : SimpleResultCallback<GsonBaseInfo>() {
                            override fun onSuccessOnUiThread(gsonBaseInfo: GsonBaseInfo) {
                                if (continuation.isActive) {
                                    continuation.resume(gsonBaseInfo)
                                }
                            }

                            override fun onFailOnUiThread(errorCode: RceErrorCode?) {
                                if (continuation.isActive) {
                                    continuation.resumeWithException(Exception(errorCode?.message ))
                                }
                            }
                        }

                        // Cancels the in-flight delete request by its path template when the
                        // coroutine is cancelled.
                        continuation.invokeOnCancellation {
                            personalStatusTask.cancelRequest("/rce-app/workStatusRecord/delete/%s")
                        }

                        // 切换到IO线程执行阻塞操作
                        personalStatusTask.deleteStatusByIdToServer(statusModel.id, callback)
                    }
                }
                // 成功处理
                EventBus.getDefault().post(
                    UpdatePersonalStatusEvent(
                        statusModel,
                        0,
                        STATUS.REMOVE
                    )
                )
                // With a conflated channel this send never suspends. An event that has not been
                // collected is replaced by any newer one.
                navigationEvents.send(NavigationEvent.ClosePage)
            } catch (e: Exception) {
                // 失败处理
                 _autoReplyUiState.value = _autoReplyUiState.value.copy(
                    error = e.message ?: "删除失败"
                )
            }
        }
    }

    /**
     * Sends the current statusModel and suspends until the server returns the saved record's id.
     */
    fun saveMyPersonalStatusListToServer() {
        viewModelScope.launch {
            try {

                val savedModelId = withContext(Dispatchers.IO) {
                    suspendCancellableCoroutine<Int> { continuation ->
                        Log.d("1213", "initFromIntent saveMyPersonalStatusListToServer: ${GsonUtil.getInstance().objToJson(statusModel)}")

                        val callback = object : SimpleResultCallback<Int>() {
                            override fun onSuccessOnUiThread(id: Int) {
                                if (continuation.isActive) {
                                    continuation.resume(id)
                                }
                            }

                            override fun onFailOnUiThread(errorCode: RceErrorCode?) {
                                if (continuation.isActive) {
                                    continuation.resumeWithException(Exception(errorCode?.message ))
                                }
                            }
                        }

                        continuation.invokeOnCancellation {
                            personalStatusTask.cancelRequest("/rce-app/workStatusRecord/save")
                        }

                        // 切换到IO线程执行阻塞操作
                        personalStatusTask.saveMyPersonalStatusListToServer(statusModel, callback)
                    }
                }

                // 成功处理
                if (operateType == STATUS.ADD) {
                    // A new status only learns its id from the server, so the id is written into
                    // the model before the ADD event is posted.
                    statusModel.id = savedModelId
                    EventBus.getDefault().post(
                        UpdatePersonalStatusEvent(
                            statusModel,
                            0,
                            STATUS.ADD,
                        )
                    )
                } else if (operateType == STATUS.CHANGE) {
                    EventBus.getDefault().post(
                        UpdatePersonalStatusEvent(
                            statusModel,
                            selectedStatusPosition,
                            STATUS.CHANGE,
                        )
                    )
                }
                // The page closes after any successful save, even when operateType is neither ADD
                // nor CHANGE and no event was posted.
                navigationEvents.send(NavigationEvent.ClosePage)
            } catch (e: Exception) {
                // 失败处理
                _autoReplyUiState.value = _autoReplyUiState.value.copy(
                    error = e.message ?: "保存失败"
                )
            }
        }
    }

    /**
     * Property initializers run in declaration order during construction, so this channel exists
     * before any method can be called from outside.
     */
    val navigationEvents = Channel<NavigationEvent>(Channel.CONFLATED)

    /**
     * A null or empty list is ignored. Otherwise exactly one entry is left with openFlag: the
     * first one already open, or index 0 if none is. Example: [a closed, b open, c open] selects 1
     * and clears c. The passed models are changed in place.
     */
    fun updateAutoReplyList(modelList: List<AutoReplyModel>?) {
        if (modelList.isNullOrEmpty()) return

        val newList = modelList
        var selectPos = newList.indexOfFirst { it.openFlag }
        var selectAutoReplyModel: AutoReplyModel?

        if(selectPos== -1){
            selectPos=0
            newList.forEachIndexed { index, autoReplyModel ->
                autoReplyModel.openFlag = index == 0
            }
        }else{
            newList.forEachIndexed { index, autoReplyModel ->
                autoReplyModel.openFlag = index == selectPos
            }
        }

        selectAutoReplyModel = newList[selectPos]
        _autoReplyUiState.value = _autoReplyUiState.value.copy(
            selectedAutoReplyModel = selectAutoReplyModel,
            selectedAutoReplyPosition = selectPos,
            autoReplyModelList = newList
        )

    }


    /**
     * Matches on id rather than position: every item whose id equals model.id is copied with
     * openFlag true, and all others are copied with false. selectPos is stored as given and not
     * checked against the list.
     */
    fun selectAutoReply(selectPos:Int, model: AutoReplyModel) {
        Log.d(
            "Compose",
            "点击自动回复Content" + "selectedAutoReplyPosition = $selectPos"
        )
        //选中的自动回复项
        val modelList = _autoReplyUiState.value.autoReplyModelList.map { item ->
            if (item.id == model.id) {
                item.copy(openFlag = true)
            } else {
                item.copy(openFlag = false)
            }
        }

        _autoReplyUiState.value = _autoReplyUiState.value.copy(
            selectedAutoReplyModel = model,
            selectedAutoReplyPosition = selectPos,
            autoReplyModelList = modelList
        )
    }

    /**
     * An out-of-range index removes nothing, but the selection is still normalized. If the list
     * ends up empty, no state is written.
     */
    fun deleteLocalAutoReply(deletePos: Int) {
        val currentList = _autoReplyUiState.value.autoReplyModelList.toMutableList()

        if (deletePos in currentList.indices) {
            currentList.removeAt(deletePos)
        }

        // 处理剩余项的状态
        if (currentList.isNotEmpty()) {
            // If the deleted item was the selected one, no openFlag remains, so the selection
            // falls back to index 0.
            val newSelectedPos = currentList.indexOfFirst { it.openFlag }.takeIf { it != -1 } ?: 0

            currentList.forEachIndexed { index, model ->
                model.openFlag = index == newSelectedPos
            }
            val newSelectedModel = currentList[newSelectedPos]
                // Removing an entry can bring the list back under the cap, so the placeholder may
                // be re-added here.
                addAutoReplyView(currentList)
            _autoReplyUiState.value = _autoReplyUiState.value.copy(
                autoReplyModelList = currentList,
                selectedAutoReplyModel = newSelectedModel,
                selectedAutoReplyPosition = newSelectedPos
            )

        }
    }

    /**
     * Appends the custom placeholder only when the list is under the cap and has no entry without
     * an objectName or with the placeholder text. This keeps unsaved entries to a single one at
     * the bottom. Example: deleting one of six saved replies leaves five, and a placeholder is
     * appended.
     */
    private fun addAutoReplyView(
        newList: MutableList<AutoReplyModel>,
    ) {
        val customReplyString = customReplyTitle()
        if (newList.size < MAX_REPLY_MODEL_LIST_COUNT) {
            for (model in newList) {
                // 如果有多条未加入库的的快捷回复，只允许在最底下显示一条
                if (TextUtils.isEmpty(model.objectName) || model.content == customReplyString) {
                    return
                }
            }
            newList.add(
                AutoReplyModel()
                    .apply {
                        content = customReplyString
                    }
            )
        }
    }

    /**
     * Clears the error, presumably once it has been shown, so the same message is not shown again.
     */
    fun clearError() {
        _autoReplyUiState.value = _autoReplyUiState.value.copy(error = null)
    }

    /**
     * One-shot navigation requests, consumed from navigationEvents.
     */
    sealed class NavigationEvent {
        object ClosePage : NavigationEvent()
    }

    fun onCloseHandled() {
    }

    companion object {
        /**
         * The id the code treats as the "none" auto-reply, matching the literal 1 used when
         * loading the list.
         */
        const val AUTO_REPLY_ID_NONE = 1
    }
}
