/*
 * Shows the current user's group join approval requests and lets them approve a pending one,
 * remove one with a long press, or clear them all. createApp builds the list and its adapter, then
 * loads the data through GroupTask. onCreateActionBar wires the back button and the clear option,
 * which stays hidden until the load returns items. Each change is first sent to GroupTask, and the
 * adapter's shared model list is changed only in the success callback. Every handler then switches
 * the empty layout, the list and the clear option together, so exactly one of list or empty layout
 * is visible.
 */
package cn.rongcloud.group;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.contact.R;
import cn.rongcloud.widget.NoDoubleClickListener;
import cn.rongcloud.widget.PromptDialog;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.config.RongConfigCenter;
import io.rong.imkit.model.GroupJoinApprovalInfo;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.model.imenum.GroupApproveOperation;
import io.rong.imkit.model.imenum.GroupJoinApprovalStatus;
import io.rong.imkit.rcelib.BooleanResultCallback;
import io.rong.imkit.rcelib.DefaultPortraitGenerate;
import io.rong.imkit.rcelib.GroupTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.UserTask;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imkit.widget.dialog.OptionsPopupDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class GroupJoinApprovalListActivity extends BaseActivity {

    private ImageView backView;
    /**
     * optionView is the action bar's clear text; it is shown only while the list holds items, and
     * the load and delete callbacks use it, so onCreateActionBar must have assigned it before any
     * GroupTask result arrives.
     */
    private TextView title, optionView;
    private ListView listView;
    /**
     * The adapter owns the model list that load, delete, approve and clear all read and change.
     */
    private GroupJoinApprovalListAdapter listAdapter;
    /**
     * The placeholder shown instead of the list when there is nothing to display.
     */
    private LinearLayout layoutApprovalListEmpty;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        setContentView(R.layout.rce_contact_activity_group_receiver_list);
        listView = (ListView) findViewById(R.id.rce_group_receiver_list);
        layoutApprovalListEmpty = (LinearLayout) findViewById(R.id.layoutApprovalListEmpty);
        listAdapter = new GroupJoinApprovalListAdapter();
        listView.setAdapter(listAdapter);
        // Returning true consumes the long press, so the row gets no ordinary click after the
        // delete menu opens.
        listView.setOnItemLongClickListener(
                new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(
                            AdapterView<?> arg0, View view, int pos, long arg3) {
                        removeApprovalItem(pos);
                        return true;
                    }
                });

        // Loading starts as soon as the views exist; until it returns, the adapter reports zero
        // items.
        getApprovalList();
    }

    /**
     * Asks for confirmation through a one-option menu, sends a REMOVE operation for the row's
     * group and receiver ids, and removes the row locally only after GroupTask reports success.
     */
    private void removeApprovalItem(int pos) {
        // Rejects a negative position or an empty adapter before getItem is called, so no index is
        // read from an empty list.
        if (pos >= 0 && listAdapter != null && listAdapter.getCount() > 0) {
            GroupJoinApprovalInfo approvalInfo = (GroupJoinApprovalInfo) listAdapter.getItem(pos);
            OptionsPopupDialog dialog =
                    OptionsPopupDialog.newInstance(
                            this,
                            new String[] {getResources().getString(R.string.rce_pin_delete_action)});
            // The menu has a single entry, so the listener ignores which and always performs the
            // delete.
            dialog.setOptionsPopupDialogListener(
                    new OptionsPopupDialog.OnOptionsItemClickedListener() {
                        @Override
                        public void onOptionsItemClicked(int which) {
                            GroupTask.getInstance()
                                    .groupJoinApproveOperation(
                                            approvalInfo.getGroupId(),
                                            approvalInfo.getReceiverId(),
                                            GroupApproveOperation.REMOVE,
                                            new BooleanResultCallback() {
                                                @Override
                                                public void onTrueOnUiThread() {
                                                    // Removing by index moves later rows up one place,
                                                    // e.g. removing position 1 of three items leaves the
                                                    // old position 2 at position 1.
                                                    listAdapter.removeMode(pos);
                                                    listAdapter.notifyDataSetChanged();
                                                    // When the last row goes, the screen switches to the
                                                    // same empty state that a load with no results
                                                    // produces.
                                                    if (listAdapter.getCount() == 0) {
                                                        optionView.setVisibility(View.GONE);
                                                        layoutApprovalListEmpty.setVisibility(
                                                                View.VISIBLE);
                                                        listView.setVisibility(View.GONE);
                                                    }
                                                }
                                            });
                        }
                    });
            dialog.show();
        }
    }

    /**
     * Fetches the full approval list, shows it or the empty state, and then clears the approval
     * unread count if it is above zero.
     */
    private void getApprovalList() {
        GroupTask.getInstance()
                .getGroupJoinApprovalList(
                        new SimpleResultCallback<List<GroupJoinApprovalInfo>>() {
                            @Override
                            public void onSuccessOnUiThread(List<GroupJoinApprovalInfo> result) {
                                // A null result and an empty list are treated alike, because both
                                // leave nothing to show.
                                if (result == null || result.size() == 0) {
                                    optionView.setVisibility(View.GONE);
                                    layoutApprovalListEmpty.setVisibility(View.VISIBLE);
                                    listView.setVisibility(View.GONE);
                                } else {
                                    layoutApprovalListEmpty.setVisibility(View.GONE);
                                    listView.setVisibility(View.VISIBLE);
                                    optionView.setVisibility(View.VISIBLE);
                                    // The clear option is made clickable again because the same
                                    // view is later hidden and shown as the list empties and
                                    // refills.
                                    optionView.setClickable(true);
                                    // The adapter keeps the callback's list object itself, so
                                    // later removals and clears change that same list.
                                    listAdapter.setModelList(result);
                                    listAdapter.notifyDataSetChanged();
                                }
                                // The unread check runs after both branches, so opening this
                                // screen clears the count even when no requests are listed.
                                GroupTask.getInstance()
                                        .getJoinReceiverUnreadCount(
                                                new SimpleResultCallback<Integer>() {
                                                    @Override
                                                    public void onSuccessOnUiThread(
                                                            Integer integer) {
                                                        // Clearing is requested only when there is something
                                                        // to clear; a count of zero makes no further call.
                                                        if (integer > 0) {
                                                            GroupTask.getInstance()
                                                                    .clearApprovalUnreadCount(
                                                                            new BooleanResultCallback() {
                                                                                @Override
                                                                                public void
                                                                                        onTrueOnUiThread() {
                                                                                    // The event is posted only after the server-side
                                                                                    // clear succeeds, so EventBus subscribers can update
                                                                                    // their approval badges to match.
                                                                                    EventBus
                                                                                            .getDefault()
                                                                                            .post(
                                                                                                    new RouterEvent
                                                                                                            .ClearApprovalUnreadCount());
                                                                                }
                                                                            });
                                                        }
                                                    }
                                                });
                            }

                            // A failed load shows the empty state, just as a load with no results
                            // does, but leaves the unread count untouched.
                            @Override
                            public void onFailOnUiThread(RceErrorCode error) {
                                super.onFailOnUiThread(error);
                                optionView.setVisibility(View.GONE);
                                layoutApprovalListEmpty.setVisibility(View.VISIBLE);
                                listView.setVisibility(View.GONE);
                            }
                        });
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        // The action bar layout supplies the back button, the title and the right-hand text that
        // is used as the clear option.
        View actionBarView = actionBar.setActionBar(R.layout.rce_actionbar_group);
        backView = (ImageView) actionBarView.findViewById(R.id.imgbtn_nav_group_back);
        title = (TextView) actionBarView.findViewById(R.id.tv_nav_group_title);
        title.setText(getResources().getString(R.string.rce_group_join_application));
        optionView = (TextView) actionBarView.findViewById(R.id.tv_right_text);
        optionView.setText(getResources().getString(R.string.rce_group_receiver_clear));
        // Hidden at first; only a successful load with items makes it visible.
        optionView.setVisibility(View.GONE);
        optionView.setOnClickListener(
                new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        clearAllReceiverList();
                    }
                });
        backView.setOnClickListener(
                new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        setBackClickEvent();
                    }
                });
    }

    /**
     * Back only finishes the activity; no state is saved or returned.
     */
    public void setBackClickEvent() {
        finish();
    }

    /**
     * Asks for confirmation with an untitled prompt, then clears every approval through GroupTask
     * and empties the local list only if that succeeds.
     */
    public void clearAllReceiverList() {
        final PromptDialog promptPopupDialog =
                PromptDialog.newInstance(
                        this,
                        "",
                        getResources().getString(R.string.rce_group_remove_approval_list_prompt),
                        getResources().getString(R.string.rce_confirm));
        promptPopupDialog.setPromptButtonClickedListener(
                new PromptDialog.OnPromptButtonClickedListener() {
                    @Override
                    public void onPositiveButtonClicked() {
                        // 清空所有的入群审批列表
                        GroupTask.getInstance()
                                .clearAllApprovalList(
                                        new BooleanResultCallback() {
                                            @Override
                                            public void onTrueOnUiThread() {
                                                // Clears the list in place rather than replacing it,
                                                // so the list object stored by setModelList is
                                                // emptied as well.
                                                listAdapter.clearModeList();
                                                listAdapter.notifyDataSetChanged();
                                                layoutApprovalListEmpty.setVisibility(View.VISIBLE);
                                                listView.setVisibility(View.GONE);
                                                optionView.setVisibility(View.GONE);
                                            }
                                        });
                    }

                    @Override
                    public void onNegativeButtonClicked() {
                        // The negative button dismisses the prompt explicitly; nothing is sent to
                        // GroupTask.
                        promptPopupDialog.dismiss();
                    }
                });
        promptPopupDialog.show();
    }

    /**
     * Replaces the shown list and redraws it, but does not switch between the list, the empty
     * layout and the clear option as the load callback does.
     */
    public void notifyDataSetChange(List<GroupJoinApprovalInfo> infos) {
        listAdapter.setModelList(infos);
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Adapter over the approval models that builds each row through a ViewHolder and binds
     * portrait, names, description and approval status.
     */
    private class GroupJoinApprovalListAdapter extends BaseAdapter {
        /**
         * Starts as an empty list so getCount returns zero before the first load finishes.
         */
        private List<GroupJoinApprovalInfo> modelList = new ArrayList<>();

        public void setModelList(List<GroupJoinApprovalInfo> modelList) {
            this.modelList = modelList;
        }

        /**
         * Tolerates a null list and does nothing in that case.
         */
        public void clearModeList() {
            if (this.modelList != null) {
                modelList.clear();
            }
        }

        public List<GroupJoinApprovalInfo> getModelList() {
            return modelList;
        }

        /**
         * Callers must pass a valid index; the later items shift down by one.
         */
        public void removeMode(int position) {
            modelList.remove(position);
        }

        @Override
        public int getCount() {
            return modelList.size();
        }

        @Override
        public Object getItem(int position) {
            return modelList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they change after a removal and do not identify a request.
            return position;
        }

        /**
         * A new row is inflated and its views are looked up once, then the holder is stored in the
         * tag; recycled rows reuse that holder and are only rebound.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(GroupJoinApprovalListActivity.this);
                convertView =
                        inflater.inflate(R.layout.rce_group_join_approval_list_item, parent, false);
                holder.portraitView = convertView.findViewById(R.id.approvalReceiverPortrait);
                holder.nameTextView = convertView.findViewById(R.id.approvalReceiverName);
                holder.groupView = convertView.findViewById(R.id.approvalDescription);
                holder.requesterNameView = convertView.findViewById(R.id.approvalRequesterName);
                holder.approvalStatusView = convertView.findViewById(R.id.statusView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            bindView(position, holder);
            return convertView;
        }

        /**
         * Fills a recycled or new row from the model at position, and every setter runs on each
         * bind so no value from a previous model remains on the row.
         */
        private void bindView(int position, final ViewHolder holder) {
            final GroupJoinApprovalInfo model = modelList.get(position);
            String receiverPortrait = model.getReceiverPortrait();
            // When the receiver has no portrait URL, a default avatar is generated from the cached
            // staff info for the receiver id.
            if (TextUtils.isEmpty(model.getReceiverPortrait())) {
                String userId = model.getReceiverId();
                StaffInfo userInfo = UserDataCacheManager.getInstance().getStaffInfo(userId);
                receiverPortrait = DefaultPortraitGenerate.generateDefaultAvatar(userInfo);
            }
            RongConfigCenter.featureConfig()
                    .getKitImageEngine()
                    .loadCirclePortraitImage(
                            holder.portraitView.getContext(),
                            receiverPortrait,
                            holder.portraitView);
            holder.nameTextView.setText(model.getReceiverName());
            // Logs the group name as each row is bound.
            Log.d(TAG, "入群bindView: " + model.getGroupName());
            // The description is a formatted string resource with the group name filled in.
            String descrioption =
                    GroupJoinApprovalListActivity.this
                            .getResources()
                            .getString(
                                    R.string.rce_group_join_application_description,
                                    model.getGroupName());
            holder.groupView.setText(descrioption);
            // With an operator id in the join info, the requester name is fetched asynchronously
            // and set when the callback runs, if the row still shows this model. Otherwise it is
            // read from the group cache using the group id, requester id and requester name.
            holder.requesterNameView.setTag(model);
            if (model.getJoinInfo() != null
                    && !TextUtils.isEmpty(model.getJoinInfo().getOperatorId())) {
                // Clears the old text first, so a recycled row does not show the previous
                // requester's name while the lookup is pending.
                holder.requesterNameView.setText("");
                UserTask.getInstance()
                        .getStaffInfo(
                                model.getJoinInfo().getOperatorId(),
                                new SimpleResultCallback<StaffInfo>() {
                                    @Override
                                    public void onSuccessOnUiThread(StaffInfo result) {
                                        // Reference equality with the tag set above discards the
                                        // result when the row has been rebound to another model
                                        // before the callback arrives.
                                        if (holder.requesterNameView.getTag() == model) {
                                            holder.requesterNameView.setText(result.getName());
                                        }
                                    }
                                });
            } else {
                holder.requesterNameView.setText(
                        GroupTask.getInstance()
                                .getStaffDisplayNameInGroupFromCache(
                                        model.getGroupId(),
                                        model.getRequesterId(),
                                        model.getRequesterName()));
            }
            // Pending requests get a white label on the button background and can be tapped; every
            // other status gets a gray label with no background and is disabled.
            if (model.getJoinApprovalStatus() == GroupJoinApprovalStatus.PENDING_APPROVAL) {
                holder.approvalStatusView.setText(
                        GroupJoinApprovalListActivity.this
                                .getResources()
                                .getString(R.string.rce_group_pending_approval));
                holder.approvalStatusView.setBackgroundDrawable(
                        GroupJoinApprovalListActivity.this
                                .getResources()
                                .getDrawable(R.drawable.rce_group_approval_button_bg));
                holder.approvalStatusView.setTextColor(
                        GroupJoinApprovalListActivity.this
                                .getResources()
                                .getColor(R.color.color_white));
                holder.approvalStatusView.setEnabled(true);
                holder.approvalStatusView.setClickable(true);
            } else {
                holder.approvalStatusView.setTextColor(
                        GroupJoinApprovalListActivity.this
                                .getResources()
                                .getColor(R.color.color_gray_text));
                holder.approvalStatusView.setBackgroundDrawable(null);
                if (model.getJoinApprovalStatus() == GroupJoinApprovalStatus.APPROVED) {
                    holder.approvalStatusView.setText(
                            GroupJoinApprovalListActivity.this.getString(
                                    R.string.rce_group_approved));
                } else if (model.getJoinApprovalStatus()
                        == GroupJoinApprovalStatus.EXPIRED_APPROVAL) {
                    holder.approvalStatusView.setText(
                            GroupJoinApprovalListActivity.this.getString(
                                    R.string.rce_group_expired_approval));
                } else {
                    holder.approvalStatusView.setText(
                            GroupJoinApprovalListActivity.this.getString(
                                    R.string.rce_group_invalid_approval));
                }
                holder.approvalStatusView.setEnabled(false);
                holder.approvalStatusView.setClickable(false);
            }
            // The listener is attached on every bind, but the view is disabled for non-pending
            // rows, so in practice only pending rows trigger it.
            holder.approvalStatusView.setOnClickListener(
                    new NoDoubleClickListener() {
                        @Override
                        public void onNoDoubleClick(View v) {
                            // Approval sends a PASS operation using the group id and the receiver
                            // id, not the requester id.
                            GroupTask.getInstance()
                                    .groupJoinApproveOperation(
                                            model.getGroupId(),
                                            model.getReceiverId(),
                                            GroupApproveOperation.PASS,
                                            new BooleanResultCallback() {
                                                @Override
                                                public void onTrueOnUiThread() {
                                                    // The model is changed in place and the adapter is
                                                    // redrawn, so the row rebinds with the approved
                                                    // label and a disabled status view.
                                                    model.setJoinApprovalStatus(
                                                            GroupJoinApprovalStatus.APPROVED);
                                                    notifyDataSetChanged();
                                                }

                                                // A failed approval only runs the base failure
                                                // handling; the model keeps its pending status and
                                                // the row stays tappable.
                                                @Override
                                                public void onFalseOnUiThread(RceErrorCode error) {
                                                    super.onFalseOnUiThread(error);
                                                }
                                            });
                        }
                    });

            // Tapping the portrait opens the receiver's user details, the same person whose name
            // and avatar the row shows.
            holder.portraitView.setOnClickListener(
                    new NoDoubleClickListener() {
                        @Override
                        public void onNoDoubleClick(View v) {
                            RouteUtils.routeToUserDetailActivity(
                                    GroupJoinApprovalListActivity.this, model.getReceiverId());
                        }
                    });
        }
    }

    /**
     * Holds the views of one row so recycled rows skip the findViewById lookups.
     */
    private static class ViewHolder {
        TextView requesterNameView;
        TextView groupView;
        TextView nameTextView;
        TextView approvalStatusView;
        ImageView portraitView;
    }

    /**
     * Callback type that receives the approval model of a clicked row.
     */
    interface OnItemClickListener {
        void onListItemClickListener(GroupJoinApprovalInfo model);
    }
}
