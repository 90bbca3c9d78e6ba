/*
 * Lets the user pick group members to mention, or mention everyone, and returns the choice to the
 * caller through setResult. Members load asynchronously from the group info cache, leaving out the
 * current user. Tapping a row calls toggleSelect, which keeps the selection id set, the UserInfo
 * map, the avatar strip, the count text and the list's bottom margin in step. The screen can close
 * with the all-members flag set to true, with the confirmed selection as a UserInfo list, or with
 * a single user picked through GroupMemberSearchActivity. Every result carries the ALL_MEMBER
 * extra.
 */
package cn.rongcloud.rce.kit.ui.chat;

import cn.rongcloud.common.IntentRequestCode;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.ScreenUtil;
import cn.rongcloud.common.ClickableHorizontalScrollView;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.IconBackgroundView;
import cn.rongcloud.common.util.SpanUtils;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.search.newSearch.GroupMemberSearchActivity;
import cn.rongcloud.utils.GsonUtil;
import cn.rongcloud.widget.GroupChatSelectedMemberLayout;
import cn.rongcloud.widget.NoDoubleClickListener;

import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.feature.jobtag.widget.JobTagViewOther;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.GroupMemberInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.DefaultPortraitGenerate;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChatMentionActivity extends BaseActivity implements NoDoubleClickListener {
    /**
     * Used as the group id both for loading members and for the search screen.
     */
    private String targetId;
    /**
     * Filled once in the group info callback. The adapter reads this list directly.
     */
    private List<GroupMemberInfo> memberInfoList = new ArrayList<GroupMemberInfo>();
    private ListAdapter adapter;
    /**
     * Stays null until group info arrives, which is why getView checks it before showing admin
     * tags.
     */
    private GroupInfo groupInfo;

    private TextView allMembersText;


    private CardView cardViewContainer;        // 选中的状态父类布局
    private ClickableHorizontalScrollView hsvMemberContainer;
    private GroupChatSelectedMemberLayout llMemberContainer;       // 选中的状态头像列表布局
    private TextView tvMemberMum;               // 已选择人数提示布局
    private LinearLayout llContainer;
    private Button btnSure;
    /**
     * Kept in step with selectedMembers: this set answers membership checks, and the map holds the
     * UserInfo to return. Insertion order means the returned list follows tap order; deselecting a
     * member and selecting them again moves them to the end.
     */
    private final Set<String> selectedMemberIds = new LinkedHashSet<>();
    private final Map<String, UserInfo> selectedMembers = new LinkedHashMap<>();


    @Override
    protected void createApp(Bundle savedInstanceState) {
        targetId = getIntent().getStringExtra(CommonConstant.ConversationConst.TARGET_ID);
        setContentView(R.layout.rce_activity_mention_list);
        // The search bar is hidden by default in the layout and made visible here so members can
        // be searched by name.
        findViewById(R.id.lly_actionbar_search).setVisibility(View.VISIBLE);

        findViewById(R.id.lly_actionbar_search).setOnClickListener(this);
        RelativeLayout allMembers = findViewById(R.id.rce_rl_allMembers);
        cardViewContainer = findViewById(R.id.cardViewMentionContainer);
        // 成员展示View
        tvMemberMum = findViewById(R.id.tv_member_num);
        tvMemberMum = findViewById(R.id.tv_member_num);
        hsvMemberContainer = findViewById(R.id.hsv_selected_members);
        hsvMemberContainer.setClickable(true);
        hsvMemberContainer.setOnClickListener(this);
        llContainer = findViewById(R.id.ll_container);
        llMemberContainer = findViewById(R.id.ll_member_container_child);
        btnSure = findViewById(R.id.btnSure);
        btnSure.setOnClickListener(this);
        allMembersText = findViewById(R.id.rce_title);
        allMembersText.setText(getResources().getString(R.string.rce_mention_all_member));
        allMembers.setOnClickListener(this);
        ListView mNormalList = findViewById(R.id.rce_mention_list);
        adapter = new ListAdapter();
        mNormalList.setAdapter(adapter);
        // Loads the group asynchronously and skips the entry whose id matches the signed-in user,
        // so a user cannot mention themselves.
        UserDataCacheManager.getInstance().getGroupInfo(targetId, new SimpleResultCallback<GroupInfo>() {
            @Override
            public void onSuccessOnUiThread(GroupInfo groupInfo) {
                ChatMentionActivity.this.groupInfo = groupInfo;
                List<GroupMemberInfo> members = groupInfo.getMembers();
                if (members != null) {
                    for (GroupMemberInfo member : members) {
                        if (!member.getMemberId().equals(CacheTask.getInstance().getUserId())) {
                            memberInfoList.add(member);
                        }
                    }
                }
                // Runs even when the member list is null, so the list simply stays empty.
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        View customView = actionBar.setActionBar(R.layout.common_actionbar_option_text);
        IconBackgroundView ibtnBack = customView.findViewById(R.id.ibtn_back);
        TextView title = customView.findViewById(R.id.tv_title);
        title.setText(R.string.rce_select_mention_title);

        ibtnBack.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result from the member search is handled; cancelled or other request codes
        // leave this screen open.
        if (resultCode == RESULT_OK){
            switch (requestCode) {
                case IntentRequestCode.SELECT_CONTACT:
                    if (data != null){
                        // The single picked user is wrapped in a list so the caller receives the
                        // same extras as from the confirm button.
                        UserInfo u_info = data.getParcelableExtra(CommonConstant.ContactConst.USER_INFO);
                        Log.d(TAG, "@某人onActivityResult: "+ GsonUtil.getInstance().objToJson(u_info));
                        // The flag from the search screen is passed on as is and defaults to
                        // false.
                        boolean isAllMember = data.getBooleanExtra(CommonConstant.ContactConst.ALL_MEMBER, false);

                        List<UserInfo> users = new ArrayList<>();
                        users.add(u_info);
                        Intent intent = new Intent();
                        intent.putExtra(CommonConstant.ContactConst.ALL_MEMBER, isAllMember);
                        intent.putParcelableArrayListExtra(CommonConstant.ContactConst.USER_INFO_LIST, (ArrayList<? extends Parcelable>) users);
                        setResult(RESULT_OK, intent);
                        finish();
                        overridePendingTransition(cn.rongcloud.common.R.anim.dialog_bottom_in, cn.rongcloud.common.R.anim.dialog_bottom_out);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onNoDoubleClick(View v) {
        int i = v.getId();
        if (i == R.id.iv_back) {
            finish();
            overridePendingTransition(cn.rongcloud.common.R.anim.dialog_bottom_in, cn.rongcloud.common.R.anim.dialog_bottom_out);

        } else if (i == R.id.lly_actionbar_search) {
            Intent intent = new Intent(this, GroupMemberSearchActivity.class);
            // The search screen reads the group from this literal "groupId" key.
            intent.putExtra("groupId", targetId);
            startActivityForResult(intent, IntentRequestCode.SELECT_CONTACT);

        } else if (i == R.id.rce_rl_allMembers) {
            Intent intent = new Intent();
            intent.putExtra(CommonConstant.ContactConst.ALL_MEMBER, true);
            setResult(RESULT_OK, intent);
            finish();
            overridePendingTransition(cn.rongcloud.common.R.anim.dialog_bottom_in, cn.rongcloud.common.R.anim.dialog_bottom_out);
        } else if (i == R.id.btnSure) {
            Intent intent = new Intent();
            intent.putExtra(CommonConstant.ContactConst.ALL_MEMBER, false);
            intent.putParcelableArrayListExtra(CommonConstant.ContactConst.USER_INFO_LIST, getSelectedMembers());
            setResult(RESULT_OK, intent);
            finish();
            overridePendingTransition(cn.rongcloud.common.R.anim.dialog_bottom_in, cn.rongcloud.common.R.anim.dialog_bottom_out);
        }
    }

    /**
     * Rebuilds the count label from scratch. With count 0 it reads "已选择" alone; with count 3 it
     * reads "已选择 3 人", with the number in blue between two dark segments.
     */
    protected void updateMemberCountView() {
        int count = selectedMemberIds.size();

        SpanUtils builder = SpanUtils.with(tvMemberMum)
                .append("已选择")
                .setForegroundColor(Color.parseColor("#2c2c2e"));

        if (count > 0) {
            builder.append(" " + count)
                    .setForegroundColor(Color.parseColor("#0088ff"))
                    .append(" 人")
                    .setForegroundColor(Color.parseColor("#2c2c2e"));
        }

        // 构建并应用拼接好的文本
        builder.create();
    }


    /**
     * Caches the row's child views on the recycled convertView so getView avoids repeated
     * findViewById calls.
     */
    private static class ViewHolder {
        ImageView itemIcon;
        TextView itemTitle;
        RadioButton rbSelect;
        TextView adminTag;
        JobTagViewOther jobTagOther;
        View rceDivider;
        View itemView;
    }

    /**
     * 切换选中状态
     */
    private void toggleSelect(GroupMemberInfo memberInfo) {
        // Members with no id cannot be tracked in the set, so the tap is ignored.
        if (memberInfo == null || TextUtils.isEmpty(memberInfo.getMemberId())) return;
        
        final String userId = memberInfo.getMemberId();
        
        if (selectedMemberIds.contains(userId)) {
            // 移除选择
            selectedMemberIds.remove(userId);
            selectedMembers.remove(userId);
            // The strip is updated only while the card is visible. The scroll offset is saved
            // before removing an avatar because the content width shrinks. When the last avatar is
            // removed, the card hides and the list margin shrinks.
            if (cardViewContainer.getVisibility() == View.VISIBLE) {
                // 记录移除前滚动位置
                int beforeScroll = hsvMemberContainer.getScrollX();
                // 移除 Avatar
                llMemberContainer.removeAvatar(memberInfo);
                // 恢复滚动位置（移除后）
                restoreScrollAfterRemove(hsvMemberContainer, beforeScroll);
                updateMemberCountView();
                if (llMemberContainer.getRecentContactModelList().isEmpty()) {
                    cardViewContainer.setVisibility(View.GONE);
                    changeContainerMarginBottom();
                    }
                }

        } else {
        // 添加选择
        selectedMemberIds.add(userId);
        // 构造 UserInfo 对象
        UserInfo userInfo = new UserInfo(
                userId,
                memberInfo.getName(),
                TextUtils.isEmpty(memberInfo.getPortraitUrl()) ? Uri.EMPTY : Uri.parse(memberInfo.getPortraitUrl())
        );
        // The portrait is usually already filled in, because getView writes a generated default
        // back into memberInfo before the row can be tapped. Uri.EMPTY covers the case where it is
        // still empty.
        selectedMembers.put(userId, userInfo);
        // 添加到UI
        llMemberContainer.addAvatar(memberInfo);
        // The first selection reveals the card, and the list margin grows to make room for it.
        if (cardViewContainer.getVisibility() == View.GONE) {
            cardViewContainer.setVisibility(View.VISIBLE);
            changeContainerMarginBottom();
        }
        updateMemberCountView();
        // New avatars are added at the right end, so the strip scrolls there to show the latest
        // pick.
        scrollToRightSmooth(hsvMemberContainer);
        
        }
        // Rebinds the rows so each radio button reflects isSelected.
        adapter.notifyDataSetChanged();
    }
    /**
     * Posted to run after the visibility change. It sets a 122dp bottom margin while the card is
     * visible and 10dp when it is gone. The cast assumes llContainer sits inside a RelativeLayout.
     */
    public void changeContainerMarginBottom() {
        if (llContainer == null || cardViewContainer == null) return;

        llContainer.post(new Runnable() {
            @Override
            public void run() {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) llContainer.getLayoutParams();
                if (cardViewContainer.getVisibility() == View.VISIBLE) {
                    // 显示时，底部122dp
                    params.bottomMargin = ScreenUtil.dip2px(ChatMentionActivity.this, 122);
                } else if (cardViewContainer.getVisibility() == View.GONE) {
                    // 隐藏时，底部10dp
                    params.bottomMargin = ScreenUtil.dip2px(ChatMentionActivity.this, 10);
                }
                llContainer.setLayoutParams(params);
            }
        });
    }

    private class ListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return memberInfoList.size();
        }

        @Override
        public Object getItem(int position) {
            return memberInfoList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Inflates a row only when there is no recycled view; otherwise it reuses the holder
            // stored in the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.rce_normal_list_item, null);
                viewHolder = new ViewHolder();
                viewHolder.itemIcon = convertView.findViewById(R.id.rce_portrait);
                viewHolder.itemTitle = convertView.findViewById(R.id.rce_title);
                viewHolder.rbSelect = convertView.findViewById(R.id.rb_select);
                viewHolder.adminTag = convertView.findViewById(R.id.rce_group_mentionlist_admin_tag);
                viewHolder.jobTagOther = convertView.findViewById(R.id.job_tag_view_other);
                viewHolder.rceDivider = convertView.findViewById(R.id.rce_divider);
                viewHolder.itemView = convertView;
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            GroupMemberInfo memberInfo = memberInfoList.get(position);
            String portraitUri = memberInfo.getPortraitUrl();
            // The generated default is stored back on the member, so later binds and the UserInfo
            // built in toggleSelect use the same portrait.
            if (TextUtils.isEmpty(portraitUri)) {
                portraitUri = DefaultPortraitGenerate.generateDefaultAvatar(memberInfo);
                // 设置新头像URL
                memberInfo.setPortraitUrl(portraitUri);
            }

            GlideKitImageEngine.getInstance().loadCirclePortraitImage(viewHolder.itemIcon.getContext(), portraitUri, viewHolder.itemIcon);
            // Shows the admin tag only for the member whose id matches the group's manager id.
            if (groupInfo != null && groupInfo.getManagerId().equals(memberInfo.getMemberId())) {
                viewHolder.adminTag.setVisibility(View.VISIBLE);
            } else {
                viewHolder.adminTag.setVisibility(View.GONE);
            }

            viewHolder.itemTitle.setText(memberInfo.getName());

            // Cache-only lookup. When the staff info is not cached, the job tag view is hidden.
            StaffInfo staffInfo = UserDataCacheManager.getInstance().getStaffInfoOnlyCache(memberInfo.getMemberId(), false);
            if(staffInfo != null){
                viewHolder.jobTagOther.setVisibility(View.VISIBLE);
                viewHolder.jobTagOther.refreshList(memberInfo.getMemberId(), staffInfo.getJob_tags());
            } else {
                viewHolder.jobTagOther.setVisibility(View.GONE);
            }

            // Guards layouts that have no radio button.
            if (viewHolder.rbSelect != null) {
                viewHolder.rbSelect.setVisibility(View.VISIBLE);
                // 设置选中状态
                viewHolder.rbSelect.setChecked(isSelected(memberInfo.getMemberId()));

                // 让整个 item 响应点击
                viewHolder.rbSelect.setClickable(false);
                // With the radio button neither clickable nor focusable, taps fall through to the
                // row listener, so toggleSelect is the only place where selection changes.
                viewHolder.rbSelect.setFocusable(false);
            }

            // 切换背景和分割线的绘制
            if (position == getCount() - 1) {
                // 最后一项
                viewHolder.itemView.setBackgroundResource(R.drawable.bg_ffffff_bottom_16);
                viewHolder.rceDivider.setVisibility(View.GONE); // 隐藏分割线
            } else {
                // 其他项
                viewHolder.itemView.setBackground(null);
                // Both branches set the background and divider, because a recycled view may still
                // carry the last-row styling from an earlier position.
                viewHolder.rceDivider.setVisibility(View.VISIBLE); // 显示分割线
            }

            // 设置 item 点击事件
            viewHolder.itemView.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    // The listener is recreated on every bind and captures this position's member,
                    // so recycled rows toggle the correct member.
                    toggleSelect(memberInfo);
                }
            });

            return convertView;
        }
    }


    // 恢复滚动位置（移除时）
    private void restoreScrollAfterRemove(HorizontalScrollView hsv, int prevScroll) {
        // Posted so that widths reflect the layout after the avatar is removed. The old offset is
        // clamped to the new range. For example, a previous scroll of 300 with content width 500
        // and view width 400 gives a maximum of 100, so the view scrolls to 100.
        if (hsv == null || hsv.getChildCount() == 0) return;
        hsv.post(() -> {
            int width = hsv.getChildAt(0).getWidth();
            int maxScrollX = Math.max(0, width - hsv.getWidth());
            int target = Math.max(0, prevScroll);
            if (target > maxScrollX) target = maxScrollX;
            hsv.scrollTo(target, 0);
        });
    }


    private void onSelectionChanged() {
        if (selectedMemberIds.isEmpty()) {
            cardViewContainer.setVisibility(View.GONE);
        } else {
            cardViewContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posted so that the newly added avatar's width is counted. For example, content width 900 in
     * a 360 view scrolls to 540; content narrower than the view scrolls to 0.
     */
    private void scrollToRightSmooth(HorizontalScrollView hsv) {
        if (hsv == null || hsv.getChildCount() == 0) return;
        hsv.post(() -> {
            // 滚到最右侧
            int width = hsv.getChildAt(0).getWidth();
            int maxScrollX = Math.max(0, width - hsv.getWidth());
            hsv.smoothScrollTo(maxScrollX, 0);
        });
    }


    /**
     * Returns a new list of the selected UserInfo values in insertion order, which is the
     * parcelable list that the confirm result carries.
     */
    public ArrayList<? extends Parcelable> getSelectedMembers() {
        return new ArrayList<>(selectedMembers.values());
    }

    /**
     * Null-safe, so a member without an id shows as unselected.
     */
    public boolean isSelected(String userId) {
        return userId != null && selectedMemberIds.contains(userId);
    }

}
