/*
 * Searches the messages of one conversation. The conversation id, type and title come from intent
 * extras and go into a ConversationMessageSearchModule. On the cloud-search entry, the same values
 * are passed in a Bundle to the cloud message search screen.
 */
package cn.rongcloud.group;

import android.content.Intent;
import android.os.Bundle;

import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.search.newSearch.ConversationMessageSearchModule;
import cn.rongcloud.searchx.BaseSearchActivity;
import cn.rongcloud.searchx.SearchableModule;

import io.rong.imkit.utils.RouteUtils;
import io.rong.imlib.model.Conversation;

/**
 * 会话消息搜索
 */
public class ConversationMessageSearchActivity extends BaseSearchActivity {

    private String conversationId;
    private Conversation.ConversationType conversationType;
    private String conversationTitle;

    @Override
    protected void createApp(final Bundle savedInstanceState) {
        Intent intent = getIntent();
        conversationId = intent.getStringExtra("conversationId");
        // A missing type extra defaults to 0, which is whatever setValue maps 0 to.
        conversationType = Conversation.ConversationType.setValue(intent.getIntExtra("conversationType", 0));
        conversationTitle = intent.getStringExtra("conversationTitle");
        // The extras are read before the base setup, so the fields are set if that setup reaches
        // onResolveSearchableModule.
        super.createApp(savedInstanceState);
    }

    @Override
    protected void resumeApp() {
        super.resumeApp();
    }

    @Override
    public SearchableModule onResolveSearchableModule() {
        return new ConversationMessageSearchModule(this, conversationType, conversationId, conversationTitle);
    }

    @Override
    protected void onCloudSearchEnter() {
        super.onCloudSearchEnter();
        // Skips routing while the activity is finishing, so no new screen opens from a closing
        // one.
        if (!this.isFinishing()) {
            Bundle arg = new Bundle();
            arg.putString(CommonConstant.ConversationConst.TARGET_ID, conversationId);
            arg.putString(CommonConstant.ConversationConst.TITLE, conversationTitle);
            // The type goes in only when it is not null; otherwise the cloud search gets just the
            // id and title.
            if (conversationType != null) {
                arg.putInt(CommonConstant.ConversationConst.CONVERSATION_TYPE, conversationType.getValue());
            }
            RouteUtils.routeToCloudMessageSearchActivity(this, arg);
        }
    }
}
