/*
 * Shows the user's friends in a checkable multi-pick list. It inflates the friends layout, hides
 * its new-friend entry and starts a FriendTask request each time the view is created. The result
 * comes back on the UI thread and either fills the inherited staff adapter or swaps the list for
 * an empty-state view.
 */
package cn.rongcloud.picker.portal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cn.rongcloud.contact.R;

import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.FriendTask;
import io.rong.imkit.rcelib.SimpleResultCallback;

import java.util.List;

public class FriendListMultiPickFragment extends BaseCheckableStaffListFragment {

    private RelativeLayout emptyLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.rce_contactx_module_friends_fragment,
                container,
                false);
        // emptyLayout is assigned before loading starts because the callback in loadFriends uses
        // it.
        emptyLayout = view.findViewById(R.id.emptyLayout);
        // The shared friends layout has a new-friend entry, and this picker hides it.
        view.findViewById(R.id.newFriendLayout).setVisibility(View.GONE);
        loadFriends();
        return view;
    }

    private void loadFriends() {
        FriendTask.getInstance().getFriendList(new SimpleResultCallback<List<StaffInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<StaffInfo> friendList) {
                List<StaffInfo> list = friendList;
                // A non-empty result replaces the adapter's staff list and refreshes it. An empty
                // result hides the list and shows the empty layout, and removes its click listener
                // so tapping it does nothing.
                if (list.size() > 0) {
                    baseStaffListAdapter.setStaffList(list);
                    baseStaffListAdapter.notifyDataSetChanged();
                } else {
                    recyclerView.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                    emptyLayout.setOnClickListener(null);
                }
            }
        });
    }

}
