/*
 * Lists the staff currently checked in PickManager and lets each be unchecked. onCreate rejects a
 * fresh creation while nothing is checked. onCreateView builds the RecyclerView and adapter, then
 * calls loadCheckedStaff. That method reads staff records from the local database, and when some
 * ids have no record it requests them through UserTask and reads the database again on the UI
 * thread. onDestroy clears and nulls both lists, and a late callback checks for this before
 * touching the adapter.
 */
package cn.rongcloud.picker.organization;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.contact.R;
import cn.rongcloud.picker.PickManager;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.OrganizationTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.UserTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PickedStaffListFragment extends Fragment implements PickedStaffListAdapter.OnRemoveStaffButtonClickListener {
    private PickedStaffListAdapter adapter;

    /**
     * Holds the result of the first database read, which becomes the fallback when the read after
     * fetching comes back empty.
     */
    private List<StaffInfo> mStaffInfoList;

    public static PickedStaffListFragment newFragment(ArrayList<String> initialCheckedIds) {
        PickedStaffListFragment fragment = new PickedStaffListFragment();
        Bundle bundle = new Bundle();
        // The ids are stored under the argument key "initialCheckedIds".
        bundle.putStringArrayList("initialCheckedIds", initialCheckedIds);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The picker must already hold at least one checked id. A null or empty set makes a fresh
        // creation throw IllegalArgumentException.
        Set<String> initialCheckedIds = PickManager.getInstance().getCheckedStaffIds();
        if (savedInstanceState == null && (initialCheckedIds == null || initialCheckedIds.isEmpty())) {
            // The check applies only to a fresh creation. A restored fragment skips it even if the
            // set is now empty.
            throw new IllegalArgumentException("initialCheckedIds must not be null");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rce_contactx_check_list_fragment, container, false);

        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // A new adapter is made on every view creation. Its listener is set before setAdapter so
        // that every holder receives it.
        adapter = new PickedStaffListAdapter();
        adapter.setOnRemoveStaffButtonClickListener(this);
        recyclerView.setAdapter(adapter);

        loadCheckedStaff();

        return view;
    }


    @Override
    public void onRemoveStaffButtonClick(String id) {
        // PickManager is updated before the row is removed, so the shared set and the visible list
        // stay in step.
        PickManager.getInstance().checkStaff(id, false);
        adapter.removePickedStaff(id);
    }

    /**
     * A field rather than a local, so the callback reads the same snapshot and onDestroy can clear
     * it.
     */
    private List<String> ids;
    public void loadCheckedStaff() {
        // Copying into an ArrayList freezes the checked set as it is now, so later checks do not
        // change this request.
        ids = new ArrayList<>(PickManager.getInstance().getCheckedStaffIds());
        mStaffInfoList = OrganizationTask.getInstance().getStaffInfoWithMainPathFromDb(ids);
        SLog.d("Teams-Log", "PStaffLF", "mStaffInfoList size [[[[  " + mStaffInfoList.size());
        SLog.d("Teams-Log", "PStaffLF", "ids size  ..... " + ids.size());
        // With 3 ids and 3 rows, the adapter is filled directly. With 3 ids and only 2 rows, or
        // with no rows at all, the fetch below runs instead.
        if (mStaffInfoList.size() > 0 && ids.size() == mStaffInfoList.size() ) {
            updateTheAdapterData(mStaffInfoList);
            return;
        }
        // The local database lacks some picked staff, so fetch them first and then re-read the database
        UserTask.getInstance().getStaffInfoList(ids, new SimpleResultCallback<List<StaffInfo>>() {
            @Override
            public void onSuccessOnUiThread( List<StaffInfo> result) {
                // Both fields are null after onDestroy, so a callback that arrives late returns
                // without touching the adapter.
                if (ids == null || mStaffInfoList == null) {
                    return;
                }
                SLog.d("Teams-Log", "PStaffLF", "getStaffInfoList size - " + result.size());
                SLog.d("Teams-Log", "PStaffLF", "ids size  ......... " + ids.size());
                // The rows come from a second database read with the same ids, not from result.
                List<StaffInfo> mList =  OrganizationTask.getInstance().getStaffInfoWithMainPathFromDb(ids);
                SLog.d("Teams-Log", "PStaffLF", "getStaffInfoList mList size >>> " + mList.size());
                // If the second read still finds nothing, the list falls back to the first read's
                // rows, which may also be empty.
                if (mList.isEmpty()) {
                    mList.addAll(mStaffInfoList);
                }
                SLog.d("Teams-Log", "PStaffLF", "mStaffInfoList size ]]]] " + mStaffInfoList.size());
                SLog.d("Teams-Log", "PStaffLF", "getStaffInfoList mList size <<<< " + mList.size());
                updateTheAdapterData(mList);
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                super.onFailOnUiThread(errorCode);
                // A failure is only logged. The adapter keeps whatever list it had, which on a
                // first load is none, so no rows are shown.
                SLog.d("Teams-Log", "PStaffLF", "getStaffInfoList errorCode - " + errorCode.getMessage());
            }
        });
    }

    private void updateTheAdapterData(List<StaffInfo> mList) {
        // The adapter keeps this list by reference, so removePickedStaff edits it later.
        adapter.setStaffInfos(mList);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mStaffInfoList != null) {
            mStaffInfoList.clear();
            mStaffInfoList = null;
        }
        if (ids != null) {
            ids.clear();
            ids = null;
        }
        SLog.d("Teams-Log", "PStaffLF", "onDestroy clear list  ");
    }
}
