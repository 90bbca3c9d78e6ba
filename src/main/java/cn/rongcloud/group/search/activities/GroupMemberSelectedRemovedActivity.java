/*
 * Shows the members picked on the mute screen so the user can drop some, then returns the dropped
 * ids. The picked ids and the group id arrive in the intent. Group info and the full member list
 * load by callback, and the members whose ids were picked go into allMap. The content and search
 * fragments both receive that map once both loads are done; each delete removes from it and
 * refreshes both.
 */
package cn.rongcloud.group.search.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.contact.R;
import cn.rongcloud.group.search.fragments.GroupSelectedFragment;
import cn.rongcloud.group.search.fragments.GroupSelectedSearchFragment;
import cn.rongcloud.group.search.interfaces.OnGroupMemberItemDeleteClickListener;
import cn.rongcloud.searchx.BaseSearchableActivity;
import cn.rongcloud.searchx.SearchSupportFragment;

import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.GroupMemberInfo;
import io.rong.imkit.rcelib.GroupTask;
import io.rong.imkit.rcelib.SimpleResultCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GroupMemberSelectedRemovedActivity extends BaseSearchableActivity implements OnGroupMemberItemDeleteClickListener {
    /**
     * Maps the picked ids to their member records. Deletes shrink it, and finish compares it with
     * checkedIdListOrigin.
     */
    private HashMap<String, GroupMemberInfo> allMap = new HashMap<>();
    private String targetId;
    private GroupInfo mGroupInfoTemp;
    private List<GroupMemberInfo> memberTemp;
    private String title;
    /**
     * The ids as received; finish edits this list into the result.
     */
    private ArrayList<String> checkedIdListOrigin;
    private GroupSelectedFragment contentFragment;
    private GroupSelectedSearchFragment searchFragment;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        Intent intent = getIntent();
        checkedIdListOrigin = intent.getStringArrayListExtra("selectedContacts");
        targetId = intent.getStringExtra(CommonConstant.ConversationConst.TARGET_ID);
        // Fragments are built before super.createApp so that onResolveContentFragment and
        // onResolveSearchFragment have instances to return if the base class asks during creation.
        initFragment();
        super.createApp(savedInstanceState);
        initData();
    }

    private void initData() {
        GroupTask.getInstance().getGroupInfo(targetId, new SimpleResultCallback<GroupInfo>() {
            @Override
            public void onSuccessOnUiThread(GroupInfo groupInfo) {
                mGroupInfoTemp = groupInfo;
                title = String.format(getString(R.string.rce_group_members_number), mGroupInfoTemp.getMemberCnt());
                updateActionBar(false, null, null, title, false);
                isDataReady();
            }
        });
        GroupTask.getInstance().getGroupMemberList(targetId, new SimpleResultCallback<List<GroupMemberInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<GroupMemberInfo> list) {
                memberTemp = list;
                // allMap is filled before isDataReady so that the fragments receive the picked
                // members.
                handleData(memberTemp);
                isDataReady();
            }
        });
    }

    private void isDataReady() {
        // Runs from both callbacks and acts only once both have delivered, giving both fragments
        // the same map.
        if (mGroupInfoTemp != null && memberTemp != null) {
            contentFragment.onDataReady(mGroupInfoTemp,allMap);
            searchFragment.onDataReady(mGroupInfoTemp,allMap);
        }
    }

    private void handleData(List<GroupMemberInfo> allData) {
        for (GroupMemberInfo memberInfo : allData) {
            // Members that were not picked stay out of the map, and a picked id with no matching
            // member never enters it.
            if(checkedIdListOrigin.contains(memberInfo.getMemberId())){
                allMap.put(memberInfo.getMemberId(),memberInfo);
            }
        }
    }

    private void initFragment() {
        contentFragment = new GroupSelectedFragment();
        searchFragment = new GroupSelectedSearchFragment();
        contentFragment.setGroupMemberItemDeleteClickListener(this);
        searchFragment.setGroupMemberItemDeleteClickListener(this);
        contentFragment.setTargetId(targetId);
        searchFragment.setTargetId(targetId);
    }

    @Override
    protected Fragment onResolveContentFragment() {
        return contentFragment;
    }

    @Override
    protected <T extends Fragment & SearchSupportFragment> T onResolveSearchFragment() {
        return (T) searchFragment ;
    }

    @Override
    public void onGroupMemberItemDeleteClick(String memberId) {
        deleteItem(memberId);
    }

    private void deleteItem(String removed) {
        // Both fragments are refreshed because they show the same map.
        allMap.remove(removed);
        notifyDataSetChanged();
    }
    private void notifyDataSetChanged() {
        contentFragment.notifyDataSetChanged();
        searchFragment.notifyDataSetChanged();
    }

    /**
     * The result is the passed ids minus those still in allMap. Example: passed [a, b, c] with b
     * deleted leaves allMap {a, c}, so [b] is returned. Ids that matched no group member are
     * returned too. Before the member list has loaded, no id is returned. RESULT_OK is set on
     * every exit, including back.
     */
    @Override
    public void finish() {
        Intent intent = new Intent();
        if (memberTemp != null) {
            checkedIdListOrigin.removeAll(allMap.keySet());
        } else {
            checkedIdListOrigin.clear();
        }
        intent.putStringArrayListExtra(CommonConstant.ContactConst.REMOVED,checkedIdListOrigin);
        setResult(RESULT_OK, intent);
        super.finish();
    }

}
