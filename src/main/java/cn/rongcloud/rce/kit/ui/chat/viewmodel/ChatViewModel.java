/*
 * Loads the file messages of one conversation and turns them into list rows for display.
 * setConversationType and setTargetId must be called before getFileList. getFileList queries
 * history for the file message type, collects the distinct senders, fetches their staff info and
 * builds FileItemData rows with sender name, date, file name and icon. Progress is reported
 * through mPageEventLiveData. LoadingEvent(true) is sent at the start and LoadingEvent(false) on
 * every finishing path. Empty results and errors publish an empty list.
 */
package cn.rongcloud.rce.kit.ui.chat.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import cn.rongcloud.common.application.MultiDexApp;
import cn.rongcloud.common.util.TimeUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.rce.kit.ui.chat.model.FileItemData;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.RongIM;
import io.rong.imkit.event.uievent.LoadingEvent;
import io.rong.imkit.event.uievent.PageEvent;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.UserTask;
import io.rong.imkit.utils.FileTypeUtils;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.FileMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChatViewModel extends AndroidViewModel {

    private final String TAG = "ChatViewModel";

    //默认文件数
    final int DEFAULT_FILE_COUNT = 1000;
    //文件MessageType
    final String DEFAULT_FILE_OBJECT_NAME = "RC:FileMsg";

    Conversation.ConversationType conversationType;
    String targetId;

    private MutableLiveData<List<FileItemData>> mFileListRefreshEventLiveData = new MutableLiveData<>();
    private MutableLiveData<PageEvent> mPageEventLiveData = new MutableLiveData<>();

    public ChatViewModel(Application application) {
        super(application);
    }


    public MutableLiveData<List<FileItemData>> getFileListRefreshEventLiveData() {
        return mFileListRefreshEventLiveData;
    }

    public MutableLiveData<PageEvent> getPageEventLiveData() {
        return mPageEventLiveData;
    }

    /**
     * 获取文件列表
     */
   public void getFileList(){
        SLog.d("Teams-Log", TAG, "getFileList=========");
        // postValue works from any thread, so the same calls serve both the RongIM callback and
        // the UI-thread staff callback.
        mPageEventLiveData.postValue(new LoadingEvent(true));
        RongIM.getInstance().getHistoryMessages(
                conversationType,
                targetId,
                DEFAULT_FILE_OBJECT_NAME,
                -1,
                DEFAULT_FILE_COUNT,
                new RongIMClient.ResultCallback<List<Message>>() {
                    @Override
                    public void onSuccess(List<Message> messages) {
                        if (messages != null && messages.size() > 0) {
                            //获取发送者列表
                            ArrayList<String> senderList = new ArrayList<>();
                            for (Message message : messages) {
                                // contains keeps each sender id only once. For example, senders A,
                                // B, A give [A, B].
                                if (!senderList.contains(message.getSenderUserId())){
                                    senderList.add(message.getSenderUserId());
                                }
                            }
                            // Both outcomes build the rows. On failure staffInfoList is null, and
                            // each row falls back to the raw sender id as its name.
                            UserTask.getInstance().getStaffInfoList(senderList, new SimpleResultCallback<List<StaffInfo>>() {
                                @Override
                                public void onSuccessOnUiThread(List<StaffInfo> data) {
                                    setListAdapterData(messages, data);
                                }

                                @Override
                                public void onFailOnUiThread(RceErrorCode errorCode) {
                                    super.onFailOnUiThread(errorCode);
                                    setListAdapterData(messages, null);
                                }
                            });
                        } else {
                            //数据为空
                            mFileListRefreshEventLiveData.postValue(Collections.<FileItemData>emptyList());
                            mPageEventLiveData.postValue(new LoadingEvent(false));
                        }

                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode errorCode) {
                        SLog.e("Teams-Log", TAG, "getFileMessage Error : " + errorCode);
                        mFileListRefreshEventLiveData.postValue(Collections.<FileItemData>emptyList());
                        mPageEventLiveData.postValue(new LoadingEvent(false));

                    }
                });
    }

    public void setConversationType(Conversation.ConversationType conversationType) {
        this.conversationType = conversationType;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    private StaffInfo getStaffInfo(List<StaffInfo> staffInfoList, String senderUserId){
        // A null list means no match. Otherwise a linear scan returns the first StaffInfo whose
        // userId equals the sender, or null if none does.
        if (staffInfoList == null){
            return null;
        }
        for (StaffInfo staffInfo : staffInfoList) {
            if (senderUserId.equals(staffInfo.getUserId())){
                return staffInfo;
            }
        }
        return null;
    }
    private void setListAdapterData(List<Message> messages, List<StaffInfo> staffInfoList) {
        List<FileItemData> fileList = new ArrayList<>();
        for (Message message : messages) {
            // Canceled sends are left out, so the row count can be lower than the number of
            // messages fetched.
            if (message.getSentStatus() == Message.SentStatus.CANCELED) {
                continue;
            }
            FileItemData fileItemData = new FileItemData();
            fileItemData.message = message;
            StaffInfo userInfo = getStaffInfo(staffInfoList,message.getSenderUserId());
            //用户名称
            fileItemData.senderName = userInfo != null ? userInfo.getName() : message.getSenderUserId();
            fileItemData.senderId = message.getSenderUserId();
            //发送时间
            fileItemData.sendTime = TimeUtil.formatTimeSimpleToString(message.getSentTime(), "yyyy/MM/dd");
            //文件名称
            String fileName = ((FileMessage) message.getContent()).getName();
            fileItemData.fileName = fileName;
            //获取文件图标(根据文件类型，获取相应的图标资源id)
            int fileIconResId = FileTypeUtils.fileTypeImageIdSmall(MultiDexApp.getContext(), fileName);
            fileItemData.fileIconResId = fileIconResId;
            fileList.add(fileItemData);
        }
        // The rows are posted before the loading-off event, in that order.
        mFileListRefreshEventLiveData.postValue(fileList);
        mPageEventLiveData.postValue(new LoadingEvent(false));
    }

    /**
     * 文件类型枚举
     */
    private enum FileFormat {
        /**
         * Each constant pairs a numeric code with an extension string. The codes do not follow
         * declaration order: PPT has 6 and comes after OTHER with 5.
         */
        WORD(0, "doc"),
        TXT(1, "txt"),
        MP3(2, "mp3"),
        EXCEL(3, "xlsx"),
        PDF(4, "pdf"),
        OTHER(5, ""),
        PPT(6, "ppt");


        private int value;
        private String format;

        FileFormat(int value, String format) {
            this.value = value;
            this.format = format;
        }
    }
}
