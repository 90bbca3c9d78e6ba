/*
 * Declares a Retrofit call that posts a map of string arrays and returns a BaseResult holding
 * ValidateDocSummaryActionInfo.
 */
package io.rong.imkit.api

import cn.rongcloud.common.manager.ServerAddressManager
import cn.rongcloud.common.net.client.BaseResult
import io.rong.imkit.conversation.extension.ValidateDocSummaryActionInfo
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Url

interface IChatAPi {

    @POST
    fun getValidateDocSummaryActionInfo(
        @Url url: String?,
        @Body jsonMap: Map<String?, Array<String?>?>?,
    ): Call<BaseResult<ValidateDocSummaryActionInfo?>?>?

    companion object {
        // The getter rebuilds the URL from the current rceServer on each read.
        val VALIDATE_DOC_SUMMARY_ACTION_REQUEST_URL: String
            get() = ServerAddressManager.getInstance().serverAddress.rceServer + "/rce-smart-assistant/deepbank/agent/validate_doc_summary_action"
    }
}
