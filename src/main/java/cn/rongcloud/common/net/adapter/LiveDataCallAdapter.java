/*
 * Adapts a Retrofit Call of NetResult into a NetStateLiveData that the caller observes. adapt
 * enqueues the call at once, and the callback posts a success code, a value or an error code into
 * that LiveData. Server codes from URLs containing "meetingControl" or "meeting" are also
 * broadcast on the EventBus. Transport failures show a toast and post a request-failed event.
 */
package cn.rongcloud.common.net.adapter;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.net.ErrorCode;
import cn.rongcloud.common.net.NetStateLiveData;
import cn.rongcloud.common.net.event.NetEvent;
import cn.rongcloud.common.net.repo.NetResult;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.common.util.log.SLog;

import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Callback;
import retrofit2.Response;

public class LiveDataCallAdapter<R> implements CallAdapter<NetResult<R>, NetStateLiveData<NetResult<R>>> {
    /**
     * Response body type handed to Retrofit through responseType, which Retrofit uses to pick the
     * body converter.
     */
    private Type type;

    public LiveDataCallAdapter(Type type) {
        this.type = type;
    }

    @Override
    public Type responseType() {
        return type;
    }

    @Override
    public NetStateLiveData<NetResult<R>> adapt(Call<NetResult<R>> call) {
        NetStateLiveData<NetResult<R>> netStateLiveData = new NetStateLiveData<>();
        // The flag is created fresh for each adapt call, so the compareAndSet below always
        // succeeds and each adapted call is enqueued once.
        AtomicBoolean isRequesting = new AtomicBoolean(false);

        if(isRequesting.compareAndSet(false, true)) {
            call.enqueue(new Callback<NetResult<R>>() {
                @Override
                public void onResponse(Call<NetResult<R>> call, Response<NetResult<R>> response) {
                    NetResult<R> body = response.body();
                    response.isSuccessful();
                    response.raw().body();
                    // A null body, as Retrofit gives for a non-2xx response whose content goes to
                    // errorBody, is posted as NETWORK_ERROR and returns before the EventBus step
                    // below.
                    if (body == null) {
                        SLog.e("Teams-HttpRequest", "LiveDataCallAdapter", "url:"
                                + call.request().url().toString() + ", no response body");
                        netStateLiveData.postError(ErrorCode.NETWORK_ERROR.getCode());
                        return;
                    }
                    if (response.isSuccessful()) {
                        // With null data only the code is posted. List and non-list data are
                        // posted the same way, as the whole NetResult with its code.
                        if (body.getData() == null) {
                            netStateLiveData.postSuccess(body.getCode());
                        } else if(body.getData() instanceof List) {
                            netStateLiveData.postValueAndSuccess(body.getCode(), body);
                        } else {
                            netStateLiveData.postValueAndSuccess(body.getCode(), body);
                        }
                    } else {
                        SLog.e("Teams-HttpRequest", "LiveDataCallAdapter", "url:"
                                + call.request().url().toString() + " , errorMsg:" + body.getCode()
                                + ", errorDetail:" + body.getMsg());
                        netStateLiveData.postError(body.getCode());
                    }
                    // Runs after the success or error post. "meetingControl" is tested first
                    // because such URLs also contain "meeting", so each response fires at most one
                    // of the two events.
                    String url = call.request().url().toString();
                    if(url.contains("meetingControl")) {
                        EventBus.getDefault().post(new NetEvent.LibNetErrorCodeEvent(body.getCode()));
                        return;
                    }
                    if(url.contains("meeting")) {
                        EventBus.getDefault().post(new NetEvent.NetErrorCodeEvent(body.getCode()));
                    }
                }

                @Override
                public void onFailure(Call<NetResult<R>> call, Throwable t) {
                    SLog.e("Teams-HttpRequest", "LiveDataCallAdapter",
                            call.request().url().toString() + " - " + t.getMessage());
                    // The toast text is the localized request-failed string with the throwable's
                    // message appended.
                    ToastUtil.showToast(BaseApplication.application.getString(cn.rongcloud.common.R.string.request_failed) + t.getMessage());
                    netStateLiveData.postError(ErrorCode.NETWORK_ERROR.getCode());
                    EventBus.getDefault().post(new NetEvent.NetRequestFailedEvent(call.request(), t));
                }
            });
        }
        return netStateLiveData;
    }
}
