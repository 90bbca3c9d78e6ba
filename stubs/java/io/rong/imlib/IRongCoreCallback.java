/*
 * Stands in for the IM client SDK (not served): the callbacks of its core client. They run on the main thread.
 */
package io.rong.imlib;

import io.rong.imlib.model.Message;

import java.util.List;

public interface IRongCoreCallback {

    abstract class ResultCallback<T> {
        public abstract void onSuccess(T t);

        public abstract void onError(IRongCoreEnum.CoreErrorCode e);
    }

    interface IGetMessageCallback {
        void onComplete(List<Message> messageList, IRongCoreEnum.CoreErrorCode errorCode);
    }
}
