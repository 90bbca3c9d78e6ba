/*
 * Lets the signed-in user preview an avatar pendant and wear or remove it. setData takes pendant
 * categories, counts the non-empty ones and shows an empty state, a single page, or two tabbed
 * pages (organization and activity). A tap in either page reports the item through
 * OnSelectItemListener, which sets selectedItem, previews the pendant and restyles the wear
 * button. The wear button opens a confirmation dialog that asks PendantsViewModel to change the
 * wear state; the LiveData result, observed from initAvatarImage, updates the lists, the preview
 * and the cached pendant URL. setPendantsViewModel must run before the view is created, or that
 * result is never observed.
 */
package cn.rongcloud.pendant.fragment;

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
import cn.rongcloud.contact.R;
import cn.rongcloud.pendant.OnSelectItemListener;
import cn.rongcloud.pendant.viewmodel.PendantsViewModel;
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
 * 头像挂件
 */
public class AvatarPendantsFragment extends BaseFragment implements NoDoubleClickListener {

    private View viewLine;

    /**
     * Hands out the two pre-built page fragments from fragmentList by position rather than
     * creating new ones, and reports zero pages while fragmentList is still null.
     */
    class AvatarPendantsPagerAdapter extends FragmentStateAdapter {

        public AvatarPendantsPagerAdapter(@NonNull FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }

        public AvatarPendantsPagerAdapter(@NonNull Fragment fragment) {
            // Binds the pages to this fragment's child manager and view lifecycle, so it can only
            // be built once the view exists, as it is from initTabLayout during onViewCreated.
            super(fragment.getChildFragmentManager(), fragment.getViewLifecycleOwner().getLifecycle());
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            return fragmentList.get(position);
        }

        @Override
        public int getItemCount() {
            return null != fragmentList ? fragmentList.size() : 0;
        }
    }

    private LinearLayout llBtnContainer;
    private TextView tvWearPendantStatus;
    private TextView tvConsultPendants;
    private ViewPager2 avatarVpContainer;
    private TabLayout tablayout;
    private LinearLayout llEmptyPortraitPendant;
    private TextView tvEmptyContent;
    private RadiusPendantView rpvAvatarPortrait;

    private ArrayList<Fragment> fragmentList;
    private OrganizationPendantsFragment organizationPendantsFragment;

    private ActivityPendantsFragment activityPendantsFragment;
    private AvatarPendantsPagerAdapter vpAdapter;

    public static AvatarPendantsFragment getInstance() {
        return new AvatarPendantsFragment();
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.rce_fragment_avatar_pendants, null);
    }

    private PendantsViewModel pendantsViewModel;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
        initAvatarImage();
    }

    private void initView(View view) {
        llEmptyPortraitPendant = view.findViewById(R.id.ll_empty_portrait_pendant);
        tvEmptyContent = llEmptyPortraitPendant.findViewById(R.id.tv_empty_content);
        rpvAvatarPortrait = view.findViewById(R.id.rpv_avatar_portrait);

        avatarVpContainer = view.findViewById(R.id.avatar_vp_container);
        // With only two pages, keeping one offscreen page keeps both alive. Swiping is turned off,
        // so pages change only through the tabs.
        avatarVpContainer.setOffscreenPageLimit(1);
        avatarVpContainer.setUserInputEnabled(false);
        llBtnContainer = view.findViewById(R.id.ll_btn_container);
        tvWearPendantStatus = view.findViewById(R.id.tv_manager_wear_pendant);
        tvWearPendantStatus.setOnClickListener(this);
        tvConsultPendants = view.findViewById(R.id.tv_consult_pendants);
        tvConsultPendants.setOnClickListener(this);
        tablayout = view.findViewById(R.id.avatar_pendant_tab);
        viewLine = view.findViewById(R.id.view_line);

        // The pages and tabs are built here, before setData can run, because setData passes data
        // to the page fragments and reads the tab visibility.
        initTabLayout(tablayout);
    }

    private void initAvatarImage() {
        StaffInfo mime = CacheTask.getInstance().getMyStaffInfo();
        // The avatar is sized to a 157dp square and centered. Its pendant starts hidden and is
        // shown only when a non-empty pendant URL is cached for the current user.
        if (rpvAvatarPortrait != null && mime != null) {
            rpvAvatarPortrait.setUserPortraitPendantVisible(View.INVISIBLE);
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) rpvAvatarPortrait.getLayoutParams();
            params.width = ScreenUtil.dip2px(getContext(), 157);
            params.height = ScreenUtil.dip2px(getContext(), 157);
            rpvAvatarPortrait.setLayoutParams(params);
            rpvAvatarPortrait.setGravity(Gravity.CENTER);

            rpvAvatarPortrait.setUserPortraitUrl(mime.getPortraitUrl());

            String pendentUrl = UserTask.getInstance().getStaffPendantUrl(mime.getUserId());
            if (TextUtils.isEmpty(pendentUrl)) {
                rpvAvatarPortrait.setUserPortraitPendantVisible(View.INVISIBLE);
            } else {
                rpvAvatarPortrait.setUserPortraitPendantVisible(View.VISIBLE);
                rpvAvatarPortrait.setUserPortraitPendantUrl(pendentUrl);
            }
        }
        // Registered only if the view model was injected before onViewCreated. A true result means
        // the request made through requestWearOrNoPendant succeeded, and the item's wear status
        // still holds the state from before the request.
        if (pendantsViewModel != null) {
            pendantsViewModel.getWearOrNoPendantMutableLiveData().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
                @Override
                public void onChanged(Boolean success) {
                    if (success) {
                        if (null != selectedItem) {
                            // The item was worn, so the request was a removal.
                            if (selectedItem.isWearStatus()) {
                                ToastUtil.showToast(R.string.rce_cancel_wear_success);
                                // This runs before selectedItem is cleared because
                                // updateListWearStatus reads the category and record id from it.
                                updateListWearStatus(false);
                                selectedItem = null;
                                rpvAvatarPortrait.setUserPortraitPendantVisible(View.INVISIBLE);
                                // An empty URL clears the pendant both on the server side and in
                                // the cached staff info.
                                updateStaffPendant("");
                                selectAndUpdateBtn(null, false);
                            } else {
                                ToastUtil.showToast(R.string.rce_wear_success);
                                updateListWearStatus(true);
                                if (!TextUtils.isEmpty(selectedItem.getImgUrl())) {
                                    rpvAvatarPortrait.setUserPortraitPendantVisible(View.VISIBLE);
                                    rpvAvatarPortrait.setUserPortraitPendantUrl(selectedItem.getImgUrl());
                                    updateStaffPendant(selectedItem.getImgUrl());
                                }
                                // The flag is flipped only after the list update and before
                                // restyling, so the button turns into "cancel wear" and the next
                                // click asks to remove this pendant.
                                selectedItem.setWearStatus(true);
                                selectAndUpdateBtn(selectedItem, true);
                            }
                        }
                    } else {
                        if (null != selectedItem) {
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

    /**
     * Called only from the observer after selectedItem has been checked for null. It sets the wear
     * flag only on the page that shows the item.
     */
    private void updateListWearStatus(boolean isWear) {
        // Category 1, or any category while the tabs are hidden and a single page is shown, goes
        // to the organization page; every other category id goes to the activity page.
        if (selectedItem.getCategoryId() == 1 || tablayout.getVisibility() != View.VISIBLE) {
            if (null != organizationPendantsFragment) {
                organizationPendantsFragment.updateList(selectedItem.getRecordId(), isWear);
            }
        } else {
            if (null != activityPendantsFragment) {
                activityPendantsFragment.updateList(selectedItem.getRecordId(), isWear);
            }
        }
    }

    /**
     * Stores the new pendant URL through UserTask and writes it into the cached staff info. This
     * way later reads, such as the avatar setup in initAvatarImage, see the same value.
     */
    private void updateStaffPendant(String url) {
        UserTask.getInstance().updateStaffPendantUrl(CacheTask.getInstance().getUserId(), "t_staff_pendant", url, "");
        StaffInfo mine = CacheTask.getInstance().getMyStaffInfo();
        if (null != mine) {
            mine.setPendantUrl(url);
            CacheTask.getInstance().updateMyStaffInfo(mine);
        }
    }

    /**
     * Both pages are created once and kept in fragmentList in a fixed order: organization at index
     * 0, activity at index 1. The tab positions and updateTabNames depend on that order.
     */
    private void initTabLayout(TabLayout tablayout) {
        tablayout.setTabIndicatorAnimationMode(TabLayout.INDICATOR_ANIMATION_MODE_ELASTIC);
        fragmentList = new ArrayList<>();
        organizationPendantsFragment = new OrganizationPendantsFragment();
        // Selecting an item in one page clears the selection in the other, so only one item across
        // both pages is highlighted and held in selectedItem.
        organizationPendantsFragment.setOnSelectItemListener(new OnSelectItemListener() {
            @Override
            public void onSelectItem(TabPendantsItemBean item) {
                if (null != item) {
                    selectedItem = item;
                    // An item with an empty image URL leaves the preview showing whatever pendant
                    // was there before.
                    if (!TextUtils.isEmpty(item.getImgUrl())) {
                        rpvAvatarPortrait.setUserPortraitPendantVisible(View.VISIBLE);
                        rpvAvatarPortrait.setUserPortraitPendantUrl(item.getImgUrl());
                    }
                    selectAndUpdateBtn(item, true);
                    if (null != activityPendantsFragment) {
                        activityPendantsFragment.clearSelectStatus();
                    }
                }
            }
        });
        activityPendantsFragment = new ActivityPendantsFragment();
        activityPendantsFragment.setOnSelectItemListener(new OnSelectItemListener() {
            @Override
            public void onSelectItem(TabPendantsItemBean item) {
                if (null != item) {
                    selectedItem = item;
                    if (!TextUtils.isEmpty(item.getImgUrl())) {
                        rpvAvatarPortrait.setUserPortraitPendantVisible(View.VISIBLE);
                        rpvAvatarPortrait.setUserPortraitPendantUrl(item.getImgUrl());
                    }
                    selectAndUpdateBtn(item, true);
                    if (null != organizationPendantsFragment) {
                        organizationPendantsFragment.clearSelectStatus();
                    }
                }
            }
        });
        fragmentList.add(organizationPendantsFragment);
        fragmentList.add(activityPendantsFragment);

        vpAdapter = new AvatarPendantsPagerAdapter(this);
        avatarVpContainer.setAdapter(vpAdapter);
        // ViewPager2 does not save or restore its own state. The pages therefore always come from
        // the fragments built here rather than from restored ones.
        avatarVpContainer.setSaveEnabled(false);
        // The mediator makes one tab per page with blank text. The real names are filled in by
        // updateTabDisplay, and the tabs stay hidden until setData finds two non-empty categories.
        new TabLayoutMediator(tablayout, avatarVpContainer, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(@NonNull TabLayout.Tab tab, int position) {
                tab.setText("");
            }
        }).attach();
        tablayout.setVisibility(View.GONE);

        // 设置选中某一项与Viewpager的绑定状态
        tablayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (null != avatarVpContainer) {
                    avatarVpContainer.setCurrentItem(tab.getPosition(), true);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * True once updateListAndBtnStatus finds a worn item. It is reset only at the start of
     * setData, so a worn item found in the first category keeps the button enabled while the
     * second category is loaded.
     */
    private boolean isContainWearPendant;

    /**
     * When enable is true, result must be non-null because its wear status picks the style. When
     * enable is false, the button shows a greyed "cancel wear" label and cannot be clicked.
     */
    private void selectAndUpdateBtn(TabPendantsItemBean result, boolean enable) {

        tvWearPendantStatus.setEnabled(enable);

        if (enable) {
            if (result.isWearStatus()) {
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

    // 记录Tab名称
    private String[] tabNames = new String[2];
    /**
     * These are category ids: 1 is the organization category and 2 the activity category, matching
     * page indexes 0 and 1.
     */
    private static final int ONE = 1;
    private static final int TWO = 2;

    /**
     * Names are placed by categoryId (other ids use list position); a missing or blank name
     * falls back to the default for that position.
     */
    private void updateTabNames(List<TabPendantsListBean> list) {
        // Only the first two entries are read. Example: [category 2 "Events", category 1 with a
        // blank name]. i=0 maps to index 1 and gets "Events"; i=1 maps to index 0 and, because its
        // name is blank, gets the default organization name.
        if (list == null || list.isEmpty()) {
            setDefaultTabNames();
        } else {
            // 按分类ID设置名称
            for (int i = 0; i < list.size(); i++) {
                if (i >= 2) break; // 最多两个Tab

                TabPendantsListBean bean = list.get(i);
                // Category 2 goes to index 1 and category 1 to index 0. A null bean or any other
                // id keeps its list position i.
                int index = bean != null && bean.getCategoryId() == TWO ? 1 : bean != null && bean.getCategoryId() == ONE ? 0 : i;
                if (bean != null && !TextUtils.isEmpty(bean.getCategoryName())) {
                    tabNames[index] = bean.getCategoryName();
                } else {
                    tabNames[index] = getTabBaseName(index == 0 ? ONE : TWO);
                }
            }
        }
        updateTabDisplay(); // 更新TabLayout文本
    }

    private void setDefaultTabNames() {
        // 恢复默认名称
        tabNames[0] = getString(R.string.rce_avatar_organization_pendants);
        tabNames[1] = getString(R.string.rce_avatar_other_pendants);
    }

    private void updateTabDisplay() {
        if (tablayout != null) {
            for (int i = 0; i < tabNames.length; i++) {
                // This guards against the name array being longer than the tabs the mediator made.
                if (i < tablayout.getTabCount()) {
                    TabLayout.Tab tab = tablayout.getTabAt(i);
                    if (tab != null) {
                        tab.setText(tabNames[i]);
                    }
                }
            }
        }
    }

    /**
     * Any value other than 1 or 2 falls back to the organization name.
     */
    private String getTabBaseName(int position) {
        if (position == ONE) {
            return getString(R.string.rce_avatar_organization_pendants);
        } else if (position == TWO) {
            return getString(R.string.rce_avatar_other_pendants);
        }
        return getString(R.string.rce_avatar_organization_pendants);
    }

    /**
     * This uses the views, so it must be called after onViewCreated. The wear flag is reset first
     * so a worn item from earlier data cannot keep the button enabled.
     */
    public void setData(List<TabPendantsListBean> list) {
        isContainWearPendant = false;
        if (list == null || list.isEmpty()) {
            llBtnContainer.setVisibility(View.GONE);
            rpvAvatarPortrait.setVisibility(View.GONE);
            tablayout.setVisibility(View.GONE);
            viewLine.setVisibility(View.GONE);
            avatarVpContainer.setVisibility(View.GONE);
            llEmptyPortraitPendant.setVisibility(View.VISIBLE);
            tvEmptyContent.setText(R.string.rce_no_portrait_pendant);
        } else {
            llEmptyPortraitPendant.setVisibility(View.GONE);
            llBtnContainer.setVisibility(View.VISIBLE);
            // The number of categories with a non-empty list chooses the layout: 0 shows the empty
            // state, 1 shows one page without tabs, and 2 shows both tabs.
            int listLength = haveTabDataNum(list);
            if (listLength == 0) {
                llBtnContainer.setVisibility(View.GONE);
                rpvAvatarPortrait.setVisibility(View.GONE);
                tablayout.setVisibility(View.GONE);
                viewLine.setVisibility(View.GONE);
                avatarVpContainer.setVisibility(View.GONE);
                llEmptyPortraitPendant.setVisibility(View.VISIBLE);
                tvEmptyContent.setText(R.string.rce_no_portrait_pendant);
            } else if (listLength == 1) {
                tablayout.setVisibility(View.GONE);
                viewLine.setVisibility(View.GONE);
                rpvAvatarPortrait.setVisibility(View.VISIBLE);
                avatarVpContainer.setVisibility(View.VISIBLE);
                // The single non-empty category goes to the organization page whatever its id.
                // That is why updateListWearStatus sends every update to that page while the tabs
                // are hidden.
                TabPendantsListBean tabPendantsListBean = getTabPendantsListBean(list);
                if (null != organizationPendantsFragment) {
                    updateListAndBtnStatus(tabPendantsListBean, organizationPendantsFragment);
                }
            } else if (listLength == 2) {
                rpvAvatarPortrait.setVisibility(View.VISIBLE);
                updateTabNames(list);
                tablayout.setVisibility(View.VISIBLE);
                viewLine.setVisibility(View.VISIBLE);
                avatarVpContainer.setVisibility(View.VISIBLE);

                // Each non-empty category is routed by its id. An id other than 1 or 2 is skipped,
                // and its page keeps its earlier data.
                for (int i = 0; i < list.size(); i++) {
                    TabPendantsListBean item = list.get(i);
                    if (item != null && null != item.getList() && !item.getList().isEmpty()) {
                        if (item.getCategoryId() == ONE) {
                            if (null != organizationPendantsFragment) {
                                updateListAndBtnStatus(item, organizationPendantsFragment);
                            }
                        } else if (item.getCategoryId() == TWO) {
                            if (null != activityPendantsFragment) {
                                updateListAndBtnStatus(item, activityPendantsFragment);
                            }
                        }

                    }
                }
            }
        }
    }

    private TabPendantsListBean getTabPendantsListBean(List<TabPendantsListBean> list) {
        // Returns the first category with a non-empty list, or null. In the single-page branch a
        // count of 1 guarantees a match.
        for (TabPendantsListBean bean : list) {
            if (null != bean && null != bean.getList() && !bean.getList().isEmpty()) {
                return bean;
            }
        }
        return null;
    }

    private int haveTabDataNum(List<TabPendantsListBean> list) {
        int result = 0;
        for (TabPendantsListBean bean : list) {
            if (null != bean && null != bean.getList() && !bean.getList().isEmpty()) {
                result++;
            }
        }
        return result;
    }

    /**
     * The first worn item is marked selected and becomes selectedItem before the page receives the
     * data, so the page can show it highlighted. Example: category 1 holds a worn item and
     * category 2 holds none. After the second call, isContainWearPendant is still true and
     * selectedItem is still the category 1 item, so the button stays enabled for it.
     */
    private void updateListAndBtnStatus(TabPendantsListBean item, BaseFragment baseFragment) {
        if (null != item && null != item.getList() && !item.getList().isEmpty()) {
            for (TabPendantsItemBean bean : item.getList()) {
                if (bean != null && bean.isWearStatus()) {
                    selectedItem = bean;
                    isContainWearPendant = true;
                    bean.setSelected(true);
                    break;
                }
            }

            // The parameter only decides which page is targeted. The data is passed through the
            // matching field.
            if (baseFragment instanceof OrganizationPendantsFragment) {
                organizationPendantsFragment.setData(item);
            } else if (baseFragment instanceof ActivityPendantsFragment) {
                activityPendantsFragment.setData(item);
            }

            if (isContainWearPendant) {
                selectAndUpdateBtn(selectedItem, true);
            } else {
                selectAndUpdateBtn(null, false);
            }
        } else {
            // This branch shows the empty state. Unlike setData, it leaves the divider line's
            // visibility unchanged.
            llBtnContainer.setVisibility(View.GONE);
            rpvAvatarPortrait.setVisibility(View.GONE);
            tablayout.setVisibility(View.GONE);
            avatarVpContainer.setVisibility(View.GONE);
            llEmptyPortraitPendant.setVisibility(View.VISIBLE);
            tvEmptyContent.setText(R.string.rce_no_portrait_pendant);
        }
    }

    /**
     * Shared by both pages' listeners, setData, the result observer and the click handler. When it
     * is null, the wear and consult buttons do nothing.
     */
    private TabPendantsItemBean selectedItem;

    @Override
    public void onNoDoubleClick(View v) {
        int viewID = v.getId();
        if (viewID == R.id.tv_manager_wear_pendant) {
            Log.d("1213", "onNoDoubleClick: 点击事件：" + (selectedItem != null));
            if (null != selectedItem) {
                // The dialog is asked for the opposite of the current state: a worn item prompts
                // removal, and an unworn item prompts wearing.
                showPendantWearOrNotDialog(!selectedItem.isWearStatus());
            }
        } else if (viewID == R.id.tv_consult_pendants) {
            // Opens a private conversation with the item's customer code, and only when that code
            // is non-empty.
            if (null != selectedItem && !TextUtils.isEmpty(selectedItem.getCustomerCode())) {
                RouteUtils.routeToConversationActivity(getContext(), Conversation.ConversationType.PRIVATE, selectedItem.getCustomerCode());
            }
        }
    }

    /**
     * The result is not returned here. It arrives later through the LiveData observed in
     * initAvatarImage.
     */
    private void requestWearOrNoPendant(boolean isWear) {
        if (pendantsViewModel != null) {
            pendantsViewModel.requestWearOrNoPendant(selectedItem.getRecordId(), isWear);
        }
    }

    public void setPendantsViewModel(PendantsViewModel pendantsViewModel) {
        this.pendantsViewModel = pendantsViewModel;
    }

    private void showPendantWearOrNotDialog(boolean isWear) {
        // The dialog title asks the user to confirm wearing when isWear is true and to confirm
        // removal otherwise. The request is sent only from the positive button.
        int titleID = isWear ? R.string.rce_confirm_wear_pendant : R.string.rce_confirm_cancel_wear;
        PromptDialog dialog = PromptDialog.newInstance(getContext(), "", getString(titleID))
                .setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
                    @Override
                    public void onPositiveButtonClicked() {
                        requestWearOrNoPendant(isWear);
                    }

                    @Override
                    public void onNegativeButtonClicked() {

                    }
                });
        // 仅在宿主Activity仍然存活时显示
        if (getContext() != null && getContext() instanceof Activity) {
            // The dialog is shown only when the context is an Activity that is neither finishing
            // nor destroyed. Otherwise nothing appears and no request is made.
            Activity activity = (Activity) getContext();
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                dialog.show();
            }
        }
    }
}
