package cn.rongcloud.common.net;

import androidx.lifecycle.MutableLiveData;

/**
 * LiveData of a request's result, filled by LiveDataCallAdapter from the worker thread. Every
 * outcome posts: the result on success, null when the reply had no data or on error.
 */
public class NetStateLiveData<T> extends MutableLiveData<T> {

    public void postSuccess(int code) {
        postValue(null);
    }

    public void postValueAndSuccess(int code, T value) {
        postValue(value);
    }

    public void postError(int code) {
        postValue(null);
    }
}
