/*
 * Each request launches a coroutine in viewModelScope, awaits PendantRepository and, on success
 * only, posts the payload to its LiveData; failures post nothing, so observers keep the last
 * value.
 */
package cn.rongcloud.pendant.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.rongcloud.common.bean.PendantsListBean
import cn.rongcloud.pendant.repository.PendantRepository
import kotlinx.coroutines.launch

class PendantsViewModel  : ViewModel() {
    /**
     * 头饰数据仓库
     */
    private val pendantRepository :PendantRepository by lazy {
        // Built on first use, once per view model.
        PendantRepository()
    }


    /**
     * 头饰相关的 liveData
     */
    val pendantsListBeanMutableLiveData: MutableLiveData<PendantsListBean> = MutableLiveData()


    /**
     * 戴/取下头饰返回操作
     */
    val wearOrNoPendantMutableLiveData: MutableLiveData<Boolean> = MutableLiveData()




    /**
     * 根据 mdmCode 查询头饰列表；没有 mdmCode（页面未带用户）时不查询。
     */
    fun requestMyPendantsList(mdmCode: String?) {
        // Returns before any network call, leaving the list LiveData unchanged.
        if (mdmCode == null) {
            return
        }
        viewModelScope.launch {
            val response = pendantRepository.requestMyPendantsList(mdmCode)
            if (response.isSuccess) {
                pendantsListBeanMutableLiveData.postValue(response.payload)
            }
        }
    }

    /**
     * 戴/取下某个头饰
     */
    fun requestWearOrNoPendant(recordId: Int, wearStatus: Boolean) {
        // For example, recordId 7 and wearStatus false give the body keys recordId=7 and
        // wearStatus=false.
        val map = mutableMapOf<String, Any>().apply {
            this["recordId"] = recordId
            this["wearStatus"] = wearStatus
        }
        viewModelScope.launch {
            val response = pendantRepository.requestWearOrNoPendant(map)
            if (response.isSuccess) {
                // Posts the server's Boolean payload, not the wearStatus argument.
                wearOrNoPendantMutableLiveData.postValue(response.payload)
            }
        }
    }
}
