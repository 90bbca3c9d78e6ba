/*
 * Shows recent conversations for picking groups and people, in multi-select or single-select mode
 * depending on the subclass. The fragment registers as a user-data observer and a PickManager
 * listener, builds the list, and then filters the IM conversation list. Groups are always kept,
 * and meeting-mode filtered users, the approval robot, "worknotice" senders and the current user
 * are dropped. Other conversations are kept only if their cached staff record is a normal person,
 * or if they are uncached and their id starts with "MDEP". handleConversations sorts the survivors
 * and builds the rows. In multi mode clicks go to PickManager, and onCheckStatusUpdate flips the
 * row and updates the activity's member count; in single mode clicks are forwarded to the
 * item-click listener.
 */
package cn.rongcloud.select;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import cn.rongcloud.BaseFragment;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.manager.ThreadManager;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.contact.R;
import cn.rongcloud.contactx.common.OnConversationItemClickListener;
import cn.rongcloud.picker.BasePickActivity;
import cn.rongcloud.picker.PickManager;
import cn.rongcloud.select.adapter.SelectConversationListAdapter;
import cn.rongcloud.select.model.ConversationModel;
import cn.rongcloud.select.model.ListItemModel;
import cn.rongcloud.select.model.RecentContactModel;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.brivario.teamslib.config.CommonExtendDataUtil;

import io.rong.imkit.RongIM;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.GroupMemberInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.model.UserType;
import io.rong.imkit.rcelib.FeatureConfigManager;
import io.rong.imkit.rcelib.IMTask;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imkit.userinfo.model.GroupUserInfo;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Group;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Subclasses only choose the mode; the staff and group-info callbacks below redraw matching rows,
 * and the other observer callbacks are left empty.
 */
public abstract class BaseConversationPickFragment extends BaseFragment implements UserDataCacheManager.UserDataObserver,PickManager.OnCheckStatusUpdateListener {
    /**
     * 多选/单选的模式子类实现
     */
    public abstract boolean isMulti();
    private List<ConversationModel> recentConversations;
    private SelectConversationListAdapter adapter;
    private final String TAG = "BaseConversationPickFragment";
    private LinearLayout containerView;
    /**
     * May stay null, in which case single-mode clicks do nothing.
     */
    private OnConversationItemClickListener onConversationItemClickListener;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select_conversation_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both registrations happen before data loads and are undone in onDestroyView.
        UserDataCacheManager.getInstance().addUserDataObserver(this);
        PickManager.getInstance().registerOnCheckStatusUpdateListener(this);
        // Must run before initData, which writes to the adapter created here.
        initRecyclerView(view);
        initData(view);
    }
    public void setOnConversationItemClickListener(OnConversationItemClickListener onConversationItemClickListener){
        this.onConversationItemClickListener = onConversationItemClickListener;
    }


    private void initData(View view) {
        recentConversations = new ArrayList<>();
        // This list is filled by the callback and is also the list handed to the adapter, both at
        // once below and again on the UI thread after filtering.
        List<ListItemModel> models = new ArrayList<>();
        showLoading();
        IMTask.IMKitApi.getConversationList(new RongIMClient.ResultCallback<List<Conversation>>() {
            @Override
            public void onSuccess(List<Conversation> collection) {
                // A null or empty result goes to the else branch below and never reaches the
                // adapter.
                if (collection != null && collection.size() != 0){
                    List<Conversation> handledList = new ArrayList<>();
                    //遍历所有会话
                    for (Conversation temp : collection) {
                        //群会话直接显示
                        if (temp.getConversationType().equals(Conversation.ConversationType.GROUP)){
                            handledList.add(temp);
                        } else {
                            //创建视频会议时需要在前端过滤掉自有的应用
                            CommonConstant.PickConst.PickType pickType = PickManager.getInstance().getPickType();
                            if (temp.getConversationType().equals(Conversation.ConversationType.PRIVATE)
                                    && pickType.equals(CommonConstant.PickConst.PickType.MEETING)
                                    && CommonExtendDataUtil.getInstance().shouldUserFilter(temp.getTargetId())){
                                continue;
                            }
                            // Only private chats with the configured approval robot id are
                            // excluded by this check.
                            boolean bIsApprovalRobot =
                                    temp.getConversationType() == Conversation.ConversationType.PRIVATE
                                            && temp.getTargetId()
                                            .equals(
                                                    FeatureConfigManager
                                                            .getInstance()
                                                            .getApprovalRobotId());
                            // A work notice is recognised by the sender user id, not the target
                            // id.
                            boolean bIsWorkNotice = temp.getConversationType() == Conversation.ConversationType.PRIVATE && temp.getSenderUserId().equals("worknotice");
                            // The self check applies to every non-group conversation type, not
                            // just private chats.
                            boolean bIsSelf = temp.getTargetId().equals(RongIM.getInstance().getCurrentUserId());
                            if (!bIsApprovalRobot && !bIsWorkNotice && !bIsSelf) { //不是审批机器人、工作通知和自己
                                //本地查询人员信息
                                StaffInfo staffInfoOnlyCache =
                                        UserDataCacheManager.getInstance()
                                                .getStaffInfoOnlyCache(temp.getTargetId(), false);
                                // A cached staff record decides on its own; a missing one falls
                                // through to the id-prefix check.
                                if (staffInfoOnlyCache != null) {
                                    UserType temUserType = staffInfoOnlyCache.getUserType();
                                    StaffInfo.StaffState temStaffState = staffInfoOnlyCache.getState();
                                    // Robots, applications and staff whose state is not NORMAL are
                                    // dropped even when their conversation exists.
                                    if (temUserType != UserType.ROBOT && temUserType != UserType.APPLICATION &&
                                            temStaffState == StaffInfo.StaffState.NORMAL) {
                                        handledList.add(temp);
                                    }
                                } else {
                                    //缓存没有查到，只能通过Id进行区分
                                    if (temp.getTargetId().startsWith("MDEP")){
                                        handledList.add(temp);
                                    }
                                }
                            }
                        }
                    }
                    // Sorts handledList and builds one row per conversation that survived
                    // filtering.
                    List<ListItemModel> handeledConversations = handleConversations(handledList);
                    if (handeledConversations != null){
                        models.addAll(handeledConversations);
                    }
                    // The adapter update is posted to the UI thread, since this callback is not
                    // assumed to run there.
                    ThreadManager
                            .getInstance()
                            .runOnUIThread(new Runnable() {
                                @Override
                                public void run() {

                                    adapter.setModelList(models);
                                    adapter.notifyDataSetChanged();
                                    cancelLoading();
                                }
                            });
                } else {
                    // A null conversation list is reported with a failure toast; an empty one only
                    // hides the loading view. onError, by contrast, only hides the loading view.
                    cancelLoading();
                    if (collection == null) {
                        ToastUtil.showToast(R.string.qf_txt_failed_to_get_chat_records);
                    }
                }

            }

            @Override
            public void onError(RongIMClient.ErrorCode coreErrorCode) {
                cancelLoading();
            }
        });

        // Hands the adapter the same models list the callback fills, so whatever it holds now is
        // shown until the callback's UI-thread update.
        adapter.setModelList(models);
        adapter.notifyDataSetChanged();
    }

    /**
     * User-level updates are ignored; only staff and group-info updates redraw rows.
     */
    @Override
    public void onUserUpdate(UserInfo userInfo) {

    }

    @Override
    public void onStaffUpdate(StaffInfo userInfo) {
        // Each row whose id matches the staff user id is redrawn; the index is captured now and
        // the redraw is posted to the UI thread.
        if (userInfo != null) {
            List<ListItemModel> models = adapter.getModelList();
            for (int i = 0; i < models.size(); i++) {
                ListItemModel model = models.get(i);
                if (TextUtils.equals(userInfo.getUserId(),model.getId())){
                    int finalI = i;
                    ThreadManager.getInstance().runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyItemChanged(finalI);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onGroupInfoUpdate(GroupInfo groupInfo) {
        // Same as onStaffUpdate, but matches on the group id; a staff row with an equal id is
        // redrawn too.
        if (groupInfo != null) {
            List<ListItemModel> models = adapter.getModelList();
            for (int i = 0; i < models.size(); i++) {
                ListItemModel model = models.get(i);
                if (TextUtils.equals(groupInfo.getId(),model.getId())){
                    int finalI = i;
                    ThreadManager.getInstance().runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyItemChanged(finalI);
                        }
                    });
                }
            }
        }
    }
    @Override
    public void onGroupUpdate(Group group) {

    }
    @Override
    public void onGroupUserInfoUpdate(GroupUserInfo groupUserInfo) {

    }
    @Override
    public void onGroupMemberInfoUpdate(GroupMemberInfo groupMemberInfo) {

    }

    @Override
    public void onDestroyView() {
        // Undoes both registrations from onViewCreated, so later updates no longer reach this
        // view.
        super.onDestroyView();
        PickManager.getInstance().unRegisterOnCheckStatusUpdateListener(this);
        UserDataCacheManager.getInstance().removeUserDataObserver(this);
    }

    /**
     * Returns the index of the first row whose id matches, or -1.
     */
    private int findPositionByTargetId(String targetId) {
        List<ListItemModel> models = adapter.getModelList();
        for (int i = 0; i < models.size(); i++) {
            ListItemModel model = models.get(i);
            if (TextUtils.equals(model.getId(),targetId)){
                return i;
            }
        }
        return -1;
    }
    private void initRecyclerView(View view) {
        containerView = view.findViewById(R.id.containerView);
        RecyclerView mRV = view.findViewById(R.id.rv_conversation_list);
        adapter = new SelectConversationListAdapter(getActivity());
        adapter.setMulti(isMulti());
        closeDefaultAnimator(mRV);
        mRV.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRV.setAdapter(adapter);
    }
    /**
     * Zero durations and no change animations make a toggled row redraw at once; the cast requires
     * a SimpleItemAnimator.
     */
    public void closeDefaultAnimator(RecyclerView recyclerView) {
        recyclerView.getItemAnimator().setAddDuration(0);
        recyclerView.getItemAnimator().setChangeDuration(0);
        recyclerView.getItemAnimator().setMoveDuration(0);
        recyclerView.getItemAnimator().setRemoveDuration(0);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
    }
    private List<ListItemModel> handleConversations(List<Conversation> collection) {
        // The wrapper is backed by the caller's list, so the sort below also reorders handledList.
        List<Conversation> checkedIdList = Collections.synchronizedList(collection);

        List<ListItemModel> models = new ArrayList<>();
        if (checkedIdList != null && checkedIdList.size() != 0){
            // Sorting first makes the row order match the top-then-newest ordering.
            sortConversationList(checkedIdList);
            for (int i = 0; i < checkedIdList.size(); i++) {
                Conversation temp = checkedIdList.get(i);
                String id = temp.getTargetId();
                String icon = temp.getPortraitUrl();
                RecentContactModel model = new RecentContactModel();
                model.setConversationType(temp.getConversationType());
                model.setId(temp.getTargetId());
                // Ids already in PickManager's group or staff sets are checked again. A group row's
                // checked flag is set here; a staff row's is flipped once checkStaff reports back.
                model.setPortraitUri(icon);

                //同步选中状态
                if (temp.getConversationType() == Conversation.ConversationType.GROUP
                && PickManager.getInstance().getCheckedGroupIds().contains(id)){
                    //群
                    model.setChecked(true);
                    PickManager.getInstance().checkGroup(id,true);
                } else if (temp.getConversationType() == Conversation.ConversationType.PRIVATE
                && PickManager.getInstance().getCheckedStaffIds().contains(id)){
                    PickManager.getInstance().checkStaff(id,true);
                }
                // In multi mode a click never sets the row flag directly; the flag is flipped in
                // onCheckStatusUpdate when PickManager reports the id.
                if (isMulti()) {
                    model.setListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            //选中控件
                            if (model.isChecked()){
                                if (temp.getConversationType() == Conversation.ConversationType.GROUP) {
                                    PickManager.getInstance().checkGroup(id, false);
                                } else if (temp.getConversationType() == Conversation.ConversationType.PRIVATE) {
                                    PickManager.getInstance().checkStaff(id, false);
                                }
                            } else {
                                if (temp.getConversationType() == Conversation.ConversationType.GROUP) {
                                    PickManager.getInstance().checkGroup(id, true);
                                } else if (temp.getConversationType() == Conversation.ConversationType.PRIVATE) {
                                    PickManager.getInstance().checkStaff(id, true);
                                }
                            }
                        }
                    });
                } else {
                    // Single mode forwards the target id, conversation type and the clicked view's
                    // tag.
                    model.setListener(new NoDoubleClickListener() {
                        @Override
                        public void onNoDoubleClick(View v) {
                            Log.d(TAG, "handledBack onNoDoubleClick: "+v.getTag());
                            if (onConversationItemClickListener != null){
                                String showType = "";
                                if (v.getTag() != null){
                                    // The view tag is cast to String; with no tag an empty string
                                    // is sent.
                                    showType = (String) v.getTag();
                                }
                                onConversationItemClickListener.onConversationItemClick(temp.getTargetId(),temp.getConversationType(),showType);
                            }
                        }
                    });

                }
                models.add(model);
            }
        }

        return models;
    }

    /**
     * Flips the row flag; called only from onCheckStatusUpdate after PickManager reports the id.
     */
    private void resetCheckStatus(RecentContactModel model) {
        //重置状态
        if (model.isChecked()) {
            //取消选中
            model.setChecked(false);
        } else {
            //选中
            model.setChecked(true);
        }
    }

    private Set<String> removeCheckedId(Set<String> checkedIdList, String id) {
        if (checkedIdList == null || checkedIdList.size() == 0 || TextUtils.isEmpty(id)){
            return checkedIdList;
        }
        Iterator<String> iterator = checkedIdList.iterator();
        while (iterator.hasNext()){
            String next = iterator.next();
            if (TextUtils.equals(id,next)){
                iterator.remove();
            }
        }
        return checkedIdList;
    }

    @Override
    public void onCheckStatusUpdate(String targetId) {
        // This assumes each report for a listed id means a toggle: a row showing unchecked becomes
        // checked, and vice versa.
        int i = findPositionByTargetId(targetId);
        Log.d(TAG,"onCheckStatusUpdate: "+"选中更新啦"+TAG);
        if (i != -1){
            Log.d(TAG,"onCheckStatusUpdate: "+"选中更新啦===存在"+TAG);
            // Every row built by handleConversations is a RecentContactModel, so the cast holds
            // for listed ids.
            RecentContactModel model = (RecentContactModel) adapter.getModelList().get(i);
            resetCheckStatus(model);
            adapter.notifyItemChanged(i);
            // The activity is expected to be a BasePickActivity; it receives the row and its new
            // checked flag to adjust the member count.
            if (getActivity() != null && !getActivity().isFinishing()){
                ((BasePickActivity)getActivity()).updateMemberCount(model,model.isChecked());
            }
        } else {
            // Ids not in this list, such as ones picked elsewhere, trigger a full redraw without
            // changing any flag.
            adapter.notifyDataSetChanged();
        }
    }
    /**
     * 排序
     * 置顶会话排在最前，置顶与非置顶各自按发送时间倒序排列。
     */
    private void sortConversationList(List<Conversation> data){
        // A null list is left alone; an empty one sorts trivially.
        if (data == null){
            return;
        }
        data.sort(new Comparator<Conversation>() {
            @Override
            public int compare(Conversation o1, Conversation o2) {
                // Example: A (top, sent 100), B (top, sent 300), C (not top, sent 500) sort as B,
                // A, C.
                if((o1.isTop() && o2.isTop()) || (!o1.isTop() && !o2.isTop())){
                    if (o1.getSentTime()>o2.getSentTime()) {
                        return -1;
                    } else if (o1.getSentTime()<o2.getSentTime()) {
                        return 1;
                    }else {
                        return 0;
                    }
                }else if (o1.isTop() && !o2.isTop()){
                    return -1;
                }else if (!o1.isTop() && o2.isTop()){
                    return 1;
                }else {
                    return 0;
                }
            }
        });
    }
}
