/*
 * A fragment that shows one department's members through OrganizationMemberAdapter. It acts as the
 * adapter's listener for department, sub-company and staff rows. Its root view swallows touches.
 * While its view exists, it listens on EventBus for alias and staff-info changes and forwards them
 * to the adapter so the matching staff row refreshes. A staff click goes to an outside listener if
 * one is set; otherwise it opens a private conversation unless the tapped staff member is the
 * current account.
 */
package cn.rongcloud.contactx.organization;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.rongcloud.contactx.common.OnStaffItemClickListener;

import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.IMTask;
import io.rong.imlib.model.Conversation;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class OrganizationMemberFragment extends BaseOrganizationMemberFragment implements OnStaffItemClickListener, View.OnTouchListener {

    private OnStaffItemClickListener onStaffItemClickListener;


    /**
     * Stores the three values in the argument bundle under these exact key strings, so any reader
     * must use the same keys.
     */
    public static OrganizationMemberFragment newFragment(String departId, String addressBookAuth, boolean showParentOnBackPressed) {
        OrganizationMemberFragment organizationMemberFragment = new OrganizationMemberFragment();
        Bundle bundle = new Bundle();
        bundle.putString("departId", departId);
        bundle.putString("addressBookAuth", addressBookAuth);
        bundle.putBoolean("showParentOnBackPressed", showParentOnBackPressed);
        organizationMemberFragment.setArguments(bundle);
        return organizationMemberFragment;
    }

    @Override
    protected BaseOrganizationMemberAdapter onResolveAdapter() {
        OrganizationMemberAdapter adapter = new OrganizationMemberAdapter(getActivity());
        adapter.setOnOrganizationItemClickListener(this);
        adapter.setOnSubCompanyItemClickListener(this);
        adapter.setOnStaffItemClickListener(this);
        return adapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = super.onCreateView(inflater, container, savedInstanceState);
        // The root view uses onTouch, which always returns true, so touches that no child handles
        // stop here instead of reaching views underneath.
        contentView.setOnTouchListener(this);
        // 注册事件
        // Subscribes to the main-thread alias and staff-info handlers below.
        EventBus.getDefault().register(this);
        return contentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Paired with the registration in onCreateView, so events stop arriving once the view is
        // gone and the adapter is no longer shown.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onStaffItemClick(String staffId, String staffName) {

        // An outside listener fully replaces the default behaviour, including the conversation
        // launch.
        if (onStaffItemClickListener != null) {
            onStaffItemClickListener.onStaffItemClick(staffId, staffName);
        } else {
            // Tapping one's own account entry does nothing; any other staff ID opens a private
            // chat titled with the staff name.
            if (TextUtils.equals(staffId, CacheTask.getInstance().getAccount())
                    || TextUtils.equals(staffId, CacheTask.getInstance().getAccount())) {

            } else {
                IMTask.IMKitApi.startConversation(getContext(), Conversation.ConversationType.PRIVATE, staffId, staffName);
            }
        }
    }

    /**
     * Group item clicks are accepted and ignored.
     */
    @Override
    public void onGroupItemClick(String groupId, String groupName) {

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }

    public void setOnStaffItemClickListener(OnStaffItemClickListener onStaffItemClickListener) {
        this.onStaffItemClickListener = onStaffItemClickListener;
    }


    /**
     * The cast holds because onResolveAdapter always builds an OrganizationMemberAdapter.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.AliasChangedEvent event) {
        ((OrganizationMemberAdapter) this.organizationMemberAdapter).updateStaffAlias(event.getUserId(), event.getAlias());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.StaffInfoUpdateEvent event) {
        // Only the user ID and portrait URL are taken from the event's staff info.
        StaffInfo info = event.getStaffInfo();
        ((OrganizationMemberAdapter) this.organizationMemberAdapter).updateStaffPortrait(info.getUserId(), info.getPortraitUrl());
    }

}
