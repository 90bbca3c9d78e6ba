/*
 * Lists the URLs carried by messages of one object name in one conversation and lets the user open
 * a link or jump to its message. The conversation id and type come from the intent. Then a single
 * history query fetches up to GET_MESSAGE_COUNT matching messages and hands them to
 * HistoryOgUrlListAdapter; an empty result or an error shows the empty container instead of the
 * list. A tap opens the URL through RouteUtils, and a long press opens a bottom menu whose single
 * entry opens the conversation at that message.
 */
package cn.rongcloud.rce.kit.ui.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.IconBackgroundView;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.chat.apdapter.HistoryOgUrlListAdapter;
import cn.rongcloud.widget.NoDoubleClickListener;
import cn.rongcloud.widget.dialog.BottomMenuDialogNew;

import io.rong.imkit.utils.RouteUtils;
import io.rong.imlib.RongCommonDefine;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 会话消息：历史链接
 */
public class HistoryOgUrlListActivity extends BaseActivity {
    /**
     * Upper bound for the single query; there is no paging, so matches beyond 500 are never
     * listed.
     */
    private static final int GET_MESSAGE_COUNT = 500;

    private String mTargetId;
    private Conversation.ConversationType mConversationType;

    private RecyclerView rvOrgUrlList;
    private HistoryOgUrlListAdapter orgUrlAdapter;
    private ArrayList<String> mObjectNames;
    private LinearLayout emptyContainer;


    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        setContentView(R.layout.activity_history_org_url_list);
        // Intent data is read first because the query in initData needs the id and type. initView
        // must come before initData because the query callback writes into the list, the adapter
        // and the empty container.
        initIntentData();
        initView();
        initData();
    }

    private void initView() {
        rvOrgUrlList = findViewById(R.id.rv_org_url_list);
        emptyContainer = findViewById(R.id.empty_container);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        rvOrgUrlList.setLayoutManager(linearLayoutManager);

        orgUrlAdapter = new HistoryOgUrlListAdapter(this);
        orgUrlAdapter.setEmptyView(R.layout.view_chat_tab_file_empty);
        rvOrgUrlList.setAdapter(orgUrlAdapter);

        orgUrlAdapter.setOnItemClickListener(new HistoryOgUrlListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(String url) {
                RouteUtils.routeToActionView(HistoryOgUrlListActivity.this, url, "");
            }

            @Override
            public void onLongClick(final Message message) {
                showBottomDialog(message);
            }
        });
    }

    /**
     * 读取会话参数
     */
    private void initIntentData() {
        Intent intent = getIntent();
        // Both fields are null when the activity is first created, so the intent extras are read
        // at that point.
        if (mTargetId == null) {
            mTargetId = intent.getStringExtra(CommonConstant.ConversationConst.TARGET_ID);
        }
        if (mConversationType == null) {
            String conversationType = intent.getStringExtra(CommonConstant.ConversationConst.CONVERSATION_TYPE);
            if (conversationType != null) {
                // Upper-casing with Locale.US lets lowercase names resolve on any device locale; a
                // string matching no constant makes valueOf throw IllegalArgumentException.
                mConversationType = Conversation.ConversationType.valueOf(conversationType.toUpperCase(Locale.US));
            }
        }
    }

    private void initData() {
        mObjectNames = new ArrayList<>();
        // The query returns only messages whose object name appears in this list.
        mObjectNames.add("SK:OgUrlMsg");
        // Asks for at most 500 messages, starting from timestamp 0 in the FRONT direction; the
        // call is asynchronous, and results arrive in the callback below.
        RongIMClient.getInstance().getHistoryMessages(mConversationType, mTargetId, mObjectNames
                , 0L, GET_MESSAGE_COUNT, RongCommonDefine.GetMessageDirection.FRONT
                , new RongIMClient.ResultCallback<List<Message>>() {
                    @Override
                    public void onSuccess(List<Message> messageList) {
                        // A null or empty list and onError both hide the list and show the empty
                        // container, so a failed query looks the same as a conversation with no
                        // matches.
                        if (messageList != null && !messageList.isEmpty()) {
                            rvOrgUrlList.setVisibility(View.VISIBLE);
                            emptyContainer.setVisibility(View.GONE);
                            orgUrlAdapter.addOgUrlData(messageList);
                        } else {
                            rvOrgUrlList.setVisibility(View.GONE);
                            emptyContainer.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onError(RongIMClient.ErrorCode e) {
                        rvOrgUrlList.setVisibility(View.GONE);
                        emptyContainer.setVisibility(View.VISIBLE);
                    }
                });
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        View rootView = actionBar.setActionBar(R.layout.common_actionbar_option_text);
        IconBackgroundView backButton = rootView.findViewById(R.id.ibtn_back);
        TextView titleTv = rootView.findViewById(R.id.tv_title);
        titleTv.setText(R.string.rce_title_org_url);
        backButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                finish();
            }
        });
    }

    private void showBottomDialog(final io.rong.imlib.model.Message message) {
        List<BottomMenuDialogNew.ButtonInfo> buttonInfoList = new ArrayList<>();
        // The menu has only this one button, so position 0 is the only case that does anything.
        BottomMenuDialogNew.ButtonInfo deleteButton = new BottomMenuDialogNew.ButtonInfo(0
                , getResources().getString(cn.rongcloud.common.R.string.comm_locate_to_message));
        buttonInfoList.add(deleteButton);

        BottomMenuDialogNew bottomMenuDialogNew = new BottomMenuDialogNew(this, buttonInfoList, new BottomMenuDialogNew.BottomDialogListener() {
            @Override
            public void onItemClick(BottomMenuDialogNew.ButtonInfo buttonInfo, int position) {
                switch (position) {
                    case 0:
                        // Opens the pressed message's own conversation, positioned at its sent
                        // time; the type and target come from the message rather than from this
                        // screen's fields.
                        RouteUtils.routeToConversationActivity(HistoryOgUrlListActivity.this
                                , message.getConversationType(), message.getTargetId()
                                , message.getSentTime(), null);
                        break;

                    default:
                        break;
                }
            }

            @Override
            public void dismiss() {
            }
        });
        // Tapping outside closes the menu without any action, and the dismiss callback above does
        // nothing either.
        bottomMenuDialogNew.setCanceledOnTouchOutside(true);
        bottomMenuDialogNew.setButtonGravity(Gravity.CENTER);
        bottomMenuDialogNew.show();
    }
}
