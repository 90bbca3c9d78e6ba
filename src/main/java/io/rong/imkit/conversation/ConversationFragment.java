/*
 * Builds its views in code in onCreateView, then onViewCreated reads the conversation from the
 * activity's intent and wires the list, the view models and the input extension, so the two must
 * run in that order. MessageViewModel feeds the list and page events (scroll, highlight, toast)
 * through LiveData, and the adapter sends row taps back through onViewClick and onViewLongClick.
 * Multi-select state lives in the adapter, and entering or leaving it swaps the input for the
 * actions bar in the shared bottom frame. The fragment is registered on EventBus from onCreate to
 * onDestroy so that it can chain voice playback.
 */
package io.rong.imkit.conversation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.rce.kit.ui.chat.ReeditRecallMsgPref;

import io.rong.imkit.IMCenter;
import io.rong.imkit.MessageItemLongClickAction;
import io.rong.imkit.MessageItemLongClickActionManager;
import io.rong.imkit.R;
import io.rong.imkit.config.ConversationClickListener;
import io.rong.imkit.config.RongConfigCenter;
import io.rong.imkit.conversation.extension.RongExtension;
import io.rong.imkit.conversation.extension.RongExtensionViewModel;
import io.rong.imkit.conversation.extension.component.inputpanel.InputPanel;
import io.rong.imkit.conversation.extension.component.moreaction.IClickActions;
import io.rong.imkit.conversation.extension.component.moreaction.MoreActionLayout;
import io.rong.imkit.conversation.extension.component.moreaction.OnMoreActionStateListener;
import io.rong.imkit.conversation.messgelist.provider.BaseMessageItemProvider;
import io.rong.imkit.conversation.messgelist.provider.MessageClickType;
import io.rong.imkit.conversation.messgelist.provider.VoiceMessageItemProvider;
import io.rong.imkit.event.uievent.BgColorEvent;
import io.rong.imkit.event.uievent.PageEvent;
import io.rong.imkit.event.uievent.ScrollEvent;
import io.rong.imkit.event.uievent.ScrollToEndEvent;
import io.rong.imkit.event.uievent.ToastEvent;
import io.rong.imkit.feature.location.LocationManager3D;
import io.rong.imkit.feature.mention.RongMentionManager;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.model.UserType;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imkit.widget.adapter.IViewProviderListener;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;
import io.rong.message.MediaMessageContent;
import io.rong.message.VoiceMessage;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The chat screen of one conversation (the hosting activity's extras name it): the group notice
 * bar, the messages, the app's entry row, and the input. Taps on messages go to the app's
 * ConversationClickListener first; a long press opens the message menu, whose "select" entry
 * starts choosing messages for the actions bar (forward, delete, …).
 */
public class ConversationFragment extends Fragment implements IViewProviderListener<UiMessage>,
        RongExtension.ExtensionListener {

    /** Padding between the screen's parts, in dp. */
    private static final int GAP_DP = 8;

    /**
     * When true, the input is hidden as the view is created and stays hidden when multi-select
     * ends.
     */
    protected boolean isDeleted;
    /**
     * Parsed from the intent's conversation-type extra in onViewCreated; it is PRIVATE when that
     * extra is empty.
     */
    protected Conversation.ConversationType mConversationType;
    protected String mTargetId;

    protected View conversationFragmentRoot;
    protected View layoutGroupNotice;
    protected TextView tvGroupNotice;
    protected RecyclerView mList;
    protected LinearLayoutManager mLinearLayoutManager;
    /**
     * Holds the shown messages, along with the edit-mode flag and the selection that the
     * multi-select methods read.
     */
    protected MessageListAdapter mAdapter;
    /**
     * An empty row between the list and the input. It adds no height until something is put into
     * it.
     */
    protected RelativeLayout rcAppLayout;
    protected RongExtension mRongExtension;
    /**
     * Lies over the input in the same frame and is clickable, so while it is visible it takes the
     * taps meant for the input.
     */
    protected TextView maskView;
    /**
     * Shares the bottom frame with the input; multi-select swaps which of the two is visible.
     */
    protected MoreActionLayout mMoreActionLayout;
    /**
     * The small spinner at the foot of the list, shown while a robot's answer is awaited.
     */
    protected ProgressBar mLoadingView;

    protected MessageViewModel mMessageViewModel;
    protected RongExtensionViewModel mRongExtensionViewModel;
    /**
     * Scoped to the activity rather than this fragment, so other fragments of the same activity
     * get the same instance.
     */
    protected ConversationViewModel mConversationViewModel;

    /**
     * Told when the actions bar appears and disappears.
     */
    private OnMoreActionStateListener moreActionStateListener;
    private UserType userType;
    private boolean showLoading;
    /**
     * Non-null only between showLoading and cancelLoading.
     */
    private AlertDialog loadingDialog;

    /**
     * Registering here and unregistering in onDestroy keeps the fragment subscribed even while its
     * view is gone. For that reason the audio handler checks isAdded.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    /**
     * Stacks the parts top to bottom: notice bar, list area, app row, and a bottom frame holding
     * the input, its cover and the actions bar. Every view field used later is assigned here.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Context context = inflater.getContext();
        int gap = dp(GAP_DP);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        conversationFragmentRoot = root;

        LinearLayout notice = new LinearLayout(context);
        notice.setPadding(gap, gap, gap, gap);
        notice.setVisibility(View.GONE);
        tvGroupNotice = new TextView(context);
        tvGroupNotice.setSingleLine(true);
        tvGroupNotice.setEllipsize(TextUtils.TruncateAt.END);
        notice.addView(tvGroupNotice, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        layoutGroupNotice = notice;
        root.addView(notice, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout listArea = new FrameLayout(context);
        mList = new RecyclerView(context);
        listArea.addView(mList, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mLoadingView = new ProgressBar(context);
        mLoadingView.setVisibility(View.GONE);
        listArea.addView(mLoadingView, new FrameLayout.LayoutParams(dp(32), dp(32),
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        // Height 0 with weight 1 makes the list take the height left over by the other parts, so
        // the input stays at the bottom.
        root.addView(listArea, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        rcAppLayout = new RelativeLayout(context);
        root.addView(rcAppLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout bottom = new FrameLayout(context);
        mRongExtension = new RongExtension(context);
        // A fixed id lets the extension be found by id and lets Android save and restore its view
        // state.
        mRongExtension.setId(R.id.rc_extension);
        bottom.addView(mRongExtension, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        maskView = new TextView(context);
        maskView.setGravity(Gravity.CENTER);
        maskView.setClickable(true);
        maskView.setVisibility(View.GONE);
        // MATCH_PARENT makes the cover span the whole bottom frame, including the input.
        bottom.addView(maskView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mMoreActionLayout = new MoreActionLayout(context);
        mMoreActionLayout.setPadding(0, gap, 0, gap);
        mMoreActionLayout.setVisibility(View.GONE);
        // Added last, so the actions bar is drawn above both the input and the cover.
        bottom.addView(mMoreActionLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(bottom, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    /**
     * Converts dp to pixels with the display's density and truncates the result. For example, at
     * density 2.75, 8 dp becomes 22 px and 32 dp becomes 88 px.
     */
    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The extras come from the host activity's intent, not from fragment arguments.
        Intent intent = requireActivity().getIntent();
        mTargetId = intent.getStringExtra(CommonConstant.ConversationConst.TARGET_ID);
        String type = intent.getStringExtra(CommonConstant.ConversationConst.CONVERSATION_TYPE);
        // The name is upper-cased with Locale.US, so "group" becomes GROUP. A name that is not an
        // enum constant makes valueOf throw IllegalArgumentException.
        mConversationType = TextUtils.isEmpty(type) ? Conversation.ConversationType.PRIVATE
                : Conversation.ConversationType.valueOf(type.toUpperCase(Locale.US));

        mLinearLayoutManager = new LinearLayoutManager(requireContext());
        // Filling from the bottom keeps a short conversation next to the input and opens a long
        // one at its newest message.
        mLinearLayoutManager.setStackFromEnd(true);
        mList.setLayoutManager(mLinearLayoutManager);
        // Passing this as the provider listener routes row taps to onViewClick and
        // onViewLongClick.
        mAdapter = new MessageListAdapter(mList, this);
        mList.setAdapter(mAdapter);
        mList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                onRecyclerViewScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                onRecyclerViewScrolled(recyclerView, dx, dy);
            }
        });

        mMessageViewModel = new ViewModelProvider(this).get(MessageViewModel.class);
        // The spinner hides only when the newest message is a received one, that is, the answer
        // has come. A list that ends with our own sent message leaves it spinning. The bar is then
        // refreshed because the selection may have changed with the list.
        mMessageViewModel.getUiMessageLiveData().observe(getViewLifecycleOwner(), messages -> {
            mAdapter.submitList(messages);
            if (showLoading && !messages.isEmpty()
                    && messages.get(messages.size() - 1).getMessageDirection() == Message.MessageDirection.RECEIVE) {
                mLoadingView.setVisibility(View.GONE);
            }
            refreshMoreActionLayout();
        });
        mMessageViewModel.getPageEventLiveData().observe(getViewLifecycleOwner(), this::onPageEvent);

        mRongExtensionViewModel = new ViewModelProvider(this).get(RongExtensionViewModel.class);
        // Needs the extension's edit text, so onCreateView must already have run.
        mRongExtensionViewModel.setAttachedInfo(mConversationType, mTargetId, mRongExtension.getInputEditText());
        mRongExtension.setExtensionListener(this);
        mRongExtension.bindToConversation(this, mConversationType, mTargetId);
        mConversationViewModel = new ViewModelProvider(requireActivity()).get(ConversationViewModel.class);
        LocationManager3D.getInstance().bindConversation(mConversationType, mTargetId);
        // The message time extra is 0 when absent.
        mMessageViewModel.bindConversation(mConversationType, mTargetId,
                intent.getLongExtra(RouteUtils.INDEX_MESSAGE_TIME, 0));
        if (isDeleted) {
            mRongExtension.hideInputBoard();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mMessageViewModel.setForeground(true);
        IMCenter.getInstance().restoreTypingStatusListener(); // the chat screen cleared it when it was paused
    }

    @Override
    public void onPause() {
        super.onPause();
        mMessageViewModel.setForeground(false);
        // The draft is saved on every pause, so text typed and not sent is kept when the screen is
        // left.
        saveDraft();
    }

    /** What was typed and not sent stays as the conversation's draft. */
    private void saveDraft() {
        EditText editText = getInputEditText();
        // Guards against a pause before onViewCreated has set the conversation.
        if (editText == null || mConversationType == null) {
            return;
        }
        RongIMClient.getInstance().saveTextMessageDraft(mConversationType, mTargetId, editText.getText().toString(),
                null);
    }

    @Override
    public void onDestroyView() {
        if (mRongExtension != null) {
            mRongExtension.onDestroy();
        }
        // Dismissed here so the blocking dialog does not outlive the view.
        cancelLoading();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public RongExtension getRongExtension() {
        return mRongExtension;
    }

    /**
     * Null before onCreateView has created the extension.
     */
    public InputPanel getInputPanel() {
        return mRongExtension == null ? null : mRongExtension.getInputPanel();
    }

    public EditText getInputEditText() {
        return mRongExtension == null ? null : mRongExtension.getInputEditText();
    }

    public void setUserType(UserType userType) {
        this.userType = userType;
    }

    /** A robot's chat: after a message is sent, a spinner shows until its answer arrives. */
    public void setShowLoading(boolean showLoading) {
        // onSendClick shows the spinner only in private chats, and the message observer hides it
        // again.
        this.showLoading = showLoading;
    }

    public void setMoreActionStateListener(OnMoreActionStateListener listener) {
        this.moreActionStateListener = listener;
    }

    /** Loads the latest messages again. */
    public void refreshAllMessages() {
        // Does nothing before onViewCreated has created the view model.
        if (mMessageViewModel != null) {
            mMessageViewModel.refreshAllMessages();
        }
    }

    /** Scrolls to the message sent at the time and lights it up. */
    protected void focusToMessage(long sentTime) {
        // Needs onViewCreated to have run, since mMessageViewModel is set there.
        mMessageViewModel.focusToMessage(sentTime);
    }

    protected void onRecyclerViewScrollStateChanged(RecyclerView recyclerView, int newState) {
        // A list that has come to rest and cannot scroll further up is at its top, so older
        // messages are loaded.
        if (newState == RecyclerView.SCROLL_STATE_IDLE && !recyclerView.canScrollVertically(-1)) {
            mMessageViewModel.loadMoreMessages();
        }
    }

    protected void onRecyclerViewScrolled(RecyclerView recyclerView, int dx, int dy) {
        // dy below 0 means the list is moving up. Once the first row is visible, older messages
        // load without waiting for the scroll to stop. The idle check above can ask again for the
        // same reach of the top.
        if (dy < 0 && mLinearLayoutManager.findFirstVisibleItemPosition() == 0) {
            mMessageViewModel.loadMoreMessages();
        }
    }

    /** The "+" board opened. */
    protected void onPluginShow() {
    }

    /** The "+" board closed. */
    protected void onPluginClose() {
    }

    @Override
    public void onPluginBoardShow() {
        onPluginShow();
    }

    @Override
    public void onPluginBoardClose() {
        onPluginClose();
    }

    @Override
    public void onSendClick(EditText editText) {
        mRongExtensionViewModel.onSendClick(editText);
        if (showLoading && mConversationType == Conversation.ConversationType.PRIVATE) {
            mLoadingView.setVisibility(View.VISIBLE);
        }
    }

    private void onPageEvent(PageEvent event) {
        // Jumps straight to the last row with no animation, and only when the list has any rows.
        if (event instanceof ScrollToEndEvent) {
            int count = mAdapter.getItemCount();
            if (count > 0) {
                mList.scrollToPosition(count - 1);
            }
        } else if (event instanceof ScrollEvent) {
            // Offset 0 puts the row at the top of the list.
            mLinearLayoutManager.scrollToPositionWithOffset(((ScrollEvent) event).getPosition(), 0);
        } else if (event instanceof BgColorEvent) {
            highlight(((BgColorEvent) event).getPosition());
        } else if (event instanceof ToastEvent) {
            Toast.makeText(getContext(), ((ToastEvent) event).getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /** Scrolls the row to the top and lights it up for a second. */
    private void highlight(final int position) {
        // A negative position means the message was not found, so nothing scrolls.
        if (position < 0) {
            return;
        }
        mLinearLayoutManager.scrollToPositionWithOffset(position, 0);
        // The row's view exists only after the layout pass that follows the scroll, so the work
        // waits for a global layout. The listener stays registered through passes where the row is
        // still missing and removes itself once it has found the row.
        mList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                View row = mLinearLayoutManager.findViewByPosition(position);
                if (row == null) {
                    return;
                }
                mList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                row.setBackgroundResource(R.color.qf_color_locate_msg);
                // After 1000 ms the row is set to transparent, which replaces whatever background
                // it had before.
                row.postDelayed(() -> row.setBackgroundResource(android.R.color.transparent), 1000);
            }
        });
    }

    // ------------------------------------------------------------------ taps on messages

    private ConversationClickListener clickListener() {
        // Null when the app has set no listener; every use below checks for that.
        return RongConfigCenter.conversationConfig().getConversationClickListener();
    }

    /**
     * The listener's return values are ignored here. In multi-select, a content tap toggles the
     * row's selection and refreshes the bar instead of reaching the listener, and portrait taps
     * are dropped.
     */
    @Override
    public void onViewClick(int clickType, View v, UiMessage data, JSONObject extra) {
        Context context = v.getContext();
        ConversationClickListener listener = clickListener();
        switch (clickType) {
            case MessageClickType.CONTENT_CLICK:
                if (mAdapter.isEditMode()) {
                    mAdapter.toggleSelected(data);
                    refreshMoreActionLayout();
                } else if (listener != null) {
                    listener.onMessageClick(context, v, data.getMessage());
                }
                break;
            case MessageClickType.USER_PORTRAIT_CLICK:
                if (listener != null && !mAdapter.isEditMode()) {
                    listener.onUserPortraitClick(context, mConversationType, senderOf(data), mTargetId);
                }
                break;
            case MessageClickType.WARNING_CLICK:
                // The warning tap on a failed message sends it again.
                resend(data);
                break;
            case MessageClickType.READ_RECEIPT_CLICK:
                if (listener != null) {
                    listener.onReadReceiptStateClick(context, data.getMessage());
                }
                break;
            case MessageClickType.REEDIT_CLICK:
                reedit(data);
                break;
            case MessageClickType.REFRESH_ITEM:
                // Found with indexOf; -1 means the message is no longer in the list, and nothing
                // is redrawn.
                int position = mAdapter.getData().indexOf(data);
                if (position >= 0) {
                    mAdapter.notifyItemChanged(position);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns true whenever the press was taken, including in multi-select, where every long press
     * is swallowed. For a portrait or content press, the app's listener comes first, and true from
     * it stops the kit's own handling.
     */
    @Override
    public boolean onViewLongClick(int clickType, View v, UiMessage data) {
        if (mAdapter.isEditMode()) {
            return true;
        }
        Context context = v.getContext();
        ConversationClickListener listener = clickListener();
        if (clickType == MessageClickType.USER_PORTRAIT_LONG_CLICK) {
            UserInfo sender = senderOf(data);
            if (listener != null && listener.onUserPortraitLongClick(context, mConversationType, sender, mTargetId)) {
                return true;
            }
            // In a group a long press on someone's portrait mentions them.
            if (mConversationType == Conversation.ConversationType.GROUP
                    && data.getMessageDirection() == Message.MessageDirection.RECEIVE) {
                RongMentionManager.getInstance().mentionMember(sender);
            }
            // Long presses on a portrait are taken even when nothing happened, as on one's own
            // message in a group.
            return true;
        }
        if (clickType == MessageClickType.CONTENT_LONG_CLICK) {
            if (listener != null && listener.onMessageLongClick(context, v, data.getMessage())) {
                return true;
            }
            showMessageMenu(context, data);
            return true;
        }
        // Other click types are not handled here, so false is returned.
        return false;
    }

    /**
     * Uses the user info carried in the content only when its id matches the sender. Otherwise it
     * builds one holding just the sender's id. For example, content carrying info for "u2" on a
     * message from "u1" gives UserInfo("u1", null, null).
     */
    private static UserInfo senderOf(UiMessage data) {
        UserInfo info = data.getContent() == null ? null : data.getContent().getUserInfo();
        if (info == null || !TextUtils.equals(info.getUserId(), data.getSenderUserId())) {
            info = new UserInfo(data.getSenderUserId(), null, null);
        }
        return info;
    }

    /** The long-press menu: the entries offered for the message, and "select" for choosing several. */
    private void showMessageMenu(final Context context, final UiMessage data) {
        final List<MessageItemLongClickAction> actions =
                MessageItemLongClickActionManager.getInstance().getMessageItemLongClickActions(data);
        List<String> titles = new ArrayList<>();
        for (MessageItemLongClickAction action : actions) {
            titles.add(action.getTitle(context));
        }
        // "Select" is offered only when at least one multi-select action is configured, since the
        // actions bar would otherwise be empty.
        final boolean canSelect = !RongConfigCenter.conversationConfig().getMoreClickActions().isEmpty();
        if (canSelect) {
            titles.add(context.getString(R.string.qf_txt_multi_select));
        }
        // With no entries, no dialog opens at all.
        if (titles.isEmpty()) {
            return;
        }
        new AlertDialog.Builder(context)
                .setItems(titles.toArray(new String[0]), (dialog, which) -> {
                    // The first actions.size() entries map to the actions and the entry after them
                    // is "select". For example, with 3 actions, indices 0 to 2 run actions and
                    // index 3 starts multi-select.
                    if (which < actions.size()) {
                        actions.get(which).onMessageItemLongClick(context, data);
                    } else if (canSelect) {
                        enterEditMode(data);
                    }
                })
                .show();
    }

    private void reedit(UiMessage data) {
        // The text is looked up by the message's UId. It replaces what is in the input, the cursor
        // moves to its end and the input takes focus. With no stored text nothing changes.
        String text = ReeditRecallMsgPref.getMsg(data.getUId());
        EditText editText = getInputEditText();
        if (TextUtils.isEmpty(text) || editText == null) {
            return;
        }
        editText.setText(text);
        editText.setSelection(editText.getText().length());
        editText.requestFocus();
    }

    /** Sends a failed message again, in place of the failed one. */
    private void resend(UiMessage data) {
        Message failed = data.getMessage();
        MessageContent content = failed.getContent();
        if (content == null) {
            return;
        }
        // The failed message is deleted first, then a new Message is built from the same content,
        // so the sent one gets a new id.
        int[] ids = {failed.getMessageId()};
        IMCenter.getInstance().deleteMessages(failed.getConversationType(), failed.getTargetId(), ids, null);
        Message message = Message.obtain(failed.getTargetId(), failed.getConversationType(), content);
        // Media content with no media URL goes through sendMediaMessage. Everything else,
        // including media that already has a URL, is sent as an ordinary message.
        if (content instanceof MediaMessageContent && ((MediaMessageContent) content).getMediaUrl() == null) {
            // The casts pick the overload to call; the send result is not observed here.
            IMCenter.getInstance().sendMediaMessage(message, null, null, (IRongCallback.ISendMediaMessageCallback) null);
        } else {
            IMCenter.getInstance().sendMessage(message, null, null, (IRongCallback.ISendMessageCallback) null);
        }
    }

    // ------------------------------------------------------------------ choosing several messages

    private void enterEditMode(UiMessage first) {
        // The selection and the collapsed input come first. The bar is then cleared and refilled,
        // the views are swapped, and the bar is refreshed so its state matches the selection.
        mAdapter.setEditMode(true);
        if (first != null) {
            mAdapter.setSelected(first);
        }
        mRongExtension.collapseExtension();
        mMoreActionLayout.clearActions();
        mMoreActionLayout.setFragment(this);
        List<IClickActions> actions = RongConfigCenter.conversationConfig().getMoreClickActions();
        // The bar gets a copy, so the config's own list is never handed to it.
        mMoreActionLayout.addActions(new ArrayList<>(actions));
        mMoreActionLayout.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the input's space, so the bottom frame, and with it the
        // list, keeps its height.
        mRongExtension.setVisibility(View.INVISIBLE);
        refreshMoreActionLayout();
        if (moreActionStateListener != null) {
            moreActionStateListener.onShownMoreActionLayout();
        }
    }

    private void refreshMoreActionLayout() {
        if (mAdapter != null && mAdapter.isEditMode()) {
            // The bar is refreshed with true when at least one message is selected.
            mMoreActionLayout.refreshView(!mAdapter.getSelectedMessages().isEmpty());
        }
    }

    /** Stops choosing messages: the input comes back. */
    public void quitEditMode() {
        // Does nothing outside multi-select or before the view exists.
        if (mAdapter == null || !mAdapter.isEditMode()) {
            return;
        }
        mAdapter.setEditMode(false);
        mMoreActionLayout.setVisibility(View.GONE);
        // For a deleted conversation the input stays hidden.
        if (!isDeleted) {
            mRongExtension.setVisibility(View.VISIBLE);
        }
        if (moreActionStateListener != null) {
            moreActionStateListener.onHiddenMoreActionLayout();
        }
    }

    /** The chosen messages, oldest first. */
    public List<Message> getSelectedUiMessages() {
        // Empty when nothing is selected or the view has not been created.
        List<Message> messages = new ArrayList<>();
        if (mAdapter != null) {
            for (UiMessage uiMessage : mAdapter.getSelectedMessages()) {
                messages.add(uiMessage.getMessage());
            }
        }
        return messages;
    }

    /** A back press closes what is open here first; true when it did. */
    public boolean onBackPressed() {
        // Multi-select is closed before an expanded input. False leaves the back press to the
        // activity.
        if (mAdapter != null && mAdapter.isEditMode()) {
            quitEditMode();
            return true;
        }
        if (mRongExtension != null && mRongExtension.isExtensionExpanded()) {
            mRongExtension.collapseExtension();
            return true;
        }
        return false;
    }

    // ------------------------------------------------------------------ the input's cover

    /** Covers the input with a notice (e.g. the group is muted); resId -1 covers it without text. */
    public void showMaskView(int resId, int visibility) {
        if (maskView == null) {
            return;
        }
        // Any resId other than -1 must be a string resource.
        maskView.setText(resId == -1 ? "" : getString(resId));
        maskView.setVisibility(visibility);
        // The input collapses under a visible cover so no open board stays reachable beneath it.
        if (visibility == View.VISIBLE && mRongExtension != null) {
            mRongExtension.collapseExtension();
        }
    }

    /** The input grew or shrank by the height; the cover follows. */
    public void setMaskViewLayoutParams(int heightChange) {
        // Only a fixed positive height is adjusted, and it never goes below 0. For example, 300
        // with a change of -120 gives 180, and with -400 gives 0. As built here the cover is
        // MATCH_PARENT (negative), so nothing changes until its height is fixed.
        if (maskView == null || maskView.getLayoutParams() == null) {
            return;
        }
        ViewGroup.LayoutParams params = maskView.getLayoutParams();
        if (params.height > 0) {
            params.height = Math.max(0, params.height + heightChange);
            maskView.setLayoutParams(params);
        }
    }

    /** Whether the input is covered by a notice with text. */
    public boolean isMaskViewNotEmpty() {
        return maskView != null && maskView.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(maskView.getText());
    }

    // ------------------------------------------------------------------ location sharing

    public boolean isLocationSharing() {
        return LocationManager3D.getInstance().isSharing(mConversationType, mTargetId);
    }

    /** Asks whether to stop sharing the location; leaving the chat ends it. */
    public void showQuitLocationSharingDialog(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.rc_real_time_location_quit_hint)
                .setPositiveButton(R.string.rc_confirm, (dialog, which) -> {
                    // Leaving the chat ends the sharing, so the activity finishes right after.
                    LocationManager3D.getInstance().quitLocationSharing();
                    activity.finish();
                })
                .setNegativeButton(R.string.rc_cancel, null)
                .show();
    }

    // ------------------------------------------------------------------ waiting

    public void showLoading() {
        // Does nothing when detached or when a dialog is already showing, so repeated calls show
        // only one dialog.
        if (getContext() == null || (loadingDialog != null && loadingDialog.isShowing())) {
            return;
        }
        ProgressBar progress = new ProgressBar(getContext());
        progress.setPadding(dp(24), dp(24), dp(24), dp(24));
        // Not cancelable, so back cannot close it; only cancelLoading does.
        loadingDialog = new AlertDialog.Builder(getContext()).setView(progress).setCancelable(false).create();
        loadingDialog.show();
    }

    public void cancelLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            // Cleared so the next showLoading builds a new dialog.
            loadingDialog = null;
        }
    }

    // ------------------------------------------------------------------ results for the input

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (mRongExtension != null) {
            // Forwarded so that the input's plugins receive the results of the screens and
            // permission requests they started.
            mRongExtension.onActivityPluginResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mRongExtension != null) {
            mRongExtension.onRequestPermissionResult(requestCode, permissions, grantResults);
        }
    }

    /** A received voice message ended: the next one not heard yet plays. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.PlayAudioEvent event) {
        if (!event.continuously || mAdapter == null || !isAdded()) {
            return;
        }
        // Walks the list in order and sets the flag at the voice message that just ended. The
        // first received voice message after it that has a status and was not listened to plays,
        // and the walk stops there. If the ended message is not in the list, nothing plays.
        boolean after = false;
        for (UiMessage uiMessage : mAdapter.getData()) {
            if (uiMessage.getMessageId() == event.messageId) {
                after = true;
                continue;
            }
            Message message = uiMessage.getMessage();
            if (after && message.getContent() instanceof VoiceMessage
                    && message.getMessageDirection() == Message.MessageDirection.RECEIVE
                    && message.getReceivedStatus() != null && !message.getReceivedStatus().isListened()) {
                VoiceMessageItemProvider.play(mList, uiMessage, this);
                return;
            }
        }
    }
}
