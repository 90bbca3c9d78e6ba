/*
 * Detail screen for a person that adds an account, email and workplace panel under the base
 * user-detail layout. updateUIWithFriendState picks which of name, chat button, friend-request
 * view, panel and options to show, based on whether the viewer is a visitor, the friend
 * relationship, the target's user type and the entry source. updateFriendInfo re-runs that choice
 * after friend data arrives, and loadEmail fills the panel from the staff record and its JSON
 * extra.
 */
package cn.rongcloud.contact;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.rong.imkit.model.FriendInfo;
import io.rong.imkit.model.imenum.FriendStatus;
import io.rong.imkit.model.StaffExtraInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.model.UserType;
import cn.rongcloud.widget.ListItemTextView;

import com.google.gson.Gson;

public class VisitorDetailFragment extends UserDetailBaseFragment {

    private final static String TAG = VisitorDetailFragment.class.getSimpleName();
    private View detailView;

    private ListItemTextView livAccount;
    private ListItemTextView livEmail;
    private ListItemTextView livWorkPlace;


    /**
     * Packs the given StaffInfo into the fragment arguments under the key "staffInfo".
     */
    public static VisitorDetailFragment newInstance(final StaffInfo staffInfo) {

        Bundle args = new Bundle();
        VisitorDetailFragment visitorDetailFragment = new VisitorDetailFragment();
        args.putParcelable("staffInfo", staffInfo);
        visitorDetailFragment.setArguments(args);
        return visitorDetailFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The view from this second super call is the one returned; the extra panel is inflated
        // without a parent and added to detailInfoLayout.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        detailView = LayoutInflater.from(getActivity()).inflate(R.layout.rce_module_view_user_detail_info, null);
        detailInfoLayout.addView(detailView);
        momentLayout.setVisibility(View.GONE);
        // The panel and moments start hidden; updateUIWithFriendState decides later whether they
        // appear.
        detailView.setVisibility(View.GONE);
        livAccount = detailView.findViewById(R.id.liv_account);
        livEmail = detailView.findViewById(R.id.liv_email);
        livWorkPlace = detailView.findViewById(R.id.liv_workplace);
        return view;
    }

    @Override
    protected void updateUIWithFriendState() {
        // Hiding these at the start of every call means repeated calls, such as from
        // updateFriendInfo, never keep a panel shown by an earlier state.
        momentLayout.setVisibility(View.GONE);
        detailView.setVisibility(View.GONE);
        boolean shouldShowOption = true;
        if (UserType.VISITOR.equals(myStaffInfo.getUserType())) {
            // 当前用户为游客
            if (userId.equals(myStaffInfo.getUserId())) {
                // 用户类型是游客并且查看自己
                showVisitorOwnUI(myStaffInfo);
                // The early return skips the search-select override and the final observer call,
                // because showVisitorOwnUI has already reported false to the observer.
                return;
            }
            if (getFriendRelationship().isFriend()) {
                // 用户类型是游客, 查看好友
                llChatButton.setVisibility(View.VISIBLE);
                updateVisitorUI();
            } else {
                // 用户类型是游客, 查看非好友
                String realName = staffInfo.getName();
                if (!hideFullName) {
                    showName.setText(realName);
                } else {
                    // Masking replaces the last character with an asterisk, so "Alice" becomes
                    // "Alic*"; this expects a non-empty name.
                    String hideFullNameStr = staffInfo.getName().substring(0, realName.length() - 1) + "*";
                    showName.setText(hideFullNameStr);
                }
                llChatButton.setVisibility(View.GONE);
                momentLayout.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(alias)) {
                    showName.setText(alias);
                }
                // The request view is told whether the relationship status is INVITED, and a null
                // status counts as not invited.
                initFriendRequestView(getFriendRelationship().getStatus() != null
                        && getFriendRelationship().getStatus().equals(FriendStatus.INVITED));
                shouldShowOption = false;
            }
        } else {
            // 当前用户不是游客
            if (!isFromFriendRequestList() || getFriendRelationship().isFriend()) {
                if (getFriendRelationship().isFriend()) {
                    llChatButton.setVisibility(View.VISIBLE);
                    updateVisitorUI();
                } else {
                    if (UserType.STAFF.equals(staffInfo.getUserType())) {
                        llChatButton.setVisibility(View.VISIBLE);
                        // Chat stays hidden when the target is an executive and the viewer is not.
                        if (!myStaffInfo.isExecutive() && staffInfo.isExecutive()) {
                            llChatButton.setVisibility(View.GONE);
                        }
                        updateVisitorUI();
                    } else {
                        initFriendRequestView(getFriendRelationship().getStatus() != null
                                && getFriendRelationship().getStatus().equals(FriendStatus.INVITED));
                        momentLayout.setVisibility(View.GONE);
                        showName.setText(TextUtils.isEmpty(alias) ? name : alias);
                        shouldShowOption = false;
                    }
                }
            } else {
                // Reached only when opened from the friend request list for someone who is not yet
                // a friend.
                initFriendRequestView(getFriendRelationship().getStatus() != null
                        && getFriendRelationship().getStatus().equals(FriendStatus.INVITED));
                updateFriendUI();
                shouldShowOption = false;
            }
        }
        // Opening from a search selection overrides every branch above, hiding chat, moments and
        // options.
        if (isFromSearchSelect()) {
            llChatButton.setVisibility(View.GONE);
            shouldShowOption = false;
            momentLayout.setVisibility(View.GONE);
        }
        // The observer is optional; when it is set, it receives the final shouldShowOption
        // decision.
        if (optionShowObserver != null) {
            optionShowObserver.showOption(shouldShowOption);
        }
    }

    private void showVisitorOwnUI(StaffInfo staffInfo) {
        if (optionShowObserver != null) {
            optionShowObserver.showOption(false);
        }
        detailView.setVisibility(View.VISIBLE);
        llChatButton.setVisibility(View.GONE);
        btFriend.setVisibility(View.GONE);
        showName.setText(staffInfo.getName());

        loadEmail();
    }

    private void updateVisitorUI() {
        detailView.setVisibility(View.VISIBLE);
    }

    private void updateFriendUI() {
        showName.setText(TextUtils.isEmpty(alias) ? name : alias);
        // The same list items are looked up again here before loading, but the panel's visibility
        // is not changed, so it stays hidden.
        livAccount = detailView.findViewById(R.id.liv_account);
        livEmail = detailView.findViewById(R.id.liv_email);
        livWorkPlace = detailView.findViewById(R.id.liv_workplace);
        loadEmail();
    }

    @Override
    protected void updateFriendInfo(FriendInfo friendInfo) {
        // Updates for any other user are ignored; a matching update copies the phone number into
        // staffInfo and then rebuilds the UI.
        if (userId.equals(friendInfo.getId())) {
            staffInfo.setMobile(friendInfo.getTel());
            setFriendRequestContentVisible(false);
            btFriend.setVisibility(View.GONE);
            updateUIWithFriendState();
        }
    }

    private void loadEmail() {
        // The email is set unconditionally, while account and workplace change only when the extra
        // JSON is non-empty and is parsed by Gson into StaffExtraInfo.
        livEmail.setDetail(staffInfo.getEmail());
        String extra = staffInfo.getExtra();
        if (!TextUtils.isEmpty(extra)) {
            StaffExtraInfo staffExtraInfo = new Gson().fromJson(extra, StaffExtraInfo.class);
            livAccount.setDetail(staffExtraInfo.userName);
            livWorkPlace.setDetail(staffExtraInfo.workPlaceName);
        }
    }
}
