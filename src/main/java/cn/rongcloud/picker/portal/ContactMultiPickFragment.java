/*
 * Drives the main page of the multi-select picker and builds its adapter with itself as every
 * listener. It hands department, other-company and friend taps to ContactMultiPickActivity and
 * records staff check toggles in the PickManager singleton. While the view exists, it is
 * registered as a PickManager status listener, and each status callback redraws the whole list. A
 * sticky forward-message event supplies the message or messages that the group entry passes on in
 * forward-select mode. The view teardown removes that sticky event and unregisters from both the
 * event bus and PickManager.
 */
package cn.rongcloud.picker.portal;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.rongcloud.common.router.From;
import cn.rongcloud.contact.MyGroupActivity;
import cn.rongcloud.contactx.common.OnOrganizationItemClickListener;
import cn.rongcloud.contactx.portal.BaseContactAdapter;
import cn.rongcloud.contactx.portal.BaseContactFragment;
import cn.rongcloud.contactx.portal.OnMyFriendItemClickListener;
import cn.rongcloud.contactx.portal.OnMyGroupItemClickListener;
import cn.rongcloud.contactx.portal.OnOtherCompanyItemClickListener;
import cn.rongcloud.picker.OnCheckStaffItemListener;
import cn.rongcloud.picker.PickManager;

import io.rong.imkit.model.RouterEvent;
import io.rong.imlib.model.Message;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ContactMultiPickFragment extends BaseContactFragment implements OnOrganizationItemClickListener, OnOtherCompanyItemClickListener,
        OnMyFriendItemClickListener, OnCheckStaffItemListener, OnMyGroupItemClickListener, PickManager.OnCheckStatusUpdateListener {
    /**
     * Origin code read from the "from" argument; it is compared with From.FORWARD_SELECT to switch
     * on forward-select behaviour.
     */
    private int from;
    private Message forwardMessage;
    /**
     * Starts empty so the group entry has a list to pass even if no forward event arrived; the
     * event replaces it with its own list.
     */
    private ArrayList<Message> forwardMessages = new ArrayList<>();

    public static ContactMultiPickFragment newInstance(int from) {
        ContactMultiPickFragment fragment= new ContactMultiPickFragment();
        Bundle args = new Bundle();
        args.putInt(ContactMultiPickActivity.FROM, from);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Read before super.onCreate, so the value is already set while the base class runs its
        // own onCreate.
        if (getArguments() != null) {
            from = getArguments().getInt(ContactMultiPickActivity.FROM);
        }
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Paired with the unregister in onDestroyView, so a recreated view registers again.
        PickManager.getInstance().registerOnCheckStatusUpdateListener(this);
        // The isRegistered guard stops a second register call, which EventBus rejects with an
        // exception, when the view is recreated.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        return view;
    }

    /**
     * sticky = true delivers the last posted event as soon as the fragment registers, so a forward
     * event posted before this page opened still arrives; MAIN runs the handler on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEvent(RouterEvent.ForwardMessageEvent event) {
        forwardMessage = event.getForwardMessage();
        forwardMessages = event.getForwardMessages();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the sticky event stops a later picker from receiving this same forward request.
        RouterEvent.ForwardMessageEvent stickyEvent = EventBus.getDefault().getStickyEvent(RouterEvent.ForwardMessageEvent.class);
        if (stickyEvent != null) {
            EventBus.getDefault().removeStickyEvent(stickyEvent);
        }
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        PickManager.getInstance().unRegisterOnCheckStatusUpdateListener(this);
    }

    @Override
    protected BaseContactAdapter onResolveAdapter() {
        // The adapter's forward-select flag and the group listener both depend on from; outside
        // forward-select mode no group listener is set.
        ContactMultiPickAdapter adapter = new ContactMultiPickAdapter(this, From.FORWARD_SELECT.getFrom() == from);
        adapter.setCheckStaffListener(this);
        adapter.setOnOrganizationItemClickListener(this);
        adapter.setOnOtherCompanyItemClickListener(this);
        adapter.setOnMyFriendItemClickListener(this);
        if (From.FORWARD_SELECT.getFrom() == from) {
            adapter.setOnMyGroupItemClickListener(this);
        }
        return adapter;
    }

    @Override
    public void onDepartItemClick(String departId, String departName) {
        ((ContactMultiPickActivity) getActivity()).onOrganizationItemClick(departId);
    }

    @Override
    public void onOtherCompanyItemClick() {
        ((ContactMultiPickActivity) getActivity()).onOtherCompanyItemClick();
    }

    @Override
    public void onMyFriendItemClick() {
        ((ContactMultiPickActivity) getActivity()).onMyFriendItemClick();
    }

    @Override
    public void onCheckStaff(String userId, boolean isCheck, int position) {
        // Only records the change in PickManager; the list is redrawn in onCheckStatusUpdate, not
        // here.
        PickManager.getInstance().checkStaff(userId, isCheck);
    }

    @Override
    public void onCheckStatusUpdate(String userId) {
        // Redraws every row whatever user changed, since any visible row may show that user.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onMyGroupItemClick() {
        if (From.FORWARD_SELECT.getFrom() == from) {
            // In forward-select mode the group picker opens by action string and receives the
            // forwarded message or messages plus a multi-select flag; otherwise the plain group
            // list opens.
            Intent intent = new Intent();
            intent.putExtra("message", forwardMessage);
            intent.putParcelableArrayListExtra("message_list", forwardMessages);
            intent.putExtra("isMultiSelect", true);
            intent.setAction("cn.rongcloud.rce.kit.ui.forward.ForwardSelectGroupActivity");
            startActivity(intent);
        } else {
            Intent intent = new Intent(getContext(), MyGroupActivity.class);
            startActivity(intent);
        }
    }
}
