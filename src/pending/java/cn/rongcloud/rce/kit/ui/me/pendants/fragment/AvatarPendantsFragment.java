/*
 * Shows the current user's avatar with a pendant preview and two tabbed lists of pendants, one for
 * category 1 and one for other categories, and lets the user wear or take off the selected
 * pendant. setData takes the tab data, counts the tabs that have items and chooses between an
 * empty page, a single list with no tabs, or both tabs. Picking an item in either list sets the
 * shared selectedItem, previews it and updates the wear button. A confirm dialog sends the wear or
 * cancel request through the PendantsViewModel, and an observer set up in onViewCreated applies
 * the result to the lists, the preview, the local store and the button. setPendantsViewModel must
 * be called before the view is created, or the observer is never registered.
 */
package cn.rongcloud.rce.kit.ui.me.pendants.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import cn.rongcloud.BaseFragment;
import cn.rongcloud.ScreenUtil;
import cn.rongcloud.common.bean.TabPendantsItemBean;
import cn.rongcloud.common.bean.TabPendantsListBean;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.me.pendants.OnSelectItemListener;
import cn.rongcloud.rce.kit.ui.me.pendants.viewmodel.PendantsViewModel;
import cn.rongcloud.widget.NoDoubleClickListener;
import cn.rongcloud.widget.PromptDialog;
import cn.rongcloud.widget.RadiusPendantView;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.UserTask;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.List;

/**
 * The Activity must use a ViewPager2 page for each of the two child fragments; the wear and
 * consult buttons route their clicks to onNoDoubleClick.
 */
public class AvatarPendantsFragment extends BaseFragment implements NoDoubleClickListener {

    private TextView tvConsultPendants;
    /**
     * Number of tabs that hold items, compared with the result of haveTabDataNum in setData.
     */
    private static final int ONE = 1;
    private static final int TWO = 2;
    private LinearLayout llEmptyPortraitPendant;
    private TextView tvEmptyContent;
    private View viewLine;
    /**
     * Same instance is kept in fragmentList and returned by the pager adapter, so calls made
     * through this field reach the page that is actually shown.
     */
    private OrganizationPendantsFragment organizationPendantsFragment;
    private ActivityPendantsFragment activityPendantsFragment;
    private TabLayout tablayout;
    private ViewPager2 avatarVpContainer;
    private AvatarPendantsPagerAdapter vpAdapter;
    /**
     * Fixed order: index 0 is the organization list and index 1 is the activity list, matching the
     * tab titles set in initTabLayout.
     */
    private ArrayList<Fragment> fragmentList;
    private LinearLayout llBtnContainer;
    private RadiusPendantView rpvAvatarPortrait;
    private TextView tvWearPendantStatus;
    private TabPendantsItemBean selectedItem;  // 当前选中的头像挂件数据
    private boolean isContainWearPendant; // 是否包含佩戴中的头像挂件
    private PendantsViewModel pendantsViewModel;

    /**
     * @return 返回实例对象
     */
    public static AvatarPendantsFragment getInstance() {
        return new AvatarPendantsFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent; the caller attaches the returned view.
        return inflater.inflate(R.layout.rce_fragment_avatar_pendants, null);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views must be bound first because initAvatarImage resizes and fills the portrait view
        // found here.
        initView(view);
        initAvatarImage();
    }

    private void initView(@NonNull View view) {
        llEmptyPortraitPendant = view.findViewById(R.id.ll_empty_portrait_pendant);
        tvEmptyContent = llEmptyPortraitPendant.findViewById(R.id.tv_empty_content);
        rpvAvatarPortrait = view.findViewById(R.id.rpv_avatar_portrait);
        avatarVpContainer = view.findViewById(R.id.avatar_vp_container);
        // With only two pages, a limit of 1 keeps both fragments alive, so updating the list that
        // is not shown still works.
        avatarVpContainer.setOffscreenPageLimit(1);
        // Paging is driven only by the tabs and by setCurrentItem in setData.
        avatarVpContainer.setUserInputEnabled(false); //禁止滑动
        llBtnContainer = view.findViewById(R.id.ll_btn_container);
        tvWearPendantStatus = view.findViewById(R.id.tv_manager_wear_pendant);
        tvWearPendantStatus.setOnClickListener(this);
        tvConsultPendants = view.findViewById(R.id.tv_consult_pendants);
        tvConsultPendants.setOnClickListener(this);
        tablayout = view.findViewById(R.id.avatar_pendant_tab);
        viewLine = view.findViewById(R.id.view_line);
        initTabLayout(tablayout);
    }

    private void initAvatarImage() {
        StaffInfo myStaffInfo = CacheTask.getInstance().getMyStaffInfo();
        if (rpvAvatarPortrait != null && myStaffInfo != null) {
            // 初始化默认隐藏掉这个挂角头像
            rpvAvatarPortrait.setUserPortraitPendantVisible(View.INVISIBLE);
            // The cast assumes the portrait view sits directly inside a ConstraintLayout; it is
            // then sized to a fixed 157dp square.
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) rpvAvatarPortrait.getLayoutParams();
            layoutParams.width = ScreenUtil.dip2px(getContext(), 157);
            layoutParams.height = ScreenUtil.dip2px(getContext(), 157);
            rpvAvatarPortrait.setLayoutParams(layoutParams);
            rpvAvatarPortrait.setGravity(Gravity.CENTER);
            rpvAvatarPortrait.setUserPortraitUrl(myStaffInfo.getPortraitUrl());
            // 如果有佩戴的装扮，则直接显示佩戴的
            String staffPendantUrl = UserTask.getInstance().getStaffPendantUrl(myStaffInfo.getUserId());
            if (!TextUtils.isEmpty(staffPendantUrl)) {
                rpvAvatarPortrait.setUserPortraitPendantVisible(View.VISIBLE);
                rpvAvatarPortrait.setUserPortraitPendantUrl(staffPendantUrl);
            } else {
                rpvAvatarPortrait.setUserPortraitPendantVisible(View.INVISIBLE);
            }
        }
        // Without a view model set beforehand, no result observer is attached and wear requests
        // get no visible outcome.
        if (pendantsViewModel != null) {
            pendantsViewModel.getWearOrNoPendantMutableLiveData().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
                @Override
                public void onChanged(Boolean isSuccess) {
                    // The request asked for the opposite of the item's current state, so an item
                    // still marked as worn means the request was a cancel.
                    if (isSuccess) {
                        if (selectedItem != null) {
                            if (selectedItem.isWearStatus()) {
                                ToastUtil.showToast(R.string.rce_cancel_wear_success);
                                // 取消佩戴
                                updateListWearStatus(false);
                                // Cleared so the wear button cannot act again until the user picks
                                // another item; the button is also disabled just below.
                                selectedItem = null;
                                // 更新本地数据库中 staff 的挂角为空
                                rpvAvatarPortrait.setUserPortraitPendantVisible(View.INVISIBLE);
                                updateStaffPendant("");
                                selectAndUpdateBtn(null, false);
                            } else {
                                ToastUtil.showToast(R.string.rce_wear_success);
                                // 更新列表原有数据状态
                                updateListWearStatus(true);
                                // An item with an empty image URL is marked as worn but leaves the
                                // preview and the stored pendant unchanged.
                                if (!TextUtils.isEmpty(selectedItem.getImgUrl())) {
                                    rpvAvatarPortrait.setUserPortraitPendantVisible(View.VISIBLE);
                                    rpvAvatarPortrait.setUserPortraitPendantUrl(selectedItem.getImgUrl());
                                    updateStaffPendant(selectedItem.getImgUrl());
                                }
                                // Set after updateListWearStatus so the button below shows the
                                // cancel text for the item now worn.
                                selectedItem.setWearStatus(true);
                                selectAndUpdateBtn(selectedItem, true);
                            }
                        }
                    } else {
                        // On failure nothing changes except the toast, chosen by whether the
                        // failed request was a cancel or a wear.
                        if (selectedItem != null) {
                            if (selectedItem.isWearStatus()) {
                                ToastUtil.showToast(R.string.rce_cancel_wear_failed);
                            } else {
                                ToastUtil.showToast(R.string.rce_wear_failed);
                            }
                        }
                    }
                }
            });
        }
    }

    // 更新原有数据挂角呢状态
    private void updateListWearStatus(boolean isWear) {
        // Category 1 goes to the organization list; any other id goes to the activity list.
        // Callers only reach here with selectedItem non-null.
        if (selectedItem.getCategoryId() == 1) {
            if (organizationPendantsFragment != null) {
                organizationPendantsFragment.updateList(selectedItem.getRecordId(), isWear);
            }
        } else {
            if (activityPendantsFragment != null) {
                activityPendantsFragment.updateList(selectedItem.getRecordId(), isWear);
            }
        }
    }

    // 更新员工挂角信息
    private void updateStaffPendant(String imgUrl) {
        // 更新当前用户挂角
        UserTask.getInstance().updateStaffPendantUrl(CacheTask.getInstance().getUserId(), "t_staff_pendant", imgUrl, "");
        // 更新内存中的头像数据
        StaffInfo myStaffInfo = CacheTask.getInstance().getMyStaffInfo();
        if (myStaffInfo != null) {
            myStaffInfo.setPendantUrl(imgUrl);
            CacheTask.getInstance().updateMyStaffInfo(myStaffInfo);
        }
    }

    private void initTabLayout(TabLayout tabLayout) {
        tabLayout.setTabIndicatorAnimationMode(TabLayout.INDICATOR_ANIMATION_MODE_ELASTIC);
        fragmentList = new ArrayList<>();
        // Both list fragments are created here, before the adapter is set, because createFragment
        // hands out these exact instances.
        organizationPendantsFragment = new OrganizationPendantsFragment();
        organizationPendantsFragment.setOnSelectItemListener(new OnSelectItemListener() {
            @Override
            public void onSelectItem(TabPendantsItemBean itemBean) {
                if (itemBean != null) {
                    selectedItem = itemBean;
                    // An item with no image keeps whatever pendant the preview already showed.
                    if (!TextUtils.isEmpty(selectedItem.getImgUrl())) {
                        rpvAvatarPortrait.setUserPortraitPendantVisible(View.VISIBLE);
                        rpvAvatarPortrait.setUserPortraitPendantUrl(itemBean.getImgUrl());
                    }
                    selectAndUpdateBtn(itemBean, true);
                    // Selecting in one tab clears the other tab's selection, so at most one item
                    // is selected across both lists.
                    if (activityPendantsFragment != null) {
                        activityPendantsFragment.clearSelectStatus();
                    }
                }
            }
        });

        activityPendantsFragment = new ActivityPendantsFragment();
        activityPendantsFragment.setOnSelectItemListener(new OnSelectItemListener() {
            @Override
            public void onSelectItem(TabPendantsItemBean itemBean) {
                if (itemBean != null) {
                    selectedItem = itemBean;
                    // Mirrors the organization listener: preview the item, update the button and
                    // clear the organization list's selection.
                    if (!TextUtils.isEmpty(selectedItem.getImgUrl())) {
                        rpvAvatarPortrait.setUserPortraitPendantVisible(View.VISIBLE);
                        rpvAvatarPortrait.setUserPortraitPendantUrl(itemBean.getImgUrl());
                    }
                    selectAndUpdateBtn(itemBean, true);
                    if (organizationPendantsFragment != null) {
                        organizationPendantsFragment.clearSelectStatus();
                    }
                }
            }
        });
        fragmentList.add(organizationPendantsFragment);
        fragmentList.add(activityPendantsFragment);

        vpAdapter = new AvatarPendantsPagerAdapter(this);
        avatarVpContainer.setAdapter(vpAdapter);
        // The pager does not save or restore its page state; pages always come from
        // createFragment.
        avatarVpContainer.setSaveEnabled(false);
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, avatarVpContainer, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                // Only positions 0 and 1 get titles, matching the two fragments in fragmentList.
                switch (position) {
                    case 0:
                        tab.setText(R.string.rce_avatar_organization_pendants);
                        break;
                    case 1:
                        tab.setText(R.string.rce_avatar_other_pendants);
                        break;
                }
            }
        });
        tabLayoutMediator.attach();
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (avatarVpContainer != null) {
                    // Moves the pager with animation when a tab is picked, since swiping is
                    // disabled.
                    avatarVpContainer.setCurrentItem(tab.getPosition(), true);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // nothing to do
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // nothing to do
            }
        });
    }

    // 初始化按钮的状态
    private void selectAndUpdateBtn(TabPendantsItemBean item, boolean isSelect) {
        // When isSelect is false the item is ignored and may be null; the button is disabled and
        // shows the cancel text in a grey style. When isSelect is true the item must not be null.
        tvWearPendantStatus.setEnabled(isSelect);
        if (isSelect) {
            // Text offers the opposite of the current state: a worn item shows cancel, an unworn
            // item shows wear now.
            if (item.isWearStatus()) {
                tvWearPendantStatus.setText(R.string.rce_cancel_wear);
                tvWearPendantStatus.setTextColor(getResources().getColor(R.color.rce_location_text));
                tvWearPendantStatus.setBackgroundResource(R.drawable.bg_f0f0f0_stroke_1_21);
            } else {
                tvWearPendantStatus.setText(R.string.rce_immedidate_wear);
                tvWearPendantStatus.setTextColor(getResources().getColor(R.color.white));
                tvWearPendantStatus.setBackgroundResource(R.drawable.bg_2a82e4_21);
            }
        } else {
            tvWearPendantStatus.setText(R.string.rce_cancel_wear);
            tvWearPendantStatus.setTextColor(getResources().getColor(R.color.color_f0f0f0));
            tvWearPendantStatus.setBackgroundResource(R.drawable.bg_f0f0f0_stroke_1_21);
        }
    }

    /**
     * 设置tab的数据
     *
     * @param list
     */
    public void setData(List<TabPendantsListBean> list) {
        // A null or empty list goes to the else branch and shows the empty page.
        if (list != null && !list.isEmpty()) {
            llEmptyPortraitPendant.setVisibility(View.GONE);
            llBtnContainer.setVisibility(View.VISIBLE);
            // Counts only entries whose inner list has items; for example an organization entry
            // with three items plus an activity entry with an empty list gives 1.
            int tabDataNum = haveTabDataNum(list);

            // All entries are empty: same empty page as a null list. A count above TWO matches no
            // branch, so only the visibility set just above applies.
            if (tabDataNum == 0) {
                // 不显示按钮
                llBtnContainer.setVisibility(View.GONE);
                // 无tab列表数据是显示空数据页
                rpvAvatarPortrait.setVisibility(View.GONE);
                tablayout.setVisibility(View.GONE);
                viewLine.setVisibility(View.GONE);
                avatarVpContainer.setVisibility(View.GONE);
                llEmptyPortraitPendant.setVisibility(View.VISIBLE);
                tvEmptyContent.setText(R.string.rce_no_portrait_pendant);
            } else if (tabDataNum == ONE) {     // 只展示一个
                tablayout.setVisibility(View.GONE);
                viewLine.setVisibility(View.GONE);
                rpvAvatarPortrait.setVisibility(View.VISIBLE);
                avatarVpContainer.setVisibility(View.VISIBLE);
                // 将数据填充后设置给对应的列表
                TabPendantsListBean tabPendantsListBean = getTabPendantsListBean(list);
                if (tabPendantsListBean != null && tabPendantsListBean.getCategoryId() != 1) {
                    if (activityPendantsFragment != null) {
                        // A non-organization entry lives on page 1, so the pager jumps there
                        // without animation before the data is filled in.
                        avatarVpContainer.setCurrentItem(1, false);
                        updateListAndBtnStatus(tabPendantsListBean, activityPendantsFragment);
                    }
                } else if (organizationPendantsFragment != null) {
                    updateListAndBtnStatus(tabPendantsListBean, organizationPendantsFragment);
                }
            } else if (tabDataNum == TWO) {
                rpvAvatarPortrait.setVisibility(View.VISIBLE);
                tablayout.setVisibility(View.VISIBLE);
                viewLine.setVisibility(View.VISIBLE);
                avatarVpContainer.setVisibility(View.VISIBLE);
                // Only the first two entries of the list are read, and each is routed by category
                // id 1 or 2; any other id is skipped.
                for (int i = 0; i < tabDataNum; i++) {
                    TabPendantsListBean tabPendantsListBean = list.get(i);
                    if (tabPendantsListBean != null) {
                        if (tabPendantsListBean.getCategoryId() == 1) {
                            if (organizationPendantsFragment != null) {
                                updateListAndBtnStatus(tabPendantsListBean, organizationPendantsFragment);
                            }
                        } else if (tabPendantsListBean.getCategoryId() == 2) {
                            if (activityPendantsFragment != null) {
                                updateListAndBtnStatus(tabPendantsListBean, activityPendantsFragment);
                            }
                        }
                    }
                }
            }
        } else {
            // 不显示按钮
            llBtnContainer.setVisibility(View.GONE);
            // 无tab列表数据是显示空数据页
            rpvAvatarPortrait.setVisibility(View.GONE);
            tablayout.setVisibility(View.GONE);
            viewLine.setVisibility(View.GONE);
            avatarVpContainer.setVisibility(View.GONE);
            llEmptyPortraitPendant.setVisibility(View.VISIBLE);
            tvEmptyContent.setText(R.string.rce_no_portrait_pendant);
        }
    }

    // 获取有数据的那个
    private TabPendantsListBean getTabPendantsListBean(List<TabPendantsListBean> list) {
        // Returns the first entry with a non-null, non-empty inner list, or null when none has
        // items.
        for (TabPendantsListBean item : list) {
            if (item != null && item.getList() != null && !item.getList().isEmpty()) {
                return item;
            }
        }
        return null;
    }


    // 获取有多少个tab数据不为空的
    private int haveTabDataNum(List<TabPendantsListBean> list) {
        int num = 0;
        for (TabPendantsListBean avatarPendantsTabListBean : list) {
            if (avatarPendantsTabListBean != null) {
                if (avatarPendantsTabListBean.getList() != null) {
                    if (!avatarPendantsTabListBean.getList().isEmpty()) {
                        num++;
                    }
                }
            }
        }
        return num;
    }

    // 更新有数据的头像数据
    private void updateListAndBtnStatus(TabPendantsListBean tabPendantsListBean, BaseFragment fragment) {
        // An entry with no items hides the whole pendant area and shows the empty page.
        if (tabPendantsListBean != null && tabPendantsListBean.getList() != null && !tabPendantsListBean.getList().isEmpty()) {
            List<TabPendantsItemBean> list = tabPendantsListBean.getList();
            // 获取list中的状态为佩戴的装扮item
            for (TabPendantsItemBean item : list) {
                if (item != null && item.isWearStatus()) {
                    this.selectedItem = item;
                    isContainWearPendant = true;
                    selectedItem.setSelected(true);
                    break;
                }
            }
            // The fragment argument only picks the target; the data is passed to the matching
            // field instance.
            if (fragment instanceof OrganizationPendantsFragment) {
                organizationPendantsFragment.setData(tabPendantsListBean);
            } else if (fragment instanceof ActivityPendantsFragment) {
                activityPendantsFragment.setData(tabPendantsListBean);
            }
            // isContainWearPendant stays true once any list held a worn item, so the button keeps
            // showing that selected item's state.
            if (isContainWearPendant) {
                selectAndUpdateBtn(selectedItem, true);
            } else {
                selectAndUpdateBtn(null, false);
            }
        } else {
            // TabPendantslistBean，list为null，空数据
            // 不显示按钮
            llBtnContainer.setVisibility(View.GONE);
            // 无tab列表数据是显示空数据页
            rpvAvatarPortrait.setVisibility(View.GONE);
            tablayout.setVisibility(View.GONE);
            avatarVpContainer.setVisibility(View.GONE);
            llEmptyPortraitPendant.setVisibility(View.VISIBLE);
            tvEmptyContent.setText(R.string.rce_no_portrait_pendant);
        }
    }

    @Override
    public void onNoDoubleClick(View view) {
        int id = view.getId();
        // The target state passed to the dialog is the opposite of the item's current state: worn
        // asks to cancel, not worn asks to wear.
        if (id == R.id.tv_manager_wear_pendant) {
            Log.d("1213", "onNoDoubleClick: 点击事件：" + (selectedItem != null));
            if (selectedItem != null) {
                showPendantWearOrNotDialog(!selectedItem.isWearStatus());
            }
        } else if (id == R.id.tv_consult_pendants) {
            // Opens a private conversation with the item's customer code; nothing happens without
            // a selected item or with an empty code.
            if (selectedItem != null && !TextUtils.isEmpty(selectedItem.getCustomerCode())) {
                RouteUtils.routeToConversationActivity(getContext(), Conversation.ConversationType.PRIVATE, selectedItem.getCustomerCode());
            }
        }
    }

    private void requestWearOrNoPendant(boolean wearStatus) {
        if (pendantsViewModel != null) {
            // The result comes back through the observer registered in initAvatarImage;
            // selectedItem was non-null when the dialog opened.
            pendantsViewModel.requestWearOrNoPendant(selectedItem.getRecordId(), wearStatus);
        }
    }

    public void setPendantsViewModel(PendantsViewModel pendantsViewModel) {
        this.pendantsViewModel = pendantsViewModel;
    }

    private void showPendantWearOrNotDialog(boolean wearStatus) {
        // true asks to confirm wearing, false asks to confirm taking the pendant off.
        int title = wearStatus ? R.string.rce_confirm_wear_pendant : R.string.rce_confirm_cancel_wear;
        PromptDialog dialog = PromptDialog.newInstance(getContext(), "", getString(title)).setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
            @Override
            public void onPositiveButtonClicked() {
                // The request is only sent when the user confirms; the negative button does
                // nothing.
                requestWearOrNoPendant(wearStatus);
            }

            @Override
            public void onNegativeButtonClicked() {
                // nothing to do
            }
        });
        // The dialog is built first but only shown from a live Activity context; otherwise the
        // click has no effect and no request is sent.
        if (getContext() == null || !(getContext() instanceof Activity)) {
            return;
        }
        Activity activity = (Activity) getContext();
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            dialog.show();
        }
    }

    class AvatarPendantsPagerAdapter extends FragmentStateAdapter {

        public AvatarPendantsPagerAdapter(FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }

        public AvatarPendantsPagerAdapter(Fragment fragment) {
            super(fragment);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Returns the held instances rather than new ones, so the listeners and setData calls
            // wired to the fields apply to the visible pages.
            return fragmentList.get(position);
        }

        @Override
        public int getItemCount() {
            // Always 2 once initTabLayout has run; 0 only if fragmentList has not been built.
            return fragmentList != null ? fragmentList.size() : 0;
        }
    }
}
