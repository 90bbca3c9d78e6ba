package cn.rongcloud.rce.kit.ui.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseFragment;

import com.brivario.microapplication.sdk.web.RceBridgeWebFragment;

import io.rong.imkit.feature.reference.ReferenceManager;
import io.rong.imkit.message.T5tReferenceTextMessage;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.model.UiMessage;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import org.greenrobot.eventbus.EventBus;

/**
 * The body of the chat screen, declared in its layout: the conversation (ChatFragment) and, on a
 * second tab, the conversation's files (FileFragment). Both read the conversation from the
 * screen's intent. The chat has no T5T web tab here, so the T5T tab is never the selected one.
 */
public class ConversationTotalFragment extends BaseFragment {

    private static final int TAB_CHAT = 0;
    private static final int TAB_FILE = 1;

    private ChatFragment chatFragment;
    private View tabBar;
    private TextView tabChat;
    private TextView tabFile;
    private View chatContainer;
    private View fileContainer;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.rce_fragment_conversation_total, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tabBar = view.findViewById(R.id.ll_conversation_tab);
        tabChat = view.findViewById(R.id.tv_tab_chat);
        tabFile = view.findViewById(R.id.tv_tab_file);
        chatContainer = view.findViewById(R.id.fl_conversation_chat);
        fileContainer = view.findViewById(R.id.fl_conversation_file);
        tabChat.setOnClickListener(v -> selectTab(TAB_CHAT));
        tabFile.setOnClickListener(v -> selectTab(TAB_FILE));
        chatFragment = (ChatFragment) getChildFragmentManager().findFragmentById(R.id.fl_conversation_chat);
        if (chatFragment == null) {
            // A deleted account's chat is opened read-only.
            Intent intent = requireActivity().getIntent();
            StaffInfo staffInfo = intent.getParcelableExtra(CommonConstant.ConversationConst.USER_STAFF_INFO);
            chatFragment = ChatFragment.newInstance(staffInfo != null && staffInfo.isDeleted());
            getChildFragmentManager().beginTransaction()
                    .add(R.id.fl_conversation_chat, chatFragment)
                    .add(R.id.fl_conversation_file, new FileFragment())
                    .commitNow();
        }
        selectTab(TAB_CHAT);
    }

    public ChatFragment getChatFragment() {
        return chatFragment;
    }

    /**
     * Shows or hides the tab bar; the files tab is offered only in private and group chats.
     */
    public void hideView(int visibility, boolean isChatPrivateOrGroup) {
        tabBar.setVisibility(visibility);
        tabFile.setVisibility(isChatPrivateOrGroup ? View.VISIBLE : View.GONE);
    }

    /**
     * Selects the T5T tab, which this chat does not have; the chat stays selected.
     */
    public void selectCurrentSelectT5TTab(int index) {
    }

    public boolean isSelectT5tTab() {
        return false;
    }

    public RceBridgeWebFragment getWebFragment() {
        return null;
    }

    /**
     * Switches to the chat and quotes the T5T report text above the input, so the next text sent
     * carries it as its reference.
     */
    public void setT5tReferenceTextMsg(String text, String title, String type, String reportId, String subItemId,
                                       int displayIndex, int id, String objName, String targetId) {
        selectTab(TAB_CHAT);
        T5tReferenceTextMessage content = T5tReferenceTextMessage.obtain(text, title, type, reportId, subItemId, displayIndex, id);
        Message message = Message.obtain(targetId, Conversation.ConversationType.PRIVATE, content);
        message.setSenderUserId(targetId);
        message.setObjectName(objName);
        ReferenceManager.getInstance().onReferenceMessageItemLongClick(requireContext(), new UiMessage(message));
    }

    /**
     * From the files tab: back to the chat, scrolled to the message sent at that time.
     */
    public void locateMessageByIndexTime(long sentTime) {
        selectTab(TAB_CHAT);
        Message message = new Message();
        message.setSentTime(sentTime);
        EventBus.getDefault().post(new RouterEvent.FocusToMessageEvent(message));
    }

    private void selectTab(int tab) {
        chatContainer.setVisibility(tab == TAB_CHAT ? View.VISIBLE : View.GONE);
        fileContainer.setVisibility(tab == TAB_FILE ? View.VISIBLE : View.GONE);
        tabChat.setSelected(tab == TAB_CHAT);
        tabFile.setSelected(tab == TAB_FILE);
    }
}
