/*
 * Opens straight into a search-and-multi-pick screen for contacts and groups, first marking as
 * checked in the shared PickManager singleton each private or group entry passed in under
 * SELECTED_CONTACTS. PickManager holds the real selection: the pick fragment changes it,
 * updateCountView reads it to set the count text and then rebuilds selectedInfos from it through
 * asynchronous staff and group lookups. The summary view hands a snapshot of selectedInfos to
 * ForwardSelectedDetailActivity, and ids removed there are dropped when it returns. Confirm, the
 * back button and the back key all end in handleBack, which returns the checked staff and group
 * ids and differ only in the isConfirm flag.
 */
package cn.rongcloud.rce.kit.ui.forward;

import cn.rongcloud.common.IntentRequestCode;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;

import cn.rongcloud.group.SelectedContactInfo;
import cn.rongcloud.picker.BasePickActivity;
import cn.rongcloud.picker.PickManager;
import cn.rongcloud.picker.SearchAndMultiPickContactAndGroupFragment;
import cn.rongcloud.rce.kit.R;
import io.rong.imkit.rcelib.GroupTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.UserTask;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.DefaultPortraitGenerate;
import cn.rongcloud.searchx.common.OnBackPressedListener;

import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class SelectSearchContactAndGroupActivity extends BasePickActivity {

    private final static String TAG = SelectSearchContactAndGroupActivity.class.getSimpleName();
    /**
     * Display list shown in the summary detail; it is rebuilt from lookup callbacks, so it can lag
     * behind PickManager and its order follows callback arrival, not check order.
     */
    private ArrayList<SelectedContactInfo> selectedInfos;

    private ArrayList<String> selectedInfoId = new ArrayList<>();

    /**
     * Rebuild counter: each updateSelectContact call takes a new value, and callbacks holding an
     * older value do nothing. Example: two quick rebuilds take 1 then 2; a late staff callback
     * from rebuild 1 sees 1 != 2 and returns, so it cannot add to the list built by rebuild 2.
     */
    private int selectGeneration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialize();
    }

    private void initialize() {
        selectedInfos = new ArrayList<>();
        Intent intent = getIntent();
        if(intent!=null) {
            selectedInfos = intent.getParcelableArrayListExtra(ForwardConst.SELECTED_CONTACTS);
        }
        // Loops over a copy so the loop is not disturbed if checking an item leads to
        // updateCountView, which clears selectedInfos.
        for (SelectedContactInfo info:new ArrayList<>(selectedInfos)) {
            // Conversation types other than PRIVATE and GROUP are not checked.
            if(info.getConversationType()== Conversation.ConversationType.PRIVATE){
                PickManager.getInstance().checkStaff(info.getId(),true);
            } else if(info.getConversationType()== Conversation.ConversationType.GROUP){
                PickManager.getInstance().checkGroup(info.getId(),true);
            }
        }

        addSearchFragment();//直接进入搜索
    }

    /**
     * Empties the list at once and refills it only as lookups succeed; until then it is empty or
     * partial, and an id whose lookup never succeeds is left out.
     */
    private void updateSelectContact() {
        selectedInfoId.clear();
        selectedInfos.clear();
        // Captured by both callback types below to detect a newer rebuild.
        final int generation = ++selectGeneration;
        for (String Id : PickManager.getInstance().getCheckedStaffIds()) {
            UserTask.getInstance().getStaffInfo(Id, new SimpleResultCallback<StaffInfo>() {
                @Override
                public void onSuccessOnUiThread(StaffInfo staffInfo) {
                    if (generation != selectGeneration) {
                        return;
                    }
                    SelectedContactInfo info = new SelectedContactInfo();
                    info.setName(staffInfo.getName());
                    info.setId(staffInfo.getUserId());
                    String url = staffInfo.getPortraitUrl();
                    // A staff member with an empty or null portrait URL gets a generated default
                    // avatar instead.
                    if(TextUtils.isEmpty(url)){
                        info.setPortraitUrl(DefaultPortraitGenerate.generateDefaultAvatar(staffInfo));
                    } else {
                        info.setPortraitUrl(url);
                    }
                    info.setConversationType(Conversation.ConversationType.PRIVATE);
                    selectedInfos.add(info);
                }
            });

        }
        // Groups get the same treatment, but an empty group portrait URL is kept as is.
        for (String Id : PickManager.getInstance().getCheckedGroupIds()) {
            GroupTask.getInstance().getGroupInfo(Id, new SimpleResultCallback<GroupInfo>(){
                @Override
                public void onSuccessOnUiThread(GroupInfo groupInfo) {
                    if (generation != selectGeneration) {
                        return;
                    }
                    SelectedContactInfo info = new SelectedContactInfo();
                    info.setName(groupInfo.getName());
                    info.setId(groupInfo.getId());
                    info.setPortraitUrl(groupInfo.getPortraitUrl());
                    info.setConversationType(Conversation.ConversationType.GROUP);
                    selectedInfos.add(info);
                }
            });

        }
    }

    @Override
    protected SearchAndMultiPickContactAndGroupFragment onResolveSearchFragment() {
        return new SearchAndMultiPickContactAndGroupFragment();
    }

    /**
     * The passed ids are ignored; handleBack reads staff and group ids straight from PickManager.
     */
    @Override
    protected void onClickConfirmButton(List<String> checkedStaffIds) {
        handleBack(true);
    }

    @Override
    protected SearchAndMultiPickContactAndGroupFragment onResolvePickFragment() {
        return new SearchAndMultiPickContactAndGroupFragment();
    }

    @Override
    public void onPickStaffOverMaxLimit(int limit) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Starts the picker for creating a chat with a maximum group count and a preselected list; the
     * caller gets the result under TO_FORWARD_SELECT_ACTIVITY with result code 80.
     */
    public static void startCreateGroupSearchActivity(Activity activity, ArrayList<SelectedContactInfo> createGroupContactInfos, int groupIdsMaxCount){
        Intent intent = new Intent(activity,SelectSearchContactAndGroupActivity.class);
        intent.putExtra(ForwardConst.CREATE_NEW_CHAT,true);
        intent.putExtra(ForwardConst.GROUP_IDS_MAX_COUNT,groupIdsMaxCount);
        intent.putExtra(ForwardConst.SELECTED_CONTACTS,createGroupContactInfos);
        activity.startActivityForResult(intent, IntentRequestCode.TO_FORWARD_SELECT_ACTIVITY);
    }

    /**
     * Starts the picker for adding members, passing ids already in the group, a preselected list
     * and a limit stored under the plain key "limit".
     */
    public static void startGroupAddMemberActivity(Activity activity, ArrayList<String> joinedId, ArrayList<SelectedContactInfo> selectedContactInfos, int limit){
        Intent intent = new Intent(activity,SelectSearchContactAndGroupActivity.class);
        intent.putExtra(ForwardConst.ADD_NEW_CONTACT_TO_GROUP,true);
        intent.putStringArrayListExtra(ForwardConst.GROUP_MEMBER_IDS,joinedId);
        intent.putExtra(ForwardConst.SELECTED_CONTACTS,selectedContactInfos);
        intent.putExtra("limit",limit);
        activity.startActivityForResult(intent, IntentRequestCode.TO_FORWARD_SELECT_ACTIVITY);
    }

    @Override
    protected void onPickSummaryViewClick() {
        // The detail screen gets a snapshot holding only the lookups finished so far.
        ArrayList<SelectedContactInfo> cloned = new ArrayList<>();
        cloned.addAll(selectedInfos);
        Intent intentClicked = new Intent(this, ForwardSelectedDetailActivity.class);
        intentClicked.putExtra(ForwardConst.FROM_FORWARD_GROUP,false);
        intentClicked.putParcelableArrayListExtra(ForwardConst.SELECTED_CONTACTS,cloned);
        startActivityForResult(intentClicked, IntentRequestCode.REMOVE_ITEMS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the detail screen changes the selection.
        if (resultCode == RESULT_OK && requestCode == IntentRequestCode.REMOVE_ITEMS) {
            ArrayList<String> removedIds = data.getStringArrayListExtra(ForwardConst.REMOVED);
            // An explicit iterator lets entries be removed while walking the list; removing inside
            // a for-each loop would throw ConcurrentModificationException.
            Iterator iterator = selectedInfos.iterator();
            while (iterator.hasNext()) {
                SelectedContactInfo info = (SelectedContactInfo) iterator.next();
                if (removedIds.contains(info.getId())) {
                    iterator.remove();
                }
            }
            // Marks the remaining entries as checked in PickManager again.
            for (SelectedContactInfo info:selectedInfos) {
                if(info.getConversationType().equals(Conversation.ConversationType.PRIVATE)){
                    PickManager.getInstance().checkStaff(info.getId(),true);
                } else if(info.getConversationType().equals(Conversation.ConversationType.GROUP)){
                    PickManager.getInstance().checkGroup(info.getId(),true);
                }
            }


        }
    }

    @Override
    protected void updateCountView() {
        super.updateCountView();
        // Counts come from PickManager, not from selectedInfos, so they are current even while
        // lookups are pending.
        Set<String> staffId = PickManager.getInstance().getCheckedStaffIds();
        Set<String> groupId = PickManager.getInstance().getCheckedGroupIds();
        int contactCount = staffId.size();
        int groupCount = groupId.size();
        // Example: 3 contacts and 0 groups uses the contacts text; 0 contacts and 2 groups uses
        // the group-only text; 3 and 2 joins both texts. With nothing checked, the first branch
        // shows a contact count of 0.
        if(groupCount==0){
            countTextView.setText(getString(R.string.rce_selected_contacts_count,contactCount));
        } else if(contactCount==0){
            //说明选中的都是群组;
            countTextView.setText(getString(R.string.rce_selected_only_group,groupCount));
        } else {
            countTextView.setText(getString(R.string.rce_selected_contacts_count,contactCount)
                    + getString(R.string.rce_selected_groups_count, groupCount));
        }
        // Each count update restarts all lookups, so every check or uncheck rebuilds
        // selectedInfos.
        updateSelectContact();
    }

    @Override
    public void onBackClick() {
        hideSummaryLayout();
        handleBack(false);
    }

    @Override
    public void onBackPressed() {
        // The fragment in the container gets the back key first; if it reports it handled, the
        // activity stays open.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        boolean consumed = false;
        if (fragment instanceof OnBackPressedListener) {
            OnBackPressedListener listener = (OnBackPressedListener) fragment;
            consumed = listener.onBackPressed();
        }
        if(!consumed) {
            hideSummaryLayout();
            handleBack(false);
        }
    }

    private void hideSummaryLayout() {
        if (summaryLinearLayout.getVisibility() == View.VISIBLE) {
            summaryLinearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The checked sets are copied into ArrayLists because putStringArrayListExtra takes an
     * ArrayList.
     */
    private void handleBack(boolean isConfirm){
        ArrayList<String> checkedStaffIds = new ArrayList<>();
        ArrayList<String> checkedGroupIds = new ArrayList<>();
        checkedStaffIds.addAll(PickManager.getInstance().getCheckedStaffIds());
        checkedGroupIds.addAll(PickManager.getInstance().getCheckedGroupIds());
        Intent intent = new Intent();
        intent.putStringArrayListExtra(ForwardConst.SELECTED_STAFF_BACK, checkedStaffIds);
        intent.putStringArrayListExtra(ForwardConst.SELECTED_GROUP_BACK, checkedGroupIds);
        intent.putExtra("isConfirm",isConfirm);
        // The result code is the literal 80, not RESULT_OK, for confirm and back alike; the caller
        // tells them apart only by isConfirm.
        setResult(80, intent);
        finish();
    }
}
