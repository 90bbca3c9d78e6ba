/*
 * Publishes whether the other side of a conversation is typing, and whether by text or voice, as
 * LiveData for the conversation screen. The constructor registers a typing listener with IMCenter,
 * and onCleared removes that same instance. Each callback builds a fresh TypingInfo from the
 * conversation type, target id and per-user statuses, then sets it on the LiveData. LiveData
 * setValue throws off the main thread, so the callback has to arrive there.
 */
package io.rong.imkit.conversation;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import io.rong.imkit.IMCenter;
import io.rong.imkit.model.TypingInfo;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.typingmessage.TypingStatus;

import java.util.ArrayList;
import java.util.Collection;

/**
 * What the conversation screen shows about the conversation besides its messages: whether the
 * other side is typing or speaking.
 */
public class ConversationViewModel extends AndroidViewModel {

    private final MutableLiveData<TypingInfo> typingStatusInfo = new MutableLiveData<>();

    /**
     * Kept as a field so onCleared removes exactly the instance the constructor added; a new
     * lambda there would not match.
     */
    private final RongIMClient.TypingStatusListener typingStatusListener = (type, targetId, typingStatusSet) -> {
        TypingInfo info = new TypingInfo();
        info.conversationType = type;
        info.targetId = targetId;
        info.typingList = toTypingList(typingStatusSet);
        typingStatusInfo.setValue(info);
    };

    public ConversationViewModel(@NonNull Application application) {
        super(application);
        IMCenter.getInstance().addTypingStatusListener(typingStatusListener);
    }

    public LiveData<TypingInfo> getTypingStatusInfo() {
        return typingStatusInfo;
    }

    /** Nobody typing gives no list, which puts the title back. */
    private static ArrayList<TypingInfo.TypingUserInfo> toTypingList(Collection<TypingStatus> statuses) {
        // Null and empty both give null rather than an empty list.
        if (statuses == null || statuses.isEmpty()) {
            return null;
        }
        ArrayList<TypingInfo.TypingUserInfo> list = new ArrayList<>();
        for (TypingStatus status : statuses) {
            TypingInfo.TypingUserInfo user = new TypingInfo.TypingUserInfo();
            user.userId = status.getUserId();
            // A content type equal to "RC:VcMsg" marks the user as speaking; any other value, null
            // included, marks them as typing text, since equals on the literal is null-proof.
            user.type = "RC:VcMsg".equals(status.getTypingContentType())
                    ? TypingInfo.TypingUserInfo.Type.voice : TypingInfo.TypingUserInfo.Type.text;
            list.add(user);
        }
        return list;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        IMCenter.getInstance().removeTypingStatusListener(typingStatusListener);
    }
}
