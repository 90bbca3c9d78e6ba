/*
 * Shows the contacts page: a RecyclerView driven by a ContactNewAdapter, plus two fixed header
 * rows for friends and joined groups. Permissions and a feature flag show or hide these parts each
 * time the view is created. The adapter reports company expansion, department taps and the
 * other-companies row back to this fragment. The fragment then expands the company in place or
 * opens the matching activity with a slide-in animation. A department tap first fetches the
 * signed-in user's staff info so its addressBookAuth can be passed along. Radar page tracking
 * starts in onCreateView and ends in onDestroyView, bracketing the view's lifetime.
 */
package cn.rongcloud.contactx.portal.newui;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.contact.MyGroupActivity;
import cn.rongcloud.contact.R;
import cn.rongcloud.contactx.common.OnCompanyCategoryItemClickListener;
import cn.rongcloud.contactx.common.OnOrganizationItemClickListener;
import cn.rongcloud.contactx.common.OnStaffItemClickListener;
import cn.rongcloud.contactx.common.OnStaffItemLongClickListener;
import cn.rongcloud.contactx.organization.OrganizationMemberActivity;
import cn.rongcloud.contactx.portal.FriendActivity;
import cn.rongcloud.contactx.portal.OnOtherCompanyItemClickListener;
import cn.rongcloud.contactx.portal.OnStarContactItemLongClickListener;
import cn.rongcloud.contactx.portal.OtherCompanyActivity;
import cn.rongcloud.radar.RadarUtils;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.brivario.teamslib.config.UniformAuth;

import io.rong.imkit.model.StaffExtraInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.FeatureConfigManager;
import io.rong.imkit.rcelib.FriendTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.UserTask;

/**
 * 通讯录界面
 */
public class ContactNewFragment extends BaseContactNewFragment implements OnCompanyCategoryItemClickListener, OnOrganizationItemClickListener, OnOtherCompanyItemClickListener, NoDoubleClickListener {
    private static final String TAG = "ContactNewFragment";
    /**
     * Defaults to true and is overwritten from the arguments in onCreate; onResolveAdapter passes
     * it into the ContactNewAdapter constructor.
     */
    private boolean showMyGroupItem = true;
    private OnStaffItemClickListener onStaffItemClickListener;
    private OnStarContactItemLongClickListener onStarContactItemLongClickListener;
    private OnStaffItemLongClickListener onStaffItemLongClickListener;
    private TextView tvFriendRequestRemind;
    private View layoutMyFriend;
    private View layoutMyGroup;


    /**
     * 创建ContactNewFragment实例
     *
     * @param showMyGroupItem 是否显示我加入的群组
     * @return ContactNewFragment实例
     */
    public static ContactNewFragment newInstance(boolean showMyGroupItem) {
        // Arguments survive fragment recreation, unlike fields set by a constructor, so the flag
        // is stored under the same key that onCreate reads back.
        Bundle bundle = new Bundle();
        bundle.putBoolean("showMyGroupItem", showMyGroupItem);

        ContactNewFragment fragment = new ContactNewFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, such as when the fragment is built by a plain constructor, the
        // default of true stays.
        Bundle bundle = getArguments();
        if (bundle != null) {
            showMyGroupItem = bundle.getBoolean("showMyGroupItem");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RadarUtils.getInstance().onPageStarted(this);
        View view = inflater.inflate(R.layout.rce_contactx_contact_fragment_new, container, false);

        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // adapter is the base-class field; the cast in onCompanyCategoryItemClick relies on it
        // being the ContactNewAdapter built by onResolveAdapter.
        recyclerView.setAdapter(adapter);

        layoutMyFriend = view.findViewById(R.id.layout_my_friend);
        tvFriendRequestRemind = layoutMyFriend.findViewById(R.id.tv_friend_request_remind);
        // Both header rows send their clicks to onNoDoubleClick, which tells them apart by view
        // id.
        layoutMyFriend.setOnClickListener(this);

        layoutMyGroup = view.findViewById(R.id.layout_my_group);
        layoutMyGroup.setOnClickListener(this);

        //控制通讯录部分的展示
        if (UniformAuth.getInstance().hasPermission("contacts")) {
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.GONE);
        }
        if (UniformAuth.getInstance().hasPermission("contacts:group")) {
            layoutMyGroup.setVisibility(View.VISIBLE);
        } else {
            layoutMyGroup.setVisibility(View.GONE);
        }


        // The friends row hides when the friend feature is off; otherwise its unread badge is
        // filled once here, the only place this class refreshes it.
        boolean isHasFriend = FeatureConfigManager.getInstance().getFeature(FeatureConfigManager.ConfigType.CONFIG_FRIEND);
        if (!isHasFriend){
            layoutMyFriend.setVisibility(View.GONE);
        }else {
            getFriendRequestUnreadCount();
        }
        return view;
    }

    @Override
    protected BaseContactNewAdapter onResolveAdapter() {
        // this is passed both as the constructor argument and as all three listeners, so company,
        // department and other-company taps all come back to this fragment.
        ContactNewAdapter adapter = new ContactNewAdapter(this, showMyGroupItem);
        adapter.setOnCompanyCategoryItemClickListener(this);
        adapter.setOnOrganizationItemClickListener(this);
        adapter.setOnOtherCompanyItemClickListener(this);
        return adapter;
    }

    /**
     * companyId is not used; the adapter only receives the requested state, which the view holder
     * computes as the opposite of its current one.
     */
    @Override
    public void onCompanyCategoryItemClick(String companyId, boolean isExpand) {
        ((ContactNewAdapter) adapter).expandCompany(isExpand);
    }

    @Override
    public void onDepartItemClick(final String id, String name) {
        RadarUtils.getInstance().onEvent("click_contacts_department");
        Log.d(TAG, "onDepartItemClick: name:"+name+" ===id:"+id);
        //查询当前用户，判断是否有查看组织架构树权限
        String userId = CacheTask.getInstance().getAccount();
        // The callback runs on the UI thread, so it may start activities directly; only the
        // success path is overridden here.
        UserTask.getInstance().getStaffInfo(userId, new SimpleResultCallback<StaffInfo>() {
            @Override
            public void onSuccessOnUiThread(StaffInfo staffInfo) {
                //获取当前用户的addressBookAuth
                String extra = staffInfo.getExtra();
                // Stays empty when extra is not valid JSON, or when Gson returns null for null or
                // empty input, which makes the field access throw the NullPointerException caught
                // below.
                String addressBookAuth = "";
                try {
                    Gson gson = new Gson();
                    StaffExtraInfo staffExtraInfo = gson.fromJson(extra, StaffExtraInfo.class);
                    addressBookAuth = staffExtraInfo.addressBookAuth;
                } catch (JsonSyntaxException e) {
                    SLog.e("Teams-Log", TAG, e.getMessage());
                } catch (NullPointerException e) {
                    SLog.e("Teams-Log", TAG, e.getMessage());
                }

                // The query is asynchronous, so the fragment may be detached by the time it
                // returns, and without an activity the Intent cannot be built.
                if (getActivity() == null) {
                    return;
                }
                Intent intent = new Intent(getActivity(), OrganizationMemberActivity.class);
                intent.putExtra("organizationId", id);
                // An empty auth is left out rather than sent as an empty extra, so the receiver
                // sees it as absent.
                if (!TextUtils.isEmpty(addressBookAuth)){
                    intent.putExtra("addressBookAuth", addressBookAuth);
                }
                startActivity(intent, ActivityOptions.makeCustomAnimation(getContext(),R.anim.dialog_right_in,R.anim.dialog_right_out).toBundle());
            }
        });
    }

    @Override
    public void onOtherCompanyItemClick() {
        // Uses the same right-slide enter and exit animations as every other navigation in this
        // fragment.
        startActivity(new Intent(getActivity(), OtherCompanyActivity.class), ActivityOptions.makeCustomAnimation(getContext(),R.anim.dialog_right_in,R.anim.dialog_right_out).toBundle());
    }


    /**
     * 设置点击通讯录item监听
     */
    public void setOnStaffItemClickListener(OnStaffItemClickListener onStaffItemClickListener) {
        this.onStaffItemClickListener = onStaffItemClickListener;
    }

    /**
     * 设置长按星标联系人监听
     */
    public void setOnStarContactItemLongClickListener(OnStarContactItemLongClickListener onStarContactItemLongClickListener) {
        this.onStarContactItemLongClickListener = onStarContactItemLongClickListener;
    }

    public void setOnStaffItemLongClickListener(OnStaffItemLongClickListener onStaffItemLongClickListener) {
        this.onStaffItemLongClickListener = onStaffItemLongClickListener;
    }

    @Override
    public void onNoDoubleClick(View v) {
        // Only the two header rows register this listener here; any other view id does nothing.
        if (v.getId()==R.id.layout_my_friend){
            Intent intent = new Intent(getContext(),FriendActivity.class);
            startActivity(intent,ActivityOptions.makeCustomAnimation(getContext(),R.anim.dialog_right_in,R.anim.dialog_right_out).toBundle());
        }else if (v.getId() == R.id.layout_my_group){
            RadarUtils.getInstance().onEvent("click_contacts_mygroup");
            Intent intent = new Intent(getContext(), MyGroupActivity.class );
            startActivity(intent,ActivityOptions.makeCustomAnimation(getContext(),R.anim.dialog_right_in,R.anim.dialog_right_out).toBundle());
        }
    }

    /**
     * 获取好友申请未读数
     */
    private void getFriendRequestUnreadCount() {
        // Example: a count of 3 shows the badge with the text 3, while zero or any negative count
        // hides it.
        int count = FriendTask.getInstance().getFriendRequestUnreadCount();
        if (count > 0){
            tvFriendRequestRemind.setVisibility(View.VISIBLE);
            tvFriendRequestRemind.setText(String.valueOf(count));
        }else {
            tvFriendRequestRemind.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Ends the page tracking begun in onCreateView, so each view creation is paired with one
        // end.
        RadarUtils.getInstance().onPageEnd(this);
    }
}
