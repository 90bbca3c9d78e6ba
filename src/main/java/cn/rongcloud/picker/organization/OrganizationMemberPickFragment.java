/*
 * Shows one organization level whose members can be checked into a shared pick set held by
 * PickManager. Item taps and the select-all row turn into checkStaff or checkOrganization calls on
 * PickManager. PickManager then calls back onCheckStatusUpdate, which redraws the list and
 * recomputes the select-all box. The adapter is built in onResolveAdapter with this fragment as
 * the listener for every check and click, and it reads organization check states back through
 * getOrganizationMemberCheckStatus.
 */
package cn.rongcloud.picker.organization;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.rongcloud.contact.R;
import cn.rongcloud.contactx.organization.BaseOrganizationMemberAdapter;
import cn.rongcloud.contactx.organization.BaseOrganizationMemberFragment;
import cn.rongcloud.picker.CheckedStaffChangedCallback;
import cn.rongcloud.picker.OnCheckDepartItemListener;
import cn.rongcloud.picker.OnCheckStaffItemListener;
import cn.rongcloud.picker.OnCheckSubCompanyItemListener;
import cn.rongcloud.picker.PickManager;
import cn.rongcloud.searchx.common.ActionBarTitleProvider;
import cn.rongcloud.widget.NoDoubleClickListener;

import io.rong.imkit.model.BaseOrgMemberInfo;
import io.rong.imkit.model.OrganizationMemberInfo;

import java.util.List;

public class OrganizationMemberPickFragment extends BaseOrganizationMemberFragment
        implements OnCheckStaffItemListener, OnCheckDepartItemListener, OnCheckSubCompanyItemListener,
        CheckedStaffChangedCallback, PickManager.OnCheckStatusUpdateListener, NoDoubleClickListener, ActionBarTitleProvider, View.OnTouchListener {
    private static final String TAG = "OrganizationMemberPickFragment";
    private OrganizationMemberPickAdapter organizationMemberPickAdapter;
    /**
     * Last state shown on the select-all box; it is null until first computed, and onNoDoubleClick
     * treats null as not checked.
     */
    private CheckStatus checkAllStatus;
    /**
     * Position of the row that started the latest check, or -1 when it came from the select-all
     * row.
     */
    private int currentCheckPosition;

    /**
     * 全选控件
     */
    private ImageView checkAllImageView;
    /**
     * Time of the last select-all check in milliseconds, or 0 after a select-all uncheck.
     */
    private long time = 0;

    /**
     * The department id and back-press flag are stored as fragment arguments, so they survive the
     * fragment being recreated.
     */
    public static OrganizationMemberPickFragment newFragment(String departId,
                                                             boolean showParentOnBackPressed) {
        OrganizationMemberPickFragment fragment = new OrganizationMemberPickFragment();
        Bundle args = new Bundle();
        args.putString("departId", departId);
        args.putBoolean("showParentOnBackPressed", showParentOnBackPressed);
        fragment.setArguments(args);
        return fragment;
    }


    private PickManager pickManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pickManager = PickManager.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.rce_contactx_module_pick_organization_member_fragment,
                container, false);
        this.checkAllImageView = v.findViewById(R.id.selectAllCheckBox);
        LinearLayout selectAll = v.findViewById(R.id.selectAllLinearLayout);
        selectAll.setOnClickListener(this);
        initBaseView(v);
        // While registered, check changes made anywhere arrive in onCheckStatusUpdate. Registered
        // with each view, as onDestroyView unregisters it.
        pickManager.registerOnCheckStatusUpdateListener(OrganizationMemberPickFragment.this);
        v.setOnTouchListener(this);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        pickManager.unRegisterOnCheckStatusUpdateListener(OrganizationMemberPickFragment.this);
    }

    @Override
    protected BaseOrganizationMemberAdapter onResolveAdapter() {
        // The two-argument constructor passes the activity as the adapter's context, which lets
        // the adapter add its network-unavailable row.
        organizationMemberPickAdapter = new OrganizationMemberPickAdapter(getActivity(), this);
        initAdapter(organizationMemberPickAdapter);
        return organizationMemberPickAdapter;
    }

    protected void initAdapter(OrganizationMemberPickAdapter adapter) {
        adapter.setOnCheckStaffItemListener(this);
        adapter.setOnCheckDepartItemListener(this);
        adapter.setOnCheckSubCompanyItemListener(this);
        adapter.setOnOrganizationItemClickListener(OrganizationMemberPickFragment.this);
        adapter.setOnSubCompanyItemClickListener(OrganizationMemberPickFragment.this);
        // Storing the adapter here means onCheckStatusUpdate redraws whichever adapter was wired
        // through this method.
        organizationMemberPickAdapter = adapter;
    }

    @Override
    protected void showInitialData() {
        showCurrentOrganizationMembers();
        if (!organizationPathNodes.isEmpty()) {
            // initCompanyIds receives the first node of the organization path, while select-all
            // acts on the last node.
            initCompanyIds(organizationPathNodes.get(0).getId());
        }
    }

    // 供子类重写
    public void initCompanyIds(String currentRootCompanyId) {

    }

    @Override
    public void onCheckStaff(String staffId, boolean checked, int currentCheckPosition) {
        this.currentCheckPosition = currentCheckPosition;
        pickManager.checkStaff(staffId, checked);
    }

    @Override
    public void onCheckDepart(String departId, boolean checked, int currentCheckPosition) {
        this.currentCheckPosition = currentCheckPosition;
        // A tap on a department row passes checkResult as true, so unchecking clears the
        // select-all box at once.
        toCheckDepart(departId, checked, true);

    }

    @Override
    public void onCheckSubCompany(String subCompanyId, boolean checked, int currentCheckPosition) {
        this.currentCheckPosition = currentCheckPosition;
        // Sub-companies are checked the same way as departments, through checkOrganization.
        onCheckDepart(subCompanyId, checked, currentCheckPosition);
    }

    @Override
    public void onNoDoubleClick(View v) {
        if (v.getId() == R.id.selectAllLinearLayout) {
            currentCheckPosition = -1;
            // Any checked or partly checked state unchecks everything and resets the timer, so a
            // new check-all is allowed at once. Otherwise a check-all is accepted only if more
            // than 3000 ms have passed since the last one; for example, a second tap 2 s after a
            // check-all does nothing.
            if (checkAllStatus == CheckStatus.CHECKED || checkAllStatus == CheckStatus.PART_CHECKED) {
                checkAllInCurrentOrganization(false);
                time = 0;
            } else {
                if (System.currentTimeMillis() - time > 3 * 1000) {
                    checkAllInCurrentOrganization(true);
                    time = System.currentTimeMillis();
                }

            }
        }
    }

    public CheckStatus getOrganizationMemberCheckStatus(OrganizationMemberInfo organizationMemberInfo) {
        return pickManager.getOrgnizationCheckStatus(organizationMemberInfo.getId());
    }

    //全选当前机构
    private void checkAllInCurrentOrganization(boolean isChecked) {
        if (organizationPathNodes != null && organizationPathNodes.size() != 0) {
            String currentDepartId =
                    organizationPathNodes.get(organizationPathNodes.size() - 1).getId();
            toCheckDepart(currentDepartId, isChecked, false);
        }

    }

    private void toCheckDepart(String currentDepartId, boolean isChecked, boolean checkResult) {
        // The select-all box is set to UN_CHECKED here only when an item is unchecked; select-all
        // calls leave the box until PickManager reports the new state.
        if (checkResult && !isChecked) {
            updateCheckAllStatusDirect(CheckStatus.UN_CHECKED);
        }
        pickManager.checkOrganization(currentDepartId, isChecked);
    }


    @Override
    protected void onLoadCurrentOrganizationMembers(List<BaseOrgMemberInfo> data) {
        super.onLoadCurrentOrganizationMembers(data);
        // The select-all box follows the newly loaded organization.
        updateCheckAllStatus();
    }

    @Override
    public void onCheckStatusUpdate(String dataId) {
        // An empty id makes the adapter fall back to notifyDataSetChanged, so every visible row
        // reads its check state again.
        organizationMemberPickAdapter.notifyItemChangedByItemId("");
        //更新全选按钮状态
        updateCheckAllStatus();

    }

    @Override
    public String getTitle() {
        return getString(R.string.rce_contact_card_list_title_name);
    }

    /**
     * Does nothing until the current organization is known. The status is read on a new thread,
     * and the box is updated back on the UI thread only while the fragment is still attached to an
     * activity.
     */
    private void updateCheckAllStatus() {
        if (currentOrganizationMemberInfo != null) {

            new Thread() {
                @Override
                public void run() {

                    final CheckStatus orgnizationCheckStatus = pickManager.getOrgnizationCheckStatus(
                            currentOrganizationMemberInfo.getId());
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                CheckStatus checkAllStatus = null;
                                // DISABLED and UN_CHECKABLE both show as DISABLED. Only a fully
                                // CHECKED organization shows as checked, and any other state,
                                // including a partial one, shows as UN_CHECKED.
                                if (orgnizationCheckStatus == CheckStatus.DISABLED || orgnizationCheckStatus == CheckStatus.UN_CHECKABLE) {
                                    checkAllStatus = CheckStatus.DISABLED;
                                } else if (orgnizationCheckStatus == CheckStatus.CHECKED) {
                                    checkAllStatus = CheckStatus.CHECKED;
                                } else {
                                    checkAllStatus = CheckStatus.UN_CHECKED;
                                }

                                //机构人数为0时无法选中
                                if (null != currentOrganizationMemberInfo
                                        && currentOrganizationMemberInfo.getMemberCount() == 0) {
                                    checkAllStatus = CheckStatus.UN_CHECKED;
                                }
                                updateCheckAllStatusDirect(checkAllStatus);
                            }
                        });
                    }
                }
            }.start();
        }
    }


    /**
     * Alpha is reset on each call because only the DISABLED case dims the image, and the view
     * would otherwise keep the dimming after leaving that state.
     */
    private void updateCheckAllStatusDirect(CheckStatus checkAllStatus) {
        this.checkAllStatus = checkAllStatus;
        checkAllImageView.setImageAlpha(255);

        switch (checkAllStatus) {
            case CHECKED:
                checkAllImageView.setImageResource(R.drawable.comm_ic_checkbox_full);
                break;
            case UN_CHECKED:
                checkAllImageView.setImageResource(R.drawable.comm_ic_checkbox_none);
                break;
            case UN_CHECKABLE:
                checkAllImageView.setImageResource(R.drawable.comm_ic_checkbox_full_gray);
                break;
            case DISABLED:
                checkAllImageView.setImageResource(R.drawable.comm_ic_checkbox_none);
                checkAllImageView.setImageAlpha(128);
                break;
            case PART_UNCHECKABLE:
                checkAllImageView.setImageResource(R.drawable.comm_ic_checkbox_part_gray);
                break;
            case PART_CHECKED:
                checkAllImageView.setImageResource(R.drawable.comm_ic_checkbox_part_full);
                break;
            default:
                checkAllImageView.setImageResource(R.drawable.comm_ic_checkbox_none);
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Consumes every touch that reaches the root view, so it is not passed back up to the
        // parent container.
        return true;
    }

    @Override
    public void updateCheckedStaffIds(List<String> ids) {
    }
}
