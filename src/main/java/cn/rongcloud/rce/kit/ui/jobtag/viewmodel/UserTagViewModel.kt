/*
 * Connects the job-tag screens to UserTagRepository, using one LiveData for the label list and a
 * separate one for the apply submission. Each request posts START, runs the repository call in
 * viewModelScope, and then posts either a response or an error AsyncData. Because the two streams
 * are separate, an observer of one never sees the other's states. The coroutines are cancelled
 * when the ViewModel is cleared, so a late result is not posted.
 */
package cn.rongcloud.rce.kit.ui.jobtag.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.rongcloud.common.bean.AsyncData
import cn.rongcloud.common.net.kotlin.bean.ApiEmptyResponse
import cn.rongcloud.common.net.kotlin.bean.ApiFailedResponse
import cn.rongcloud.common.net.kotlin.bean.ApiSuccessResponse
import cn.rongcloud.rce.kit.ui.jobtag.api.PageQueryPostLabelBody
import cn.rongcloud.rce.kit.ui.jobtag.repository.UserTagRepository
import kotlinx.coroutines.launch

class UserTagViewModel : ViewModel() {

    /**
     * Created on the first request and reused for every later call from this ViewModel.
     */
    private val userTagRepository by lazy {
        UserTagRepository()
    }

    val userTagDataLiveData = MutableLiveData<AsyncData>()

    val requestJobTagApplyLiveData = MutableLiveData<AsyncData>()

    fun requestPageQueryPostLabelData() {
        // START is posted before the coroutine launches. postValue keeps only the latest pending
        // value, so a very fast result can replace START before observers see it.
        userTagDataLiveData.postValue(AsyncData.START)
        viewModelScope.launch {
            // Uses the same values as the body's defaults, asking for up to 10000 labels on page
            // 1.
            val body = PageQueryPostLabelBody(true, "", 1, 10000)
            val response = userTagRepository.requestPageQueryPostLabelData(body)
            // Data is posted when isSuccess holds; otherwise an error follows START.
            if (response.isSuccess) {
                userTagDataLiveData.postValue(AsyncData.ofResponse().withData(response.payload))
            } else {
                userTagDataLiveData.postValue(AsyncData.ofError())
            }
        }
    }

    fun requestJobTagApply(tagId:String, tagName:String, tagDesc:String){
        requestJobTagApplyLiveData.postValue(AsyncData.START)
        viewModelScope.launch {
            // LinkedHashMap keeps the keys in insertion order: id, then name, then desc.
            val map = LinkedHashMap<String,String>()
            map["id"] = tagId
            map["name"] = tagName
            map["desc"] = tagDesc
            when (val response = userTagRepository.requestJobTagApply(map)) {
                is ApiFailedResponse -> {
                    // The error is posted only when errorCodeResult is present, and its errorMsg
                    // becomes the error data.
                    response.errorCodeResult?.apply {
                        requestJobTagApplyLiveData.postValue(
                            AsyncData.ofError().withData(errorMsg)
                        )
                    }
                }
                is ApiSuccessResponse ,
                is ApiEmptyResponse -> {
                    // Both a success response and an empty response count as an accepted
                    // application, so the data is true in either case.
                    requestJobTagApplyLiveData.postValue(AsyncData.ofResponse().withData(true))
                }
            }
        }
    }
}
