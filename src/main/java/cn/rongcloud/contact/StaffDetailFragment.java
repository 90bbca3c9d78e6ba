/*
 * Shows a staff member's details under the header from UserDetailBaseFragment, with one page per
 * company in a ViewPager. Once the view exists, OrganizationTask returns the staff's companies and
 * memberships, the staff's own company is moved to the front, and updateCompanyDetail builds a
 * page per company, plus a crumb tab strip when there are two or more. Each page's rows are filled
 * from StaffInfo and its JSON extra, gated by hasPerm and UniformAuth permissions. The OKR, T5t
 * and home page rows appear later through server callbacks and an EventBus home page event, and
 * the pager height is recomputed from the visible row count after changes. Robot users skip all of
 * this: they get only the header, with the detail area and chat button hidden.
 */
package cn.rongcloud.contact;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.rongcloud.ScreenUtil;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.PTPItemView;
import cn.rongcloud.common.bean.EntrancePendantBean;
import cn.rongcloud.common.cache.CommonCacheUtil;
import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.common.manager.ServerAddressManager;
import cn.rongcloud.common.router.RouterFactory;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.pendant.StaffPortraitPendantsActivity;
import cn.rongcloud.radar.RadarUtils;
import cn.rongcloud.util.Utils;
import cn.rongcloud.utils.GsonUtil;
import cn.rongcloud.widget.CustomViewPager;
import cn.rongcloud.widget.ListItemTextView;
import cn.rongcloud.widget.ListItemTextViewBig;
import cn.rongcloud.widget.NoDoubleClickListener;
import cn.rongcloud.widget.TabCrumbView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.brivario.teamslib.config.ContactPermFilterUtil;
import com.brivario.teamslib.config.UniformAuth;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.AppEntryPermission;
import io.rong.imkit.model.CompanyInfo;
import io.rong.imkit.model.ContactCard;
import io.rong.imkit.model.HomePageInfo;
import io.rong.imkit.model.OrganizationMemberInfo;
import io.rong.imkit.model.OrganizationPathInfo;
import io.rong.imkit.model.OrganizationType;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.model.StaffExtraInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.model.UserType;
import io.rong.imkit.model.imenum.CompanyType;
import io.rong.imkit.rcelib.AppNotificationTask;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.CompanyTask;
import io.rong.imkit.rcelib.OrganizationTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.UserTask;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imkit.widget.refresh.preload.OptimizeListAdapter;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class StaffDetailFragment extends UserDetailBaseFragment {

    private static final String TAG = "StaffDetailFragment";
    /**
     * Row views of the current page. updateStaffCompanyDetailUI rebinds all of these to one page's
     * views, so they always point at the page bound most recently.
     */
    private ListItemTextView livHomePage;
    private ListItemTextView livOKR;
    private ListItemTextView livT5t;
    private ListItemTextView livEmail;
    private ListItemTextView livSuperior;
    private ListItemTextView livHRBP;
    private ListItemTextView livWorkPlace;
    private ListItemTextView livSeatDescr;
    /**
     * Company detail layout added under detailInfoLayout. It stays null for robot users, which
     * hideView allows for.
     */
    private View detailView;
    /**
     * Company to membership list, as delivered by the organization request. Its key objects are
     * copied into companyInfoList, so lookups with those same objects find their entries.
     */
    private HashMap<CompanyInfo, List<OrganizationMemberInfo>> map;

    /**
     * Pre-built page views in pager order. An index here is also the crumb node id and the pager
     * position. Entries are only appended, by updateCompanyDetail.
     */
    private List<ViewGroup> viewContainer = new ArrayList<>();

    private CustomViewPager multipleDetailInfoPager;

    private TabCrumbView tabCrumbView;

    private UserDetailActivity parentActivity;

    /**
     * Serves the pre-built views directly, so each page object is its own view and
     * isViewFromObject compares identity. The inherited getItemPosition reports pages as
     * unchanged, so notifyDataSetChanged picks up pages appended at the end without rebuilding
     * existing ones.
     */
    PagerAdapter mPagerAdapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return viewContainer.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same instance that instantiateItem added. The view stays in
            // viewContainer and can be added again when the page comes back.
            container.removeView(viewContainer.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(viewContainer.get(position));
            return viewContainer.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    };
    /**
     * Rebound per page together with the other rows. Until the first page is bound it is null, and
     * showPendantsEntrance returns early.
     */
    private PTPItemView livHonorPendants;
    /**
     * Read from the arguments in onCreate. When true, optionShow hides the chat button.
     */
    private boolean isPrivate;
    /**
     * Page and crumb order. The success callback replaces it with a fresh list.
     */
    private List<CompanyInfo> companyInfoList = new ArrayList<>();

    public StaffDetailFragment() {
    }

    /**
     * Packs the staff info and the private flag into the arguments bundle. onCreate here reads
     * back only the isPrivate key.
     */
    public static StaffDetailFragment newInstance(StaffInfo staffInfo, boolean isPrivate) {
        Bundle bundle = new Bundle();
        StaffDetailFragment companyInfoFragment = new StaffDetailFragment();
        bundle.putParcelable("staffInfo", staffInfo);
        bundle.putBoolean("isPrivate", isPrivate);
        companyInfoFragment.setArguments(bundle);
        return companyInfoFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            isPrivate = getArguments().getBoolean("isPrivate");
        }
        // Registration lets HomePageEvent reach onEventMainThread. It is paired with the
        // unregister call in onDestroyView.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a UserDetailActivity; any other context throws ClassCastException at
        // attach time.
        parentActivity = (UserDetailActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Preloads the company detail layout so onViewCreated can take it from the inflate helper.
        // The log line needs staffInfo to be non-null at this point.
        OptimizeListAdapter.getInflateHelper().preload(container,R.layout.rce_module_fragment_company_info_detail);
        SLog.d("Teams-Log",TAG,"是不是onViewCreated11："+ staffInfo.getUserType().getValue());
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG,"是不是onViewCreated11："+ staffInfo.getUserType().getValue());
        // The robot branch skips super.onViewCreated and inflates no detail view. Only the header
        // is populated, and the job tag and enterprise name are hidden.
        if (isIntelligentGroupAssistant()) {
            showStaffInfo(staffInfo);
            hideView();
            hideRobotCompanyInfo();
            isShowJobTag(false);
        } else {
            super.onViewCreated(view, savedInstanceState);
            detailView = OptimizeListAdapter.getInflateHelper().getView(view.findViewById(android.R.id.content), R.layout.rce_module_fragment_company_info_detail);
            // The detail layout has to be attached before initCompanyDetailInfo, because
            // updateCompanyDetail looks up the pager and tab strip inside detailView.
            detailInfoLayout.addView(detailView);
            initCompanyDetailInfo(staffInfo);
            // An empty user id hides the chat button and the detail area. The organization request
            // has already been issued above.
            if (TextUtils.isEmpty(staffInfo.getUserId())) {
                this.hideView();
            }
        }
    }

    /**
     * 是否智能小助手用户
     */
    private boolean isIntelligentGroupAssistant() {
        // A null staffInfo counts as a regular user.
        return staffInfo != null && UserType.ROBOT == staffInfo.getUserType();
    }

    /**
     * 隐藏智能小助手的机构信息 name
     */
    private void hideRobotCompanyInfo() {
        // INVISIBLE rather than GONE keeps the name's space, so the header layout does not shift.
        tvEnterpriseName.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds one crumb per company in list order. The first becomes the root piece and the rest
     * are appended. Each node carries its index, which onPieceClick uses as the pager position. It
     * ends by highlighting the first crumb.
     */
    private void initMultipleCompanyTabView() {
        tabCrumbView = detailView.findViewById(R.id.tab_crumb_view);
        tabCrumbView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        tabCrumbView.setVisibility(View.VISIBLE);
        if (companyInfoList != null) {
            for (int i = 0; i < companyInfoList.size(); i++) {
                if (i == 0) {
                    TabCrumbView.CrumbNode crumbNode = new TabCrumbView.CrumbNode(companyInfoList.get(i).getName(), i);
                    tabCrumbView.setRootPiece(companyInfoList.get(i).getName(), crumbNode);
                } else {
                    TabCrumbView.CrumbNode crumbNode = new TabCrumbView.CrumbNode(companyInfoList.get(i).getName(), i);
                    tabCrumbView.addPiece(companyInfoList.get(i).getName(), crumbNode);
                }
            }
        }
        tabCrumbView.setOnPieceClickListener(new TabCrumbView.OnPieceClickListener() {

            @Override
            public void onPieceClick(Object pieceKey) {
                TabCrumbView.CrumbNode crumbNode= (TabCrumbView.CrumbNode) pieceKey;
                // Jumps without animation. The pager still fires onPageSelected, which restyles
                // the crumbs and resizes the pager.
                multipleDetailInfoPager.setCurrentItem(crumbNode.id,false);
            }
        });
        setSelectedTabCrumbView(0);
    }

    /**
     * 设置选中的tabcrumbview
     *
     * @param position
     */
    private void setSelectedTabCrumbView(int position) {
        // Expects each piece view to be a ViewGroup with an indicator at child 0 and a TextView at
        // child 1. For example, position 1 of 3 gives piece 1 the primary-colored indicator,
        // normal text color and fake bold. Pieces 0 and 2 get the unselected indicator color, gray
        // text and regular weight.
        if (companyInfoList != null) {
            for (int i = 0; i < companyInfoList.size(); i++) {
                ViewGroup childAt = (ViewGroup) tabCrumbView.getPieceView(i);
                View pointView = childAt.getChildAt(0);
                TextView textView = (TextView) childAt.getChildAt(1);
                TextPaint tp = textView.getPaint();
                if (i == position) {
                    pointView.setBackgroundColor(getResources().getColor(R.color.color_primary));
                    textView.setTextColor(getResources().getColor(R.color.color_normal_text));
                    tp.setFakeBoldText(true);
                } else {
                    pointView.setBackgroundColor(getResources().getColor(R.color.rce_tab_crumb_unselected_point_color));
                    textView.setTextColor(getResources().getColor(R.color.color_gray_text));
                    tp.setFakeBoldText(false);
                }
            }
        }
    }

    /**
     * True only for two or more companies. A single company gets no tab strip and no reordering.
     */
    private boolean isMultipleCompany() {
        return companyInfoList != null && companyInfoList.size() > 1;
    }


    /**
     * On success it stores the map and copies its keys. Then, only when userId is non-empty, it
     * builds the pages, fires the home page visibility request, sets the chat button, and
     * optionally loads the contract subject for the header. A null staffInfo sends no request.
     */
    private void initCompanyDetailInfo(StaffInfo staffInfo) {
        if (staffInfo != null) {
            OrganizationTask.getInstance().getOrganizationInfoWithCompany(userId, new SimpleResultCallback<HashMap<CompanyInfo, List<OrganizationMemberInfo>>>() {
                @Override
                public void onSuccessOnUiThread(HashMap<CompanyInfo, List<OrganizationMemberInfo>> stringListHashMap) {
                    map = stringListHashMap;
                    // HashMap key order is unspecified, so without moving the main company first
                    // the page order would be arbitrary.
                    companyInfoList = new ArrayList(map.keySet());
                    if (isMultipleCompany()) {
                        moveMainCompanyToFirst(companyInfoList);
                    }
                    // Checks the inherited userId field, not the staffInfo passed in.
                    if (!TextUtils.isEmpty(userId)) {
                        updateCompanyDetail();
                        UserTask.getInstance().getStaffHomePageVisible(staffInfo.getUserId());
                        optionShow();
                        // The contract subject needs both hasPerm and the subject permission. A
                        // non-empty subject replaces the enterprise name; an empty one hides the
                        // name but keeps its space.
                        if (hasPerm && UniformAuth.getInstance().hasPermission("chat:profile:subject")) {
                            UserTask.getInstance().requestPersonalCard(staffInfo.getUserId(), new SimpleResultCallback<ContactCard>() {
                                @Override
                                public void onSuccessOnUiThread(ContactCard contactCard) {
                                    String contractSubject = contactCard.getContractSubject();
                                    if (!TextUtils.isEmpty(contractSubject)) {
                                        tvEnterpriseName.setText(contractSubject);
                                        tvEnterpriseName.setVisibility(View.VISIBLE);
                                    } else {
                                        tvEnterpriseName.setVisibility(View.INVISIBLE);
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * 把主公司移动第一个
     *
     * @param companyInfoList
     */
    private void moveMainCompanyToFirst(List<CompanyInfo> companyInfoList) {
        // Finds the first company whose id equals the staff's company id and moves it to the
        // front, keeping the others in their order. For example, [A, B, C] with main company C
        // becomes [C, A, B]. With no match, pos stays 0 and the list is unchanged. Any exception
        // is printed and swallowed.
        try {
            if (companyInfoList != null && !companyInfoList.isEmpty()) {

                int pos = 0;
                for (int i = 0, len = companyInfoList.size(); i < len; i++) {
                    CompanyInfo companyInfo = companyInfoList.get(i);
                    if (companyInfo != null && companyInfo.getId() != null
                            && staffInfo != null && staffInfo.getCompanyId() != null
                            && staffInfo.getCompanyId().equals(companyInfo.getId())) {
                        pos = i;
                        break;
                    }
                }
                if (pos != 0) {
                    // remove returns the element it takes out, which is then inserted at index 0.
                    // Both steps run on the same list.
                    companyInfoList.add(0, companyInfoList.remove(pos));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新公司详情
     */
    private void updateCompanyDetail() {
        // 如果fragment已经不在view上，就不执行data set的加载了
        if (!isAdded()) {
            return;
        }

        // The adapter and a page listener are attached on every call, before the pages are
        // created. notifyDataSetChanged below then makes the pager pick them up.
        multipleDetailInfoPager = detailView.findViewById(R.id.multipleDetailInfo);
        multipleDetailInfoPager.setAdapter(mPagerAdapter);
        multipleDetailInfoPager.addOnPageChangeListener(new PageChangeListener());
        // The tab strip is built before any page exists, because setSelectedTabCrumbView only
        // touches crumb pieces, not pages.
        if (isMultipleCompany()) {
            initMultipleCompanyTabView();
        }

        // With no companies, a single blank page is added and only livHomePage is bound to it, so
        // the home page event can still show that row. The other row fields keep whatever they
        // held before.
        if (companyInfoList == null || companyInfoList.size() == 0) {
            ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.rce_module_view_user_detail_info, null);
            viewGroup.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            livHomePage = viewGroup.findViewById(R.id.liv_home_page);
            viewContainer.add(viewGroup);
        } else {
            for (int i = 0; i < companyInfoList.size(); i++) {
                ViewGroup viewGroup = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.rce_module_view_user_detail_info, null);
                viewGroup.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                if (!isMultipleCompany()) {
                    CompanyInfo companyInfo = companyInfoList.get(0);
                    if (companyInfo != null) {
                        TextUtils.isEmpty(companyInfo.getName());
                    }
                }
                viewContainer.add(viewGroup);
                List<OrganizationMemberInfo> organizationMemberInfoList = map.get(companyInfoList.get(i));
                if (organizationMemberInfoList != null && organizationMemberInfoList.size() > 0) {
                    // Department rows need a non-empty membership list and the department
                    // permission; otherwise that page's department container is left as laid out.
                    if (UniformAuth.getInstance().hasPermission("chat:profile:dept")) {
                        initDepartmentView(organizationMemberInfoList, companyInfoList.get(i), viewGroup, i);
                    }
                }
                // Each pass reassigns the shared row fields (livOKR, livT5t, livHomePage and the
                // rest) to this page's views. After the loop they are pointed back at page 0, so
                // the asynchronous OKR, T5t and home page callbacks change the page shown first.
                // Both permission requests are sent once per company page.
                updateStaffCompanyDetailUI(viewGroup);
                getAppEntryPermission(staffInfo.getUserId());
                getT5tEntryPermission(staffInfo.getUserId());
            }
            if (isMultipleCompany()) {
                updateStaffCompanyDetailUI(viewContainer.get(0));
            }
        }
        // After the data change the pager shows page 0. Its height is the visible row count of
        // page 0 times the 48 dimension; for example, four visible rows and two department rows
        // give 6 × 48.
        mPagerAdapter.notifyDataSetChanged();
        multipleDetailInfoPager.setCurrentItem(0, false);
        resizeViewPager((int) (getViewCount(0) * getResources().getDimension(R.dimen.rce_dimen_size_48)));
    }

    /**
     * Does nothing before the pager exists or once the fragment is detached, so late callbacks can
     * call it freely.
     */
    private void resizeViewPager(int viewHeight) {
        if (multipleDetailInfoPager == null || !isAdded()) {
            return;
        }
        multipleDetailInfoPager.setCurrentPositionHeight(viewHeight);
    }

    /**
     * 初始化部门数据
     *
     * @param departmentInfoList
     * @param companyInfo
     * @param view
     * @param viewPagerPosition
     */
    private void initDepartmentView(List<OrganizationMemberInfo> departmentInfoList, CompanyInfo companyInfo, View view, int viewPagerPosition) {
        // The container starts hidden and is shown only when a row is added. For each membership a
        // row is inflated; in search-select mode it is made non-clickable and given a small right
        // margin. The extra's deptCode decides which memberships get rows.
        LinearLayout departmentInfoView = view.findViewById(R.id.layout_department_Info);
        departmentInfoView.setVisibility(View.GONE);
        for (int i = 0; i < departmentInfoList.size(); i++) {
            View subView = getLayoutInflater().inflate(R.layout.rce_text_muti_company_list_item, null, false);
            ListItemTextViewBig livDepartDetail = subView.findViewById(R.id.liv_depart_detail);
            livDepartDetail.setTvMoreVisibility(View.GONE);
            if(isFromSearchSelect()){
                subView.setClickable(false);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) livDepartDetail.getLayoutParams();
                params.rightMargin = (int) getResources().getDimension(R.dimen.rce_dimen_size_5);
            }
            String userJsonString = staffInfo.getExtra();
            Log.d(TAG, "机器人initDepartmentView: "+ GsonUtil.getInstance().objToJson(staffInfo));
            // With an empty extra, no department row is added at all.
            if (!TextUtils.isEmpty(userJsonString)) {
                StaffExtraInfo extraInfo = null;
                String departmentId = "";
                String departmentCode = "";
                try {
                    extraInfo = new Gson().fromJson(userJsonString, StaffExtraInfo.class);
                    departmentId = extraInfo.deptCode;
                    departmentCode = extraInfo.deptName;
                    String userId = staffInfo.getUserId();
                } catch (JsonSyntaxException e) {
                    SLog.e("Teams-Log", TAG, e.getMessage());
                } catch (NullPointerException e) {
                    SLog.e("Teams-Log", TAG, e.getMessage());
                }
                // Without hasPerm nothing is added. Without a deptCode, every membership gets a
                // row. Otherwise only the first membership whose path ends at that id and passes
                // the visibility filter gets one, and the loop stops. For example, memberships
                // ending at d1 and d2 with deptCode d2 produce only the d2 row.
                if (hasPerm) {
                    if (TextUtils.isEmpty(departmentId)) {
                        departmentInfoView.addView(subView);
                        departmentInfoView.setVisibility(View.VISIBLE);
                        updateDepartmentInfo(livDepartDetail, departmentInfoList.get(i), companyInfo);
                    } else {
                        List<OrganizationPathInfo> path = departmentInfoList.get(i).getPath();
                        if (path != null && path.size() > 0) {
                            OrganizationPathInfo tempInfo = path.get(path.size() - 1);
                            if (TextUtils.equals(tempInfo.getId(), departmentId)) {
                                if(ContactPermFilterUtil.getInstance().isOrgStaffDetailVisible(tempInfo.getId())) {
                                    departmentInfoView.addView(subView);
                                    departmentInfoView.setVisibility(View.VISIBLE);
                                    updateDepartmentInfo(livDepartDetail, departmentInfoList.get(i), companyInfo);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 操作按钮显示
     */
    private void optionShow() {
        // The chat button is hidden in private mode, in selection mode (the intent extra), and on
        // your own profile. It is also hidden when the viewed staff is an executive and the viewer
        // is not. The option observer is told to show options only if the mobile number or staff
        // number is non-empty.
        if (!isAdded()) {
            return;
        }
        boolean isMySelf = TextUtils.equals(userId, CacheManager.getInstance().getUserId());
        // getActivity is non-null here because of the isAdded check above.
        boolean isSelect = getActivity().getIntent().getBooleanExtra(CommonConstant.ContactConst.IS_SELECT, false);
        if (isPrivate || isSelect || isMySelf) {
            llChatButton.setVisibility(View.GONE);
        } else if (!myStaffInfo.isExecutive() && staffInfo.isExecutive()) {
            llChatButton.setVisibility(View.GONE);
        } else {
            llChatButton.setVisibility(View.VISIBLE);
        }
        if (optionShowObserver != null) {
            boolean isShow = false;
            if (!TextUtils.isEmpty(staffInfo.getMobile()) || !TextUtils.isEmpty(staffInfo.getStaffNo())) {
                isShow = true;
            }
            optionShowObserver.showOption(isShow);
        }
    }

    /**
     * Rebinds the shared row fields to this page's views before filling them. updateEmailView and
     * showPendantsEntrance read livEmail and livHonorPendants, so they must run after the
     * rebinding.
     */
    private void updateStaffCompanyDetailUI(View viewGroup) {
        if (!isAdded()) {
            return;
        }
        livHomePage = (ListItemTextView) viewGroup.findViewById(R.id.liv_home_page);
        livHonorPendants = (PTPItemView) viewGroup.findViewById(R.id.liv_honor_pendants);
        livOKR = (ListItemTextView) viewGroup.findViewById(R.id.liv_okr);
        livT5t = (ListItemTextView) viewGroup.findViewById(R.id.liv_t5t);
        livEmail = (ListItemTextView) viewGroup.findViewById(R.id.liv_email);
        livWorkPlace = (ListItemTextView) viewGroup.findViewById(R.id.liv_workplace);
        livSeatDescr = (ListItemTextView) viewGroup.findViewById(R.id.liv_seat);
        livSuperior = (ListItemTextView) viewGroup.findViewById(R.id.liv_superior);
        livHRBP = (ListItemTextView) viewGroup.findViewById(R.id.liv_hrbp);
        updateEmailView();
        showPendantsEntrance(entrancePendantBean);
        // On your own profile it opens the routed pendants activity, if one is registered. For
        // anyone else it opens StaffPortraitPendantsActivity with user_id. An empty userId or a
        // finishing activity does nothing.
        livHonorPendants.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                if (TextUtils.equals(userId, CacheManager.getInstance().getUserId())) {
                    Class routeToActivity = RouterFactory.getInstance().getRouteToActivity(RouterFactory.RouterActivityType.MyPortraitPendantsActivity);
                    if (routeToActivity != null) {
                        Intent intent = new Intent(getActivity(), routeToActivity);
                        getActivity().startActivity(intent);
                    }
                } else if (!TextUtils.isEmpty(userId)) {
                    Intent intent = new Intent(getActivity(), StaffPortraitPendantsActivity.class);
                    intent.putExtra("user_id", userId);
                    getActivity().startActivity(intent);
                }
            }
        });
        // Work place, superior and HR partner follow the same rule. With hasPerm and the matching
        // permission, a non-empty value is shown; an empty value leaves the layout's visibility.
        // Without permission the row is hidden. A parse failure leaves all three as laid out.
        String userJsonString = staffInfo.getExtra();
        if (!TextUtils.isEmpty(userJsonString)) {
            try {
                StaffExtraInfo extraInfo = new Gson().fromJson(userJsonString, StaffExtraInfo.class);
                String workPlaceName = extraInfo.workPlaceName;
                if (hasPerm && UniformAuth.getInstance().hasPermission("chat:profile:work")) {
                    if (!TextUtils.isEmpty(workPlaceName)) {
                        livWorkPlace.setDetail(workPlaceName);
                        livWorkPlace.setVisibility(View.VISIBLE);
                    }
                } else {
                    livWorkPlace.setVisibility(View.GONE);
                }
                String superior = extraInfo.superior;
                if (hasPerm && UniformAuth.getInstance().hasPermission("chat:profile:leader")) {
                    if (!TextUtils.isEmpty(superior)) {
                        livSuperior.setDetail(superior);
                        livSuperior.setVisibility(View.VISIBLE);
                    }
                } else {
                    livSuperior.setVisibility(View.GONE);
                }
                String bpName = extraInfo.bpName;
                if (hasPerm && UniformAuth.getInstance().hasPermission("chat:profile:bp")) {
                    if (!TextUtils.isEmpty(bpName)) {
                        livHRBP.setDetail(bpName);
                        livHRBP.setVisibility(View.VISIBLE);
                    }
                } else {
                    livHRBP.setVisibility(View.GONE);
                }
            } catch (JsonSyntaxException e) {
                SLog.e("Teams-Log", TAG, e.getMessage());
            } catch (NullPointerException e) {
                SLog.e("Teams-Log", TAG, e.getMessage());
            }
        }
        String email = staffInfo.getEmail();
        // With the mail permission the row is shown even for an empty address, but the click
        // handler is attached only to a non-empty one. A click opens a SENDTO mailto intent if
        // some app resolves it and otherwise shows a toast. Either way it then records a radar
        // event with the extra's userName.
        if (UniformAuth.getInstance().hasPermission("chat:profile:mail")) {
            livEmail.setDetail(email);
            livEmail.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(staffInfo.getEmail()) && livEmail.getDetailTextView() != null) {
                livEmail.getDetailTextView().setOnClickListener(new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        if (TextUtils.isEmpty(staffInfo.getEmail())) {
                            return;
                        }
                        Intent intent = new Intent(Intent.ACTION_SENDTO);
                        intent.setData(Uri.parse("mailto:" + staffInfo.getEmail()));
                        if (Utils.checkIntent(getActivity(), intent)) {
                            startActivity(intent);
                        } else {
                            ToastUtil.showToast(R.string.rce_not_found_email);
                        }
                        if (!TextUtils.isEmpty(staffInfo.getExtra())) {
                            try {
                                StaffExtraInfo info = new Gson().fromJson(staffInfo.getExtra(), StaffExtraInfo.class);
                                RadarUtils.getInstance().onEventVersion2("click_user_card", info.userName, "email");
                            } catch (JsonSyntaxException e) {
                                SLog.e("Teams-Log", TAG, e.getMessage());
                            } catch (NullPointerException e) {
                                SLog.e("Teams-Log", TAG, e.getMessage());
                            }
                        }
                    }
                });
            }
        } else {
            livEmail.setVisibility(View.GONE);
        }
    }

    /**
     * 初始化邮箱按钮
     */
    private void updateEmailView(){
        // Shows a 14dp copy icon with an 11dp left margin. The cast assumes the icon sits in a
        // LinearLayout.
        if(livEmail!=null){
            livEmail.setImageShow(View.VISIBLE);
            ImageView imageView = livEmail.getImageShow();
            imageView.setImageResource(R.drawable.rce_ic_copy_button);
            ViewGroup.LayoutParams imageShowLayoutParams = imageView.getLayoutParams();
            ((LinearLayout.LayoutParams) imageShowLayoutParams).width = ScreenUtil.dip2px(getContext(),14F);
            ((LinearLayout.LayoutParams) imageShowLayoutParams).height = ScreenUtil.dip2px(getContext(),14F);
            ((LinearLayout.LayoutParams) imageShowLayoutParams).leftMargin = ScreenUtil.dip2px(getContext(),11F);
            imageView.setLayoutParams(imageShowLayoutParams);
            imageView.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    if (TextUtils.isEmpty(staffInfo.getEmail())) return;
                    // The listed HTML character references are turned into plain spaces before
                    // copying. Any failure while copying shows the failure toast instead of the
                    // success one.
                    String text = staffInfo.getEmail().replace("&#12288;", " ").replace("&#8194;", " ").replace("&#8197;", " ").replace("&#160;", " ");
                    try {
                        ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        if (clipboardManager != null) {
                            clipboardManager.setPrimaryClip(ClipData.newPlainText(null, text));
                        }
                        ToastUtil.showToast(R.string.rce_copied_to_the_clipboard_success);
                    } catch (Exception e) {
                        ToastUtil.showToast(R.string.rce_copied_to_the_clipboard_failed);
                    }
                }
            });
        }
    }

    /**
     * 更新部门信息
     *
     * @param livDepartDetail
     * @param departmentInfo
     * @param companyInfo
     */
    private void updateDepartmentInfo(ListItemTextViewBig livDepartDetail, OrganizationMemberInfo departmentInfo, CompanyInfo companyInfo) {
        List<OrganizationPathInfo> path = departmentInfo.getPath();
        if (path != null && !path.isEmpty()) {
            if (path.size() == 1 && path.get(0).getId().equals(companyInfo.getId())) {
                String departmentName =path.get(path.size() - 1).getName();

            } else if (path.size() > 1) {
                if (path.get(1).getType() == OrganizationType.NORMAL_COMPANY) {
                    if (path.size() == 2) {
                        String departmentName = path.get(1).getName();
                    } else {
                        CompanyInfo tempCompanyInfo = CompanyTask.getInstance().getCompanyInfoFromDb(path.get(1).getId());
                        if (tempCompanyInfo != null && tempCompanyInfo.getCompanyType() == CompanyType.INDEPENDENT) {
                            String departmentName = path.get(path.size() - 1).getName();
                        } else {
                            String departmentName = path.get(path.size() - 1).getName();
                        }
                    }
                } else {
                    String departmentName = path.get(path.size() - 1).getName();
                }
            }
            // The shown text is the names of at most the first two path entries joined by "-";
            // null entries are skipped. For example, a path Company, Dept, Team shows
            // "Company-Dept", and a one-entry path shows that single name.
            StringBuilder stringBuilder = new StringBuilder();
            int size = path.size();
            if (size >= 2) {
                size = 2;
            }
            for (int i = 0; i < size; i++) {
                OrganizationPathInfo organizationPathInfo = path.get(i);
                if (organizationPathInfo != null) {
                    stringBuilder.append(organizationPathInfo.getName()).append("-");
                }
            }
            // Drops the trailing "-" left by the loop.
            livDepartDetail.setDetail(stringBuilder.substring(0, stringBuilder.toString().length() - 1));
        } else {
            // With a null or empty path the company name is shown, and nothing is set when the
            // company is null too.
            if(companyInfo!=null){
                livDepartDetail.setDetail(companyInfo.getName());
            }
        }
    }

    /**
     * Counts the direct ListItemTextView children of the page's info layout that are VISIBLE, plus
     * every child of its department container. For example, three visible rows and one department
     * row give 4. With no pages it returns 0, and position must be a valid index otherwise.
     */
    private int getViewCount(int position) {
        int viewCount = 0;
        if (viewContainer.size() == 0) {
            return viewCount;
        }
        ViewGroup companyViewGroup = viewContainer.get(position).findViewById(R.id.layout_user_detail_info);
        for (int childViewCount = 0; childViewCount < companyViewGroup.getChildCount(); childViewCount++) {
            View view = companyViewGroup.getChildAt(childViewCount);
            if (view instanceof ListItemTextView) {
                if (view.getVisibility() == View.VISIBLE) {
                    viewCount++;
                }
            }
        }
        viewCount += ((ViewGroup) viewContainer.get(position).findViewById(R.id.layout_department_Info)).getChildCount();
        return viewCount;
    }


    /**
     * The null checks let it run before or without the detail view, as in the robot path.
     */
    public void hideView() {
        if (llChatButton != null) {
            llChatButton.setVisibility(View.GONE);
        }
        if (detailView != null) {
            detailView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreate.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Posts the audio chat event with the staff's user id after the base handling; nothing is
     * posted when staffInfo is null.
     */
    @Override
    protected void onStartAudioChatClick(View v) {
        super.onStartAudioChatClick(v);
        if (staffInfo != null) {
            EventBus.getDefault().post(new RouterEvent.StartAudioChatClickEvent(staffInfo.getUserId()));
        }
    }

    /**
     * Same as the audio case, but posts the video chat event.
     */
    @Override
    protected void onStartVideoChatClick(View v) {
        super.onStartVideoChatClick(v);
        if (staffInfo != null) {
            EventBus.getDefault().post(new RouterEvent.StartVideoChatClickEvent(staffInfo.getUserId()));
        }
    }

    /**
     * Delivered on the main thread, so initHomePage can touch views directly. Failed events are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.HomePageEvent homePageEvent) {
        if (homePageEvent.isSuccess) {
            initHomePage(homePageEvent.homePageInfo);
        }
    }

    /**
     * True shows the T5t row through initT5t. False, or a failed request, hides livT5t, which is
     * whichever page's row is bound when the callback arrives.
     */
    private void getT5tEntryPermission(String userId) {
        Log.d(TAG, "getT5tEntryPermission: ");
        AppNotificationTask.getInstance().getT5tAppEntryPermissionFromServer(userId, new SimpleResultCallback<Boolean>() {
            @Override
            public void onSuccessOnUiThread(Boolean appEntryPermission) {
                Log.d(TAG, "getT5tEntryPermission T5t onSuccessOnUiThread: appEntryPermission:" + appEntryPermission);
                if (appEntryPermission) {
                    initT5t();
                } else {
                    livT5t.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                super.onFailOnUiThread(errorCode);
                livT5t.setVisibility(View.GONE);
            }
        });
    }

    /**
     * On your own profile the account name comes from the cache, falling back to the extra's
     * userName. Only a non-empty name opens the web page, built by stripping "/api/qfin-api" from
     * the RCE server address and appending a fixed mini-app path. For others, it opens a private
     * conversation marked with the T5T source in the bundle.
     */
    private void initT5t() {
        if (!isAdded()) {
            return;
        }
        livT5t.setVisibility(View.VISIBLE);
        livT5t.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                Log.d(TAG, "T5t onNoDoubleClick: id:" + userId);
                if (TextUtils.equals(userId, CacheManager.getInstance().getUserId())) {
                    String userName = CacheTask.getInstance().getMyUserNameAccount();
                    if (TextUtils.isEmpty(userName) && !TextUtils.isEmpty(staffInfo.getExtra())) {
                        try {
                            StaffExtraInfo info = new Gson().fromJson(staffInfo.getExtra(), StaffExtraInfo.class);
                            if (info != null) {
                                userName = info.userName;
                            }
                        } catch (Exception e) {

                        }
                    }
                    if (!TextUtils.isEmpty(userName)) {
                        String url = ServerAddressManager.getInstance().getServerAddress().getRceServer();
                        url = url.replace("/api/qfin-api", "")
                                + "/miniapps/t5t?lk_meta=%7B%22full%22:1%7D";
                        Log.d(TAG, "T5t onNoDoubleClick: " + url);
                        RouteUtils.routeToWebActivity(getActivity(), url, "T5T", false, true);
                    }
                } else {
                    if (!TextUtils.isEmpty(userId) && getActivity() != null && !getActivity().isFinishing()) {
                        Bundle bundle = new Bundle();
                        bundle.putString(CommonConstant.ConversationConst.T5T_FROM, CommonConstant.ConversationConst.T5T_TAB);
                        RouteUtils.routeToConversationActivity(getActivity(), Conversation.ConversationType.PRIVATE, userId, bundle);
                    }
                }
            }
        });
    }

    /**
     * Takes the Android link of the first action of the first "okr" app that has at least one
     * action. An "okr" app with no actions is passed over and the search continues. No link, or a
     * detached fragment, leaves the row as it is.
     */
    private void getAppEntryPermission(String userId) {
        AppNotificationTask.getInstance().getAppEntryPermissionFromServer(userId, new SimpleResultCallback<AppEntryPermission>() {
            @Override
            public void onSuccessOnUiThread(AppEntryPermission appEntryPermission) {
                if (appEntryPermission == null || !isAdded()) {
                    return;
                }
                String okrLink = "";
                List<AppEntryPermission.AppEntry> apps = appEntryPermission.getApps();
                if (apps != null && apps.size() > 0) {
                    for (AppEntryPermission.AppEntry appEntry : apps) {
                        if (TextUtils.equals(appEntry.getAppSign(), "okr")) {
                            List<AppEntryPermission.AppEntryAction> actions = appEntry.getAction();
                            if (actions != null && actions.size() > 0) {
                                AppEntryPermission.AppEntryAction action = actions.get(0);
                                okrLink = action.getAndroidLink();
                                break;
                            }
                        }
                    }
                }
                if (!TextUtils.isEmpty(okrLink)) {
                    initOKR(okrLink);
                }
            }
        });
    }

    /**
     * The row is shown only with the OKR permission from CommonCacheUtil. A click opens the link
     * with ACTION_VIEW, logs a missing handler, and then records a radar event with the extra's
     * userName. The pager is resized afterwards because page 0 may have gained a row.
     */
    private void initOKR(String okrLink) {
        if (!isAdded()) {
            return;
        }
        if(CommonCacheUtil.getInstance().hasPermission("chat:profile:okr")) {
            livOKR.setVisibility(View.VISIBLE);
            livOKR.setOnClickListener(new NoDoubleClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(okrLink == null ? "" : okrLink));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        SLog.e("Teams-Log", TAG, e.getMessage());
                    }
                    if (!TextUtils.isEmpty(staffInfo.getExtra())) {
                        try {
                            StaffExtraInfo info = new Gson().fromJson(staffInfo.getExtra(), StaffExtraInfo.class);
                            RadarUtils.getInstance().onEventVersion2("click_user_card", info.userName, "okr");
                        } catch (JsonSyntaxException e) {
                            SLog.e("Teams-Log", TAG, e.getMessage());
                        } catch (NullPointerException e) {
                            SLog.e("Teams-Log", TAG, e.getMessage());
                        }
                    }
                }
            });
            resizeViewPager((int) (getViewCount(0) * getResources().getDimension(R.dimen.rce_dimen_size_48)));
        }
    }

    /**
     * Needs livHomePage to be bound. The row is visible only with the home page permission and
     * browseAuth, but the click listener is attached either way. The seat row changes only under
     * hasPerm and the station permission: non-empty text is shown and empty text hidden.
     */
    private void initHomePage(HomePageInfo homePageInfo) {
        if (!isAdded() || livHomePage == null) {
            return;
        }
        if(!CommonCacheUtil.getInstance().hasPermission("chat:profile:homepage")){
            livHomePage.setVisibility(View.GONE);
        }else {
            livHomePage.setVisibility(homePageInfo.browseAuth ? View.VISIBLE : View.GONE);
        }
        livHomePage.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                try {
                    RouteUtils.routeToHomePage(getActivity(), staffInfo.getUserId());
                    if (!TextUtils.isEmpty(staffInfo.getExtra())) {
                        StaffExtraInfo info = new Gson().fromJson(staffInfo.getExtra(), StaffExtraInfo.class);
                        RadarUtils.getInstance().onEventVersion2("click_user_card", info.userName, "homepage");
                    }
                } catch (ActivityNotFoundException e) {
                    SLog.e("Teams-Log", TAG, e.getMessage());
                } catch (JsonSyntaxException e) {
                    SLog.e("Teams-Log", TAG, e.getMessage());
                } catch (NullPointerException e) {
                    SLog.e("Teams-Log", TAG, e.getMessage());
                }
            }
        });
        if (hasPerm && UniformAuth.getInstance().hasPermission("chat:profile:station")) {
            String seatDescr = homePageInfo.seatDescr;
            if (!TextUtils.isEmpty(seatDescr)) {
                livSeatDescr.setDetail(seatDescr);
                livSeatDescr.setVisibility(View.VISIBLE);
            } else {
                livSeatDescr.setVisibility(View.GONE);
            }
        }
        // Resizes from page 0, since the rows changed here are the ones bound to page 0 after
        // updateCompanyDetail.
        resizeViewPager((int) (getViewCount(0) * getResources().getDimension(R.dimen.rce_dimen_size_48)));

    }

    /**
     * Applies the bean to the currently bound pendants row. Pages bound later read the
     * entrancePendantBean field in updateStaffCompanyDetailUI.
     */
    @Override
    public void setEntrancePendantBean(EntrancePendantBean bean) {
        super.setEntrancePendantBean(bean);
        showPendantsEntrance(bean);
    }

    /**
     * Visible only when the bean exists and its entry flag is set. Medals are passed on only when
     * the list is non-empty, and otherwise the previous ones remain.
     */
    private void showPendantsEntrance(EntrancePendantBean bean) {
        if (livHonorPendants == null) {
            return;
        }
        if (bean != null && bean.isEntryFlag()) {
            livHonorPendants.setVisibility(View.VISIBLE);
            if(bean.getMedals()!=null && !bean.getMedals().isEmpty()){
                livHonorPendants.setHonorPendants(bean.getMedals());
            }
        } else {
            livHonorPendants.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.StaffInfoUpdateEvent receiveStaffInfoEvent) {
    }

    /**
     * Only page selection acts; scroll callbacks are left empty.
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            setSelectedTabCrumbView(position);
            tabCrumbView.scrollToChildByPosition(position);
            // The height here is one row more than in updateCompanyDetail: (visible rows + 1) ×
            // the 48 dimension. For example, five visible rows give 6 × 48.
            multipleDetailInfoPager.setCurrentPositionHeight((int) (getViewCount(position) * getResources().getDimension(R.dimen.rce_dimen_size_48) + getResources().getDimension(R.dimen.rce_dimen_size_48)));
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }
}
