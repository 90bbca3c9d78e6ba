/*
 * Shows the signed-in user's staff details as one swipeable page per company, with a tab strip of
 * company names shown only when there are several. For a staff user, initDetailInfo loads the
 * user's companies; their order comes from the keys of a HashMap, so the main company is moved to
 * the front. upDateCompanyUI then builds one detail view per company and starts two server
 * requests for each view. The UI-thread callbacks fill their own view later, in any order.
 * viewContainer and companyInfoList share indexes: page i, tab i and company i are the same entry,
 * and the adapter and the tab handlers rely on that.
 */
package cn.rongcloud.rce.kit.ui.me;

import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.widget.CustomViewPagerOlder;
import cn.rongcloud.widget.ListItemTextView;
import cn.rongcloud.widget.TabCrumbView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import io.rong.imkit.model.CompanyInfo;
import io.rong.imkit.model.HomePageInfo;
import io.rong.imkit.model.OrganizationMemberInfo;
import io.rong.imkit.model.StaffExtraInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.model.UserType;
import io.rong.imkit.rcelib.OrganizationTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.UserTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SetMyStaffProfileActivity extends SetMyBaseProfileActivity {

    /**
     * Pages in company order. Position i must match companyInfoList position i, because
     * displayViewByStaffInfo finds a view's index here to pick the company name.
     */
    private List<View> viewContainer = new ArrayList<View>();
    /**
     * Replaced as a whole when the company lookup succeeds, so it stays empty until then.
     */
    private List<CompanyInfo> companyInfoList = new ArrayList<>();
    //多公司切换相关
    private TabCrumbView tabCrumbView;
    private CustomViewPagerOlder multipleDetailInfoPager;
    private ListItemTextView livCompanyName;
    private ListItemTextView livUserName;
    private ListItemTextView livAccount;
    private ListItemTextView livEmail;
    private ListItemTextView livWorkPlace;
    private ListItemTextView livDepartment;
    private ListItemTextView livSeat;
    private View lineSeat;

    @Override
    protected void initDetailInfo() {

        super.initDetailInfo();
        setBackgroundColor(R.color.color_activity_bg);
        final View detailContainer = LayoutInflater.from(this)
                .inflate(R.layout.rce_fragment_company_info, null);
        detailInfoLayout.addView(detailContainer);
        detailInfoLayout.setVisibility(View.VISIBLE);
        tabCrumbView = detailContainer.findViewById(R.id.tab_crumb_view);
        multipleDetailInfoPager = detailContainer.findViewById(R.id.multipleDetailInfo);
        // Only staff users get company pages; for any other user the inflated container is added
        // but its pager is never filled.
        if (staffInfo != null && staffInfo.getUserType() == UserType.STAFF) {
            OrganizationTask.getInstance().getOrganizationInfoWithCompany(staffInfo.getUserId(),
                    new SimpleResultCallback<HashMap<CompanyInfo, List<OrganizationMemberInfo>>>() {
                        @Override
                        public void onSuccessOnUiThread(HashMap<CompanyInfo, List<OrganizationMemberInfo>> data) {
                            // HashMap key order is not defined, so the list starts in arbitrary
                            // order.
                            companyInfoList = new ArrayList<CompanyInfo>(data.keySet());
                            if (isMultiCompany(companyInfoList)) {
                                moveMainCompanyToFirst();
                            }
                            upDateCompanyUI();
                        }
                    });
        }
    }

    /**
     * True only for a non-null list with at least two companies.
     */
    private boolean isMultiCompany(List<CompanyInfo> companyInfoList){
        boolean isMultiCompany = false;
        if (companyInfoList != null && companyInfoList.size() > 1){
            isMultiCompany = true;
        }
        return isMultiCompany;
    }

    /**
     * Moves the company whose id equals the staff's company id to index 0 and keeps the others in
     * their relative order. For [B, A, C] with main company A, the index is 1, so A is removed and
     * reinserted to give [A, B, C]. If no id matches, the index stays 0 and the list is unchanged.
     */
    private void moveMainCompanyToFirst(){
        int mainCompanyIndex = 0;
        for (int i = 0; i < companyInfoList.size(); i++){
            if (staffInfo.getCompanyId().equals(companyInfoList.get(i).getId())){
                mainCompanyIndex = i;
                break;
            }
        }
        if (mainCompanyIndex != 0){
            CompanyInfo companyInfo = companyInfoList.remove(mainCompanyIndex);
            companyInfoList.add(0, companyInfo);
        }
    }

    /**
     * An empty list shows nothing, one company hides the tab strip, and two or more build the
     * tabs.
     */
    private void upDateCompanyUI() {
        if (companyInfoList != null && companyInfoList.size() > 0) {
            //多公司
            if (companyInfoList.size() == 1) {
                tabCrumbView.setVisibility(View.GONE);
            } else {
                tabCrumbView.setVisibility(View.VISIBLE);
                initMultipleCompanyTabView();
            }
            multipleDetailInfoPager.setVisibility(View.VISIBLE);
            for (int i = 0; i < companyInfoList.size(); i++) {
                final View view = LayoutInflater.from(this)
                        .inflate(R.layout.rce_view_user_detail_info, null);
                // The view is added before its requests start, so when a callback runs
                // displayViewByStaffInfo can already find this view's index.
                viewContainer.add(view);
                // Each iteration requests the same user id; the result is applied to the view
                // captured for that iteration.
                UserTask.getInstance().getStaffInfoFromServer(staffInfo.getUserId(),
                        new SimpleResultCallback<StaffInfo>() {
                            @Override
                            public void onSuccessOnUiThread(StaffInfo result) {
                                displayViewByStaffInfo(result,view);
                            }
                        });
                UserTask.getInstance().getStaffHomePageVisible(staffInfo.getUserId(),
                        new SimpleResultCallback<HomePageInfo>() {
                            @Override
                            public void onSuccessOnUiThread(HomePageInfo result) {
                                setSeat(view,result);
                            }
                        });
            }
            // The adapter is set only after the loop, so getCount sees every page from the start.
            multipleDetailInfoPager.setAdapter(mPagerAdapter);
            multipleDetailInfoPager.addOnPageChangeListener(new PageChangeListener());
            // Jumps to the main company's page without animation.
            multipleDetailInfoPager.setCurrentItem(0, false);
        }

    }

    /**
     * Each crumb node's id is its list index, so a click maps straight to the pager page with the
     * same number. Index 0 becomes the root piece and the rest are appended in order.
     */
    private void initMultipleCompanyTabView() {

        tabCrumbView = findViewById(R.id.tab_crumb_view);
        tabCrumbView.setVisibility(View.VISIBLE);
        for (int i = 0; i < companyInfoList.size(); i++) {
            if (i == 0) {
                TabCrumbView.CrumbNode rootNode = new TabCrumbView.CrumbNode(companyInfoList.get(i).getName(), i);
                tabCrumbView.setRootPiece(companyInfoList.get(i).getName(), rootNode);
            } else {
                TabCrumbView.CrumbNode childNode = new TabCrumbView.CrumbNode(companyInfoList.get(i).getName(), i);
                tabCrumbView.addPiece(companyInfoList.get(i).getName(), childNode);
            }
        }

        tabCrumbView.setOnPieceClickListener(new TabCrumbView.OnPieceClickListener() {
            @Override
            public void onPieceClick(Object piece) {
                TabCrumbView.CrumbNode node = (TabCrumbView.CrumbNode) piece;
                multipleDetailInfoPager.setCurrentItem(node.id, false);
            }
        });
        // The tab strip starts with the first tab highlighted, to match the pager's first page.
        setSelectedTabCrumbView(0);
    }

    @Override
    protected void displayViewByStaffInfo(StaffInfo staffInfo, View view) {
        super.displayViewByStaffInfo(staffInfo, view);
        if (staffInfo != null) {
            int index = 0;
            for (int i = 0; i < viewContainer.size(); i++) {
                if (viewContainer.get(i).equals(view)) {
                    index = i;
                    break;
                }
            }

            livCompanyName = view.findViewById(R.id.liv_company_name);
            livUserName = view.findViewById(R.id.liv_user_name);
            livAccount = view.findViewById(R.id.liv_account);
            livEmail = view.findViewById(R.id.liv_email);
            livWorkPlace = view.findViewById(R.id.liv_workplace);
            livDepartment = view.findViewById(R.id.liv_department);

            livUserName.setDetail(staffInfo.getName());
            livCompanyName.setDetail(companyInfoList.get(index).getName());
            livEmail.setDetail(staffInfo.getEmail());

            String extra = staffInfo.getExtra();

            if (!TextUtils.isEmpty(extra)) {
                try {
                    StaffExtraInfo staffExtraInfo = new Gson().fromJson(extra, StaffExtraInfo.class);
                    livAccount.setDetail(staffExtraInfo.userName);
                    livWorkPlace.setDetail(staffExtraInfo.workPlaceName);
                    livDepartment.setDetail(staffExtraInfo.deptName);
                } catch (JsonSyntaxException e) {
                    SLog.e("Teams-Log", TAG, e.getMessage());
                } catch (NullPointerException e) {
                    SLog.e("Teams-Log", TAG, e.getMessage());
                }
            }

        }
    }

    /**
     * The seat row and its divider are shown or hidden together. They are shown only when a
     * non-empty seat description exists.
     */
    private void setSeat(View view, HomePageInfo homePageInfo){
        livSeat = view.findViewById(R.id.liv_seat);
        lineSeat = view.findViewById(R.id.line_seat);
        if (homePageInfo != null && !TextUtils.isEmpty(homePageInfo.seatDescr)){
            livSeat.setDetail(homePageInfo.seatDescr);
            livSeat.setVisibility(View.VISIBLE);
            lineSeat.setVisibility(View.VISIBLE);
        }else {
            livSeat.setVisibility(View.GONE);
            lineSeat.setVisibility(View.GONE);
        }
    }

    /**
     * Requires each tab piece view to be a ViewGroup holding the indicator line at child 0 and a
     * TextView at child 1. The selected tab gets the primary line colour, normal text and fake
     * bold; every other tab is set back to the unselected colours and regular weight.
     */
    private void setSelectedTabCrumbView(int selectedIndex){
        for (int i = 0 ; i < companyInfoList.size(); i++){
           ViewGroup viewGroup = (ViewGroup) tabCrumbView.getPieceView(i);
           View lineView = viewGroup.getChildAt(0);
            TextView textView = (TextView) viewGroup.getChildAt(1);
            TextPaint tp = textView.getPaint();
            if (i == selectedIndex) {
                lineView.setBackgroundColor(getResources().getColor(R.color.color_primary));
                textView.setTextColor(getResources().getColor(R.color.color_normal_text));
                tp.setFakeBoldText(true);
            } else {
                lineView.setBackgroundColor(getResources().getColor(R.color.rce_tab_crumb_unselected_point_color));
                textView.setTextColor(getResources().getColor(R.color.color_gray_text));
                tp.setFakeBoldText(false);
            }
        }
    }

    /**
     * Only page selection matters: swipes keep the tab highlight and the tab strip's scroll
     * position in step with the pager.
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset,
                                   int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

            setSelectedTabCrumbView(position);
            tabCrumbView.scrollToChildByPosition(position);
        }

    }

    /**
     * Serves the prebuilt views directly. Each page's key object is the view itself, so
     * isViewFromObject is an identity check.
     */
    PagerAdapter mPagerAdapter = new PagerAdapter() {

        @Override
        public int getCount() {
            return viewContainer.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position,
                                Object object) {

            // 把当前位置的视图移除
            container.removeView(viewContainer.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // 把当前位置的视图添加到容器中
            container.addView(viewContainer.get(position));
            return viewContainer.get(position);
        }

        @Override
        public int getItemPosition(Object object) {

            // The default PagerAdapter result treats every page as unchanged, so existing pages
            // are kept when the data set changes.
            return super.getItemPosition(object);

        }

        @Override
        public boolean isViewFromObject(View view, Object object) {

            return view == object;
        }
    };

}
