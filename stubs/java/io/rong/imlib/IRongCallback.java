/*
 * Stands in for the IM client SDK (not served): the callbacks of sending and downloading messages. They run on
 * the main thread.
 */
package io.rong.imlib;

import io.rong.imlib.model.Message;

public interface IRongCallback {

    interface ISendMessageCallback {
        /** The message is stored (it has its id) and is about to go out. */
        void onAttached(Message message);

        void onSuccess(Message message);

        void onError(Message message, RongIMClient.ErrorCode errorCode);
    }

    interface ISendMediaMessageCallback extends ISendMessageCallback {
        /** Upload progress in percent. */
        void onProgress(Message message, int progress);

        void onCanceled(Message message);
    }

    interface IDownloadMediaMessageCallback {
        void onSuccess(Message message);

        void onProgress(Message message, int progress);

        void onError(Message message, RongIMClient.ErrorCode code);

        void onCanceled(Message message);
    }

    interface IDownloadMediaFileCallback {
        void onSuccess();

        void onProgress(int progress);

        void onError(RongIMClient.ErrorCode code);

        void onCanceled();

        /** The file was saved under another name because the asked one was taken. */
        void onFileNameChanged(String newFileName);
    }
}
