/*
 * Shows a group message's read and unread member lists. createApp checks the intent message,
 * builds both tabs with empty lists, and then asks RongIMClient for the stored copy of the
 * message. Either way that lookup ends, loadMembers fetches the group members through GroupTask.
 * splitMembers then files each member against the message's read-receipt map and calls showTab
 * again. showTab redraws the counts and colours from readMembers, unreadMembers and showRead, so
 * the tab the user picked stays selected after the data arrives.
 */
package cn.rongcloud.rce.kit.ui.chat;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.rce.kit.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import io.rong.imkit.model.GroupMemberInfo;
import io.rong.imkit.rcelib.GroupTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.ReadReceiptInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Who has read a group message that asked for read receipts, and who has not. Opened with the sent
 * Message in the CommonConstant.ConversationConst.MESSAGE extra; the message is read again from the local store so the answers
 * that came in meanwhile count. Members are the group's members without the sender; the read tab
 * lists them in the order they read the message.
 */
public class ReadReceiptDetailActivity extends BaseActivity {

    private Message message;
    private TextView readTab;
    private TextView unreadTab;
    private View emptyView;
    private final List<GroupMemberInfo> readMembers = new ArrayList<>();
    private final List<GroupMemberInfo> unreadMembers = new ArrayList<>();
    private final MemberAdapter adapter = new MemberAdapter();
    /**
     * Which tab is on screen; splitMembers reads it so refreshing the data does not switch tabs.
     */
    private boolean showRead = false;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        message = getIntent().getParcelableExtra(CommonConstant.ConversationConst.MESSAGE);
        // Read receipts are only listed for groups; any other conversation, or a missing extra,
        // closes the screen before a layout is set.
        if (message == null || message.getConversationType() != Conversation.ConversationType.GROUP) {
            finish();
            return;
        }
        setContentView(R.layout.rce_activity_read_receipt_detail);
        readTab = findViewById(R.id.tab_read);
        unreadTab = findViewById(R.id.tab_unread);
        emptyView = findViewById(R.id.empty_container);
        RecyclerView recyclerView = findViewById(R.id.rv_read_receipt_members);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        readTab.setOnClickListener(v -> showTab(true));
        unreadTab.setOnClickListener(v -> showTab(false));
        // Draws the unread tab at once with both counts at 0 and the empty view showing, until the
        // members arrive.
        showTab(false);
        RongIMClient.getInstance().getMessage(message.getMessageId(), new RongIMClient.ResultCallback<Message>() {
            @Override
            public void onSuccess(Message latest) {
                if (latest != null) {
                    message = latest;
                }
                // A null result keeps the message from the intent, so the lists can still be built
                // from its older receipt data.
                runOnUiThread(() -> loadMembers());
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                // On a failed lookup the intent's copy of the message is used rather than leaving
                // the screen empty.
                runOnUiThread(() -> loadMembers());
            }
        });
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        actionBar.setTitle(R.string.rce_read_receipt_detail_title);
    }

    private void loadMembers() {
        // The lookup is asynchronous, so the screen may already be closing; in that case no member
        // request is started.
        if (isFinishing()) {
            return;
        }
        GroupTask.getInstance().getGroupMemberList(message.getTargetId(), new SimpleResultCallback<List<GroupMemberInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<GroupMemberInfo> members) {
                splitMembers(members);
            }
        });
    }

    private void splitMembers(List<GroupMemberInfo> members) {
        readMembers.clear();
        unreadMembers.clear();
        ReadReceiptInfo info = message.getReadReceiptInfo();
        // Keys are the ids of members who answered, and values are read times. A missing receipt
        // info yields an empty map, so every member counts as unread.
        final Map<String, Long> readTimes = info == null || info.getRespondUserIdList() == null
                ? new HashMap<>() : info.getRespondUserIdList();
        String senderId = message.getSenderUserId();
        if (members != null) {
            for (GroupMemberInfo member : members) {
                // Null entries are skipped. The sender is left out of both lists, so the counts
                // cover recipients only.
                if (member == null || TextUtils.equals(member.getMemberId(), senderId)) {
                    continue;
                }
                if (readTimes.containsKey(member.getMemberId())) {
                    readMembers.add(member);
                } else {
                    unreadMembers.add(member);
                }
            }
        }
        // Earliest reader first: with read times 200 for A and 100 for B, B is listed before A. A
        // member without a time sorts as 0, at the top.
        Collections.sort(readMembers, (a, b) -> Long.compare(timeOf(readTimes, a), timeOf(readTimes, b)));
        showTab(showRead);
    }

    private static long timeOf(Map<String, Long> readTimes, GroupMemberInfo member) {
        Long time = readTimes.get(member.getMemberId());
        // Returns 0 when the map has no time for the member.
        return time == null ? 0 : time;
    }

    private void showTab(boolean read) {
        showRead = read;
        // The counts are re-read on each call, so they change as soon as splitMembers has refilled
        // the lists.
        readTab.setText(getString(R.string.rce_read_receipt_private_read) + " " + readMembers.size());
        unreadTab.setText(getString(R.string.rce_read_receipt_private_unread) + " " + unreadMembers.size());
        int selected = ContextCompat.getColor(this, R.color.qf_color_0088ff);
        int normal = ContextCompat.getColor(this, R.color.color_normal_text);
        readTab.setTextColor(read ? selected : normal);
        unreadTab.setTextColor(read ? normal : selected);
        adapter.setMembers(read ? readMembers : unreadMembers);
        // The empty view depends on the list of the selected tab only, not on the other tab.
        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
    }

    private static class MemberAdapter extends RecyclerView.Adapter<MemberViewHolder> {
        private final List<GroupMemberInfo> members = new ArrayList<>();

        void setMembers(List<GroupMemberInfo> list) {
            members.clear();
            // Copies into the adapter's own list, so clearing readMembers or unreadMembers in
            // splitMembers does not change what the RecyclerView is showing until the next
            // setMembers.
            members.addAll(list);
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public MemberViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.rce_item_read_receipt_member, parent, false);
            return new MemberViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MemberViewHolder holder, int position) {
            GroupMemberInfo member = members.get(position);
            String alias = member.getAlias();
            // The alias, when set, wins over the member's name.
            holder.name.setText(TextUtils.isEmpty(alias) ? member.getName() : alias);
            String portraitUrl = member.getPortraitUrl();
            Glide.with(holder.portrait)
                    .load(TextUtils.isEmpty(portraitUrl) ? null : portraitUrl)
                    .apply(RequestOptions.circleCropTransform()
                            .placeholder(R.drawable.comm_default_portrait)
                            .error(R.drawable.comm_default_portrait))
                    .into(holder.portrait);
        }

        @Override
        public int getItemCount() {
            return members.size();
        }
    }

    private static class MemberViewHolder extends RecyclerView.ViewHolder {
        final ImageView portrait;
        final TextView name;

        MemberViewHolder(View itemView) {
            super(itemView);
            portrait = itemView.findViewById(R.id.iv_portrait);
            name = itemView.findViewById(R.id.tv_name);
        }
    }
}
