package cn.rongcloud.picker.portal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.rongcloud.contactx.portal.FriendListFragment;

/**
 * Single-pick list of the user's friends: the friend list without the new-friend entry and the
 * file-transfer robot; a tap goes to the listener the picker set.
 */
public class FriendListSinglePickFragment extends FriendListFragment {

    public FriendListSinglePickFragment() {
        setExistFileTransferRobot(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        newFriendLayout.setVisibility(View.GONE);
        return view;
    }
}
