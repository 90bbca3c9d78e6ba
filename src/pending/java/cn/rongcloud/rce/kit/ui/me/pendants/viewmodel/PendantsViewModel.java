/*
 * Runs the two pendant network calls through an IPendantsService built by RetrofitClient and
 * publishes the results to LiveData for the UI to observe. Both calls are asynchronous via
 * enqueue. postValue is used because it can be called from any thread. Neither error callback
 * posts a value, so observers receive no update when a request fails.
 */
package cn.rongcloud.rce.kit.ui.me.pendants.viewmodel;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import cn.rongcloud.common.bean.PendantsListBean;
import cn.rongcloud.common.net.client.ErrorCodeResult;
import cn.rongcloud.common.net.client.ResultCallBack;
import cn.rongcloud.common.net.client.RetrofitClient;
import cn.rongcloud.rce.kit.ui.me.pendants.IPendantsService;
import cn.rongcloud.utils.GsonUtil;

import java.util.HashMap;
import java.util.Map;

public class PendantsViewModel extends AndroidViewModel {
    private final String TAG = "PendantsViewModel";
    private final IPendantsService iPendantsService;
    private MutableLiveData<PendantsListBean> pendantsListBeanMutableLiveData = new MutableLiveData<>();

    private MutableLiveData<Boolean> wearOrNoPendantMutableLiveData = new MutableLiveData<>();
    private final Context context;


    public PendantsViewModel(@NonNull Application application) {
        super(application);
        // The application context lives as long as the process, not as long as one screen.
        context = application.getApplicationContext();
        iPendantsService = RetrofitClient.newInstance().createService(IPendantsService.class);
    }

    public void requestMyPendantsList() {
        // A successful response is logged as JSON and then posted, replacing the list that
        // observers last received.
        iPendantsService.requestMyPendantsList(IPendantsService.GET_MY_PENDANTS_LIST).enqueue(new ResultCallBack<PendantsListBean>() {
            @Override
            public void onError(ErrorCodeResult errorCodeResult) {
                Log.d(TAG, "挂件onError: ");

            }

            @Override
            public void onResponse(PendantsListBean pendantsListBean) {
                Log.d(TAG, "挂件onResponse: " + GsonUtil.getInstance().objToJson(pendantsListBean));
                pendantsListBeanMutableLiveData.postValue(pendantsListBean);
            }
        });
    }

    public void requestWearOrNoPendant(int recordId, boolean status) {
        // The request body carries the record id and the requested state under the keys recordId
        // and wearStatus.
        Map<String, Object> map = new HashMap<>();
        map.put("recordId", recordId);
        map.put("wearStatus", status);
        iPendantsService.requestWearOrNoPendant(IPendantsService.POST_WEAR_OR_NO_PENDANT, map).enqueue(new ResultCallBack<Boolean>() {
            @Override
            public void onError(ErrorCodeResult errorCodeResult) {

            }

            @Override
            public void onResponse(Boolean aBoolean) {
                // Only the server's Boolean is posted, not the recordId, so the observer has to
                // remember which record it asked about.
                wearOrNoPendantMutableLiveData.postValue(aBoolean);
            }
        });
    }


    /**
     * Both getters return the mutable LiveData itself, so callers can observe it and can also set
     * values on it.
     */
    public MutableLiveData<PendantsListBean> getPendantsListBeanMutableLiveData() {
        return pendantsListBeanMutableLiveData;
    }

    public MutableLiveData<Boolean> getWearOrNoPendantMutableLiveData() {
        return wearOrNoPendantMutableLiveData;
    }
}
