package com.brivario.teamslib;

import android.os.Bundle;
import android.text.TextUtils;

import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.rce.kit.ui.BaseFragment;

import io.rong.imlib.model.Conversation;

import java.util.Locale;

/**
 * Base of the chat list fragments that are declared in a layout and get their conversation from
 * arguments the host activity sets afterwards (CommonConstant.ConversationConst.TARGET_ID and
 * CONVERSATION_TYPE, the type's name). Loading is put off until the fragment first resumes, when
 * the arguments are there: initFragment runs then, and again on later resumes until it returns
 * true.
 */
public abstract class LazyChatFragment extends BaseFragment {

    private boolean initialized;

    /**
     * Starts listening and loading for the conversation.
     *
     * @return true once the fragment is set up, false to try again on the next resume
     */
    protected abstract boolean initFragment(String targetId, Conversation.ConversationType conversationType);

    @Override
    public void onResume() {
        super.onResume();
        if (initialized) {
            return;
        }
        Bundle args = getArguments();
        if (args == null) {
            return;
        }
        String targetId = args.getString(CommonConstant.ConversationConst.TARGET_ID);
        Conversation.ConversationType type = parseType(args.getString(CommonConstant.ConversationConst.CONVERSATION_TYPE));
        initialized = initFragment(targetId, type);
    }

    private static Conversation.ConversationType parseType(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        try {
            return Conversation.ConversationType.valueOf(name.toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
