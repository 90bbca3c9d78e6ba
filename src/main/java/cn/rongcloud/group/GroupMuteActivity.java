/*
 * Shows and edits a group's mute settings: an all-mute switch, a whitelist row and a blacklist
 * row, each with member avatars followed by an add icon and a remove icon. createApp reads the
 * group id, builds the switch and both rows, then loads group info from the cache;
 * configUIWithGroupInfo sets the switch and calls addMembersToList, which fetches members and
 * fills the shared whitelist and blacklist fields and avatars. Tapping an icon or a row title
 * opens GroupMemberListMuteActivity, and an OK result rebuilds both rows and reloads everything.
 * Toggling the switch asks GroupTask to change the group status, then reshapes the rows on success
 * or flips the switch back on failure.
 */
package cn.rongcloud.group;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.IntentRequestCode;
import cn.rongcloud.contact.R;
import cn.rongcloud.group.search.activities.GroupMemberListMuteActivity;
import cn.rongcloud.widget.ListItemSwitchButton;
import cn.rongcloud.widget.ListItemTextView;
import cn.rongcloud.widget.NoDoubleClickListener;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.config.RongConfigCenter;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.GroupMemberInfo;
import io.rong.imkit.model.imenum.GroupMemberMuteStatus;
import io.rong.imkit.model.imenum.GroupMuteStatus;
import io.rong.imkit.model.imenum.MemberMuteStatusType;
import io.rong.imkit.rcelib.BooleanResultCallback;
import io.rong.imkit.rcelib.Callback;
import io.rong.imkit.rcelib.DefaultPortraitGenerate;
import io.rong.imkit.rcelib.GroupTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imkit.utils.RongUtils;

import java.util.ArrayList;
import java.util.List;

/** * ### 功能描述 ### 群禁言类。本类功能展示群禁言信息。 */
@SuppressWarnings("NewApi")
public class GroupMuteActivity extends BaseActivity implements NoDoubleClickListener {
    private static final String TAG = "GroupMuteActivity";

    /**
     * Read once from the launching intent. It is passed to every GroupTask call and put as
     * TARGET_ID in every intent this screen starts.
     */
    private String groupId;
    private ListItemTextView whiteListTitle, blackListTitle;
    private LinearLayout whiteListContainer, blackListContainer, layoutBlackList;

    /**
     * size and padding are pixel values set by initParams and read by every icon and avatar
     * layout, so initParams must run before any row is built. memberCount is overwritten on each
     * member fetch.
     */
    private int padding, sideInset, size, memberCount;
    private ImageView whiteListAddImageView, whiteListRemoveImageView,
            blackListAddImageView, blackListRemoveImageView;
    /**
     * Cap on avatars per row. Both row builders set it to 5 before any fetch reads it, so a row
     * never holds more than 5 avatars plus its two icons, which is the seven slots initParams
     * divides the width into.
     */
    private int displayGroupMemberCount;
    private ListItemSwitchButton allMuteSwitch;
    /**
     * These lists hold every member with that mute status from the latest fetch, not only the ones
     * drawn. addMembersToList clears and refills them each time, and their size drives icon
     * visibility and title clickability.
     */
    private List<GroupMemberInfo> whiteListMemberList = new ArrayList<>();
    private List<GroupMemberInfo> blackListMemberList = new ArrayList<>();

    private GroupInfo groupInfo;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        setContentView(R.layout.rce_module_activity_group_mute);
        groupId = this.getIntent().getStringExtra(CommonConstant.ContactConst.GROUP_ID);
        initViews();
        initGroupInfo();
    }

    /**
     * Looks up the group through the shared cache. runOnUiThread is needed because the callback
     * may arrive on another thread and configUIWithGroupInfo touches views. On failure nothing
     * happens, so the rows keep only their icons and the switch keeps its default state.
     */
    private void initGroupInfo() {
        UserDataCacheManager.getInstance().getGroupInfo(groupId, new Callback<GroupInfo>() {
            @Override
            public void onSuccess(GroupInfo info) {
                runOnUiThread(() -> configUIWithGroupInfo(info));
            }

            @Override
            public void onFail(RceErrorCode errorCode) {
            }
        });
    }

    /**
     * initParams runs before the two row builders because they read size and padding. The switch
     * setup does not depend on it.
     */
    private void initViews() {
        initGroupMuteStatusView();
        initParams();
        initWhiteListMembersView();
        initBlackListMembersView();
    }

    private void initParams() {
        // getDimension returns pixels as a float, and the int casts drop any fraction.
        size = (int) getResources().getDimension(R.dimen.rce_dimen_size_36);
        sideInset = (int) getResources().getDimension(R.dimen.rce_dimen_size_30);
        // Right margin for every item in a list row, so that seven items fill the width left after
        // two side insets. For example, a 1080 px screen with sideInset = 45 and size = 54 gives
        // (1080 - 90) / 7 - 54 = 141 - 54 = 87 px.
        padding = (RongUtils.getScreenWidth() - sideInset * 2) / 7 - size;
    }

    /**
     * The container gets the add icon first, then the remove icon. addMembersToList later inserts
     * avatars at indexes 0 to 4, so avatars come before the icons. Each call creates new icon
     * views and replaces the fields, so callers empty the container first. The title's clicks go
     * to this activity's onNoDoubleClick.
     */
    private void initWhiteListMembersView() {
        whiteListTitle = findViewById(R.id.whiteListTitle);
        whiteListContainer = findViewById(R.id.whiteListContainer);
        whiteListTitle.setOnClickListener(this);

        whiteListAddImageView = new ImageView(this);
        whiteListAddImageView.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // The fetched member list is not used. The picker opens only after the fetch
                // succeeds.
                GroupTask.getInstance().getGroupMemberList(groupId, new SimpleResultCallback<List<GroupMemberInfo>>() {
                    @Override
                    public void onSuccessOnUiThread(List<GroupMemberInfo> groupMemberInfos) {
                        Intent intent = new Intent(GroupMuteActivity.this, GroupMemberListMuteActivity.class);
                        intent.putExtra(CommonConstant.ConversationConst.TARGET_ID, groupId);
                        intent.putExtra(CommonConstant.ContactConst.IS_SELECT, true);
                        // REMOVED false with IS_SELECT true opens the picker in add mode for the
                        // whitelist. The remove icon below sends the same extras but with REMOVED
                        // true.
                        intent.putExtra(CommonConstant.ContactConst.REMOVED, false);
                        intent.putExtra(CommonConstant.ContactConst.GROUP_MUTE_TYPE, MemberMuteStatusType.WHITE.getValue());
                        startActivityForResult(intent, IntentRequestCode.GROUP_SELECT_MUTE_LIST);
                    }
                });
            }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        // Only a right margin is set. The remove icon, which is always last, gets lp1 with no
        // margin.
        lp.setMargins(0, 0, padding, 0);
        whiteListAddImageView.setLayoutParams(lp);
        whiteListAddImageView.setImageResource(R.drawable.rce_ic_chat_add_member);
        whiteListContainer.addView(whiteListAddImageView);
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(size, size);
        displayGroupMemberCount = 5;
        whiteListRemoveImageView = new ImageView(this);
        whiteListRemoveImageView.setImageResource(R.drawable.rce_ic_chat_kick_member);
        whiteListRemoveImageView.setLayoutParams(lp1);
        whiteListRemoveImageView.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                Intent intent = new Intent(GroupMuteActivity.this, GroupMemberListMuteActivity.class);
                intent.putExtra(CommonConstant.ConversationConst.TARGET_ID, groupId);
                intent.putExtra(CommonConstant.ContactConst.IS_SELECT, true);
                intent.putExtra(CommonConstant.ContactConst.REMOVED, true);
                intent.putExtra(CommonConstant.ContactConst.GROUP_MUTE_TYPE, MemberMuteStatusType.WHITE.getValue());
                startActivityForResult(intent, IntentRequestCode.GROUP_SELECT_MUTE_LIST);
            }
        });
        whiteListContainer.addView(whiteListRemoveImageView);
        // On the first build the list is empty, so the remove icon is hidden. When rebuilt from
        // onActivityResult, the list still holds the previous fetch, so the icon may show until
        // addMembersToList sets it again.
        if (whiteListMemberList != null && whiteListMemberList.size() == 0) {
            whiteListRemoveImageView.setVisibility(View.GONE);
        } else {
            whiteListRemoveImageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mirrors the whitelist builder for blacklist members. layoutBlackList wraps the whole
     * blacklist section so it can be hidden as one unit while all-mute is on.
     */
    private void initBlackListMembersView() {
        layoutBlackList = findViewById(R.id.layoutBlackList);
        blackListTitle = findViewById(R.id.blackListTitle);
        blackListContainer = findViewById(R.id.blackListContainer);
        blackListTitle.setOnClickListener(this);

        blackListAddImageView = new ImageView(this);
        blackListAddImageView.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                GroupTask.getInstance().getGroupMemberList(groupId, new SimpleResultCallback<List<GroupMemberInfo>>() {
                    @Override
                    public void onSuccessOnUiThread(List<GroupMemberInfo> groupMemberInfos) {
                        Intent intent = new Intent(GroupMuteActivity.this, GroupMemberListMuteActivity.class);
                        intent.putExtra(CommonConstant.ConversationConst.TARGET_ID, groupId);
                        intent.putExtra(CommonConstant.ContactConst.IS_SELECT, true);
                        intent.putExtra(CommonConstant.ContactConst.GROUP_MUTE_TYPE, MemberMuteStatusType.BLACK.getValue());
                        intent.putExtra(CommonConstant.ContactConst.REMOVED, false);
                        startActivityForResult(intent, IntentRequestCode.GROUP_SELECT_MUTE_LIST);
                    }
                });
            }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        lp.setMargins(0, 0, padding, 0);
        blackListAddImageView.setLayoutParams(lp);
        blackListAddImageView.setImageResource(R.drawable.rce_ic_chat_add_member);
        blackListContainer.addView(blackListAddImageView);
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(size, size);
        // Same value the whitelist builder sets, so the order in which the two builders run does
        // not change the cap.
        displayGroupMemberCount = 5;
        blackListRemoveImageView = new ImageView(this);
        blackListRemoveImageView.setImageResource(R.drawable.rce_ic_chat_kick_member);
        blackListRemoveImageView.setLayoutParams(lp1);
        blackListRemoveImageView.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                Intent intent = new Intent(GroupMuteActivity.this, GroupMemberListMuteActivity.class);
                intent.putExtra(CommonConstant.ConversationConst.TARGET_ID, groupId);
                intent.putExtra(CommonConstant.ContactConst.IS_SELECT, true);
                intent.putExtra(CommonConstant.ContactConst.REMOVED, true);
                intent.putExtra(CommonConstant.ContactConst.GROUP_MUTE_TYPE, MemberMuteStatusType.BLACK.getValue());
                startActivityForResult(intent, IntentRequestCode.GROUP_SELECT_MUTE_LIST);
            }
        });
        blackListContainer.addView(blackListRemoveImageView);
        if (blackListMemberList != null && blackListMemberList.size() == 0) {
            blackListRemoveImageView.setVisibility(View.GONE);
        } else {
            blackListRemoveImageView.setVisibility(View.VISIBLE);
        }
    }

    private void initGroupMuteStatusView() {
        allMuteSwitch = findViewById(R.id.groupAllMute);
        allMuteSwitch.setSwitchButtonClickListener(onSwitchButtonClick);
    }

    private View.OnClickListener onSwitchButtonClick = new NoDoubleClickListener() {
        @Override
        public void onNoDoubleClick(View v) {
            // The status is taken from the switch's checked state at click time. The success
            // branch compares this same value with MUTE_ON to choose which layout to show.
            GroupMuteStatus groupMuteStatus = allMuteSwitch.isChecked() ? GroupMuteStatus.valueOf(1) : GroupMuteStatus.valueOf(0);
            GroupTask.getInstance().setAllMembersMuteStatus(groupId, groupMuteStatus, new BooleanResultCallback() {
                @Override
                public void onTrueOnUiThread() {
                    //需要自己处理开启/关闭全体禁言后界面的变化
                    if (groupMuteStatus == GroupMuteStatus.MUTE_ON) {
                        // All-mute on: the blacklist section is hidden and the whitelist is
                        // re-enabled. The whitelist container is emptied and rebuilt with fresh
                        // icons, then addMembersToList(true) inserts avatars before those icons.
                        layoutBlackList.setVisibility(View.GONE);
                        whiteListTitle.setTitleColor(getResources().getColor(R.color.color_normal_text));
                        whiteListTitle.setArrowVisibility(View.VISIBLE);
                        whiteListTitle.setClickable(true);
                        whiteListContainer.removeAllViews();
                        initWhiteListMembersView();
                        addMembersToList(true);
                        whiteListAddImageView.setImageResource(R.drawable.rce_ic_chat_add_member);
                        whiteListAddImageView.setClickable(true);
                    } else {
                        // All-mute off: the blacklist row is rebuilt and shown. The whitelist is
                        // reduced to the single add icon, shown with the disabled image and made
                        // not clickable. addMembersToList(false) refreshes both lists but draws no
                        // whitelist avatars.
                        layoutBlackList.setVisibility(View.VISIBLE);
                        blackListContainer.removeAllViews();
                        initBlackListMembersView();

                        whiteListTitle.setTitleColor(getResources().getColor(R.color.color_divider_line));
                        whiteListTitle.setArrowVisibility(View.GONE);
                        whiteListTitle.setClickable(false);
                        whiteListContainer.removeAllViews();
                        whiteListContainer.addView(whiteListAddImageView);
                        whiteListAddImageView.setImageResource(R.drawable.rce_group_mute_white_list_disable);
                        whiteListAddImageView.setVisibility(View.VISIBLE);
                        whiteListAddImageView.setClickable(false);
                        addMembersToList(false);
                    }
                }

                @Override
                public void onFalseOnUiThread(RceErrorCode errorCode) {
                    super.onFalseOnUiThread(errorCode);
                    // On failure the switch is set to the opposite of its current state, which
                    // puts it back to where it was before the tap. A toast is then shown.
                    if (allMuteSwitch.isChecked()) {
                        allMuteSwitch.setCheckedImmediately(false);
                    } else {
                        allMuteSwitch.setCheckedImmediately(true);
                    }
                    Toast.makeText(GroupMuteActivity.this, getResources().getString(R.string.rce_group_mute_network_timout), Toast.LENGTH_SHORT).show();
                }
            });
        }
    };

    /**
     * Fetches members asynchronously and puts each one into a list by mute status, skipping NORMAL
     * members. isAdd controls whether whitelist avatars are drawn and whether the whitelist title
     * stays clickable. Blacklist avatars are always drawn. For example, with 8 whitelisted
     * members, avatars fill indexes 0 to 4, the add and remove icons move to 5 and 6, and the list
     * holds all 8.
     */
    private void addMembersToList(boolean isAdd) {
        //拉取群成员，按白名单/黑名单分别展示成员头像
        GroupTask.getInstance().getGroupMemberList(groupId, new SimpleResultCallback<List<GroupMemberInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<GroupMemberInfo> groupMemberInfos) {
                // Counts every member returned, NORMAL ones included. The add-icon checks below
                // compare against this count.
                memberCount = groupMemberInfos.size();
                whiteListMemberList.clear();
                blackListMemberList.clear();
                int whiteListCount = 0;
                int blackListCount = 0;
                for (GroupMemberInfo info : groupMemberInfos) {
                    if (info.getMemberMuteStatus() == GroupMemberMuteStatus.NORMAL) {
                        continue;
                    }

                    String avatar = info.getPortraitUrl();
                    if (info.getMemberMuteStatus() == GroupMemberMuteStatus.MUTE_WHITELIST) {
                        whiteListMemberList.add(info);

                        // The member is still added to the list before this check, so counts stay
                        // correct when avatars are capped or not drawn.
                        if (!isAdd || whiteListCount >= displayGroupMemberCount) {
                            continue;
                        }
                        ImageView imageView = new ImageView(GroupMuteActivity.this);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
                        lp.setMargins(0, 0, padding, 0);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        imageView.setLayoutParams(lp);
                        // An empty or null portrait URL is replaced with a generated default
                        // avatar before loading.
                        if (TextUtils.isEmpty(avatar)) {
                            avatar = DefaultPortraitGenerate.generateDefaultAvatar(info);
                        }
                        RongConfigCenter.featureConfig().getKitImageEngine().loadCirclePortraitImage(imageView.getContext(), avatar, imageView);
                        // Inserting at the running count keeps fetch order and places each avatar
                        // before the add and remove icons.
                        whiteListContainer.addView(imageView, whiteListCount);
                        whiteListCount++;
                    } else if (info.getMemberMuteStatus() == GroupMemberMuteStatus.MUTE_BLACKLIST) {
                        blackListMemberList.add(info);
                        if (blackListCount >= displayGroupMemberCount) {
                            continue;
                        }
                        ImageView imageView = new ImageView(GroupMuteActivity.this);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
                        lp.setMargins(0, 0, padding, 0);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        imageView.setLayoutParams(lp);
                        if (TextUtils.isEmpty(avatar)) {
                            avatar = DefaultPortraitGenerate.generateDefaultAvatar(info);
                        }
                        RongConfigCenter.featureConfig().getKitImageEngine().loadCirclePortraitImage(imageView.getContext(), avatar, imageView);
                        blackListContainer.addView(imageView, blackListCount);
                        blackListCount++;
                    }
                }

                // With no whitelisted members, the title shows the disabled arrow and cannot be
                // clicked. Otherwise it is clickable only in the all-mute-on layout (isAdd).
                if (whiteListMemberList.size() <= 0) {
                    whiteListRemoveImageView.setVisibility(View.GONE);
                    whiteListTitle.getArrowImageView().setImageDrawable(getResources().getDrawable(R.drawable.rce_ic_right_arrow_disable));
                    whiteListTitle.setClickable(false);
                } else {
                    whiteListRemoveImageView.setVisibility(View.VISIBLE);
                    whiteListTitle.getArrowImageView().setImageDrawable(getResources().getDrawable(R.drawable.comm_ic_right_arrow));
                    whiteListTitle.setClickable(isAdd);
                }
                //白名单已包含其余全部成员时隐藏添加按钮
                if (whiteListMemberList.size() == memberCount - 1 && isAdd) {
                    whiteListAddImageView.setVisibility(View.GONE);
                }

                if (blackListMemberList.size() <= 0) {
                    blackListRemoveImageView.setVisibility(View.GONE);
                    blackListTitle.getArrowImageView().setImageDrawable(getResources().getDrawable(R.drawable.rce_ic_right_arrow_disable));
                    blackListTitle.setClickable(false);
                } else {
                    blackListRemoveImageView.setVisibility(View.VISIBLE);
                    blackListTitle.getArrowImageView().setImageDrawable(getResources().getDrawable(R.drawable.comm_ic_right_arrow));
                    blackListTitle.setClickable(true);
                }
                // Same rule for the blacklist, without the isAdd condition. For example, with 4
                // members and 3 blacklisted, the add icon is hidden.
                if (blackListMemberList.size() == memberCount - 1) {
                    blackListAddImageView.setVisibility(View.GONE);
                }
            }
        });
    }

    //根据组禁言状态设置界面变化
    private void configUIWithGroupInfo(GroupInfo groupInfo) {
        this.groupInfo = groupInfo;
        // Any status other than MUTE_OFF takes the all-mute-on branch. The off branch matches the
        // switch's off layout but does not rebuild the blacklist row. The on branch keeps the
        // whitelist icons already in the container and only hides the blacklist section.
        if (groupInfo.getGroupMuteStatus().equals(GroupMuteStatus.MUTE_OFF)) {
            allMuteSwitch.setCheckedImmediately(false);
            whiteListTitle.setTitleColor(getResources().getColor(R.color.color_divider_line));
            whiteListTitle.setArrowVisibility(View.GONE);
            whiteListTitle.setClickable(false);
            whiteListContainer.removeAllViews();
            whiteListContainer.addView(whiteListAddImageView);
            whiteListAddImageView.setImageResource(R.drawable.rce_group_mute_white_list_disable);
            whiteListAddImageView.setClickable(false);
            addMembersToList(false);
        } else {
            allMuteSwitch.setCheckedImmediately(true);
            whiteListTitle.setTitleColor(getResources().getColor(R.color.color_normal_text));
            whiteListTitle.setArrowVisibility(View.VISIBLE);
            whiteListTitle.setClickable(true);
            whiteListAddImageView.setImageResource(R.drawable.rce_ic_chat_add_member);
            whiteListAddImageView.setClickable(true);
            layoutBlackList.setVisibility(View.GONE);
            addMembersToList(true);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Nothing extra is saved. On recreation the group id is read from the intent again and the
        // screen is reloaded from the cache.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateActionBar(BaseActivity.ActionBar bar) {
        super.onCreateActionBar(bar);
        // Hides the action bar's option control and sets the screen title.
        bar.setOptionVisible(View.GONE);
        bar.setTitle(getResources().getString(R.string.rce_group_mute));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that are not OK, or that carry another request code, leave the screen unchanged.
        // super is called in every case.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == IntentRequestCode.GROUP_SELECT_MUTE_LIST) {
                // Any OK result with this request code, whether add, remove or view, rebuilds both
                // containers and fetches group info again.
                whiteListContainer.removeAllViews();
                blackListContainer.removeAllViews();
                // Looks up the switch again and sets its listener again before the rows are
                // rebuilt.
                initGroupMuteStatusView();
                initWhiteListMembersView();
                initBlackListMembersView();
                initGroupInfo();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 处理点击事件
     */
    @Override
    public void onNoDoubleClick(View v) {
        // Title taps open the member list with IS_SELECT false. Only the two title views register
        // this activity as a listener, so one of the two mute types is always added before the
        // list starts.
        Intent intent = new Intent(GroupMuteActivity.this, GroupMemberListMuteActivity.class);
        intent.putExtra(CommonConstant.ConversationConst.TARGET_ID, groupId);
        intent.putExtra(CommonConstant.ContactConst.IS_SELECT, false);
        //头部的 title
        if (v.getId() == R.id.whiteListTitle) {
            intent.putExtra(CommonConstant.ContactConst.GROUP_MUTE_TYPE, MemberMuteStatusType.WHITE.getValue());
        } else if (v.getId() == R.id.blackListTitle) {
            intent.putExtra(CommonConstant.ContactConst.GROUP_MUTE_TYPE, MemberMuteStatusType.BLACK.getValue());
        }
        startActivityForResult(intent, IntentRequestCode.GROUP_SELECT_MUTE_LIST);
    }
}
