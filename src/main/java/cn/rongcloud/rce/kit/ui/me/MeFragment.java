/*
 * Builds and maintains the user's own profile page: a header with portrait, name, gender icon and
 * company, a configurable list, an optional VPN dynamic code row, navigation entries and an update
 * red dot on the About item. onCreateView paints the header from the cached staff record and
 * starts the personal card, annual report and update requests; onStart then calls getMePageData to
 * load the VPN token and a fresh server copy of the staff record. Later changes arrive through the
 * UserTask observer, the EventBus staff update event and results from the profile screen. The
 * staffInfo and versionInfo fields are shared between these paths, and most async callbacks check
 * isAdded before they touch views.
 */
package cn.rongcloud.rce.kit.ui.me;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.BaseFragment;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.util.SystemUtil;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.contactx.portal.newui.ContactMainActivity;
import cn.rongcloud.radar.RadarUtils;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.me.adapter.ConfigurableAdapter;
import cn.rongcloud.rce.kit.ui.util.Utils;
import cn.rongcloud.rce.kit.ui.widget.VerticalAlignTextSpan;
import cn.rongcloud.rce.kit.update.RemindVersionCallback;
import cn.rongcloud.widget.ListItemTextView;
import cn.rongcloud.widget.NoDoubleClickListener;
import cn.rongcloud.widget.SimpleDividerItemDecoration;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.gyf.immersionbar.ImmersionBar;
import com.gyf.immersionbar.NotchUtils;
import com.qihoo.android.apps.authenticator.util.AuthenticatorUtil;
import com.qihoo.android.apps.authenticator.util.OnNumberLinserner;
import com.brivario.teams.favorites.activity.FavoritesListActivity;
import com.brivario.teamslib.config.UniformAuth;

import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.model.AnnualReportAuthInfo;
import io.rong.imkit.model.AppVersionInfo;
import io.rong.imkit.model.ContactCard;
import io.rong.imkit.model.PersonalStatusModel;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.model.StaffExtraInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.model.VpnInfo;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.DefaultPortraitGenerate;
import io.rong.imkit.rcelib.IMTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.UserTask;
import io.rong.imkit.rcelib.VpnTask;
import io.rong.imkit.rcelib.event.PinEvent;
import io.rong.imkit.utils.RouteUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 根据当前人员信息获取显示
 */
public class MeFragment extends BaseFragment implements NoDoubleClickListener, UserTask.StaffChangedObserver {
    private static final String TAG = "MeFragment";
    /**
     * Request code for the About screen; a RESULT_OK reply to it finishes the host activity. The
     * profile editor uses the literal 40 instead.
     */
    private static final int REQ_UPGRADE_DOWNLOAD = 1;
    private ImageView portraitImageView;
    private TextView nameTextView;
    private ListItemTextView livVpnCode;
    private ListItemTextView livHomePage;
    private View lineVpnCode;
    /**
     * Staff record read from the cache when the view is created; getMePageData compares its
     * version with the server copy and needs it non-null to run its server request.
     */
    private StaffInfo staffInfo;
    /**
     * Latest version info from checkAppUpdate, passed to the About screen as an extra; it stays
     * null until an update callback arrives.
     */
    private AppVersionInfo versionInfo;
    private TextView tvUserCompany;
    private ImageView ivContactSex;

    private RecyclerView rvConfigurable;
    private ConfigurableAdapter configurableAdapter;

    private ImageView aboutRed;

    /**
     * Optional listener told whether the red dot should show; it is called from forceUpdate,
     * weakUpdate and update.
     */
    private RemindVersionCallback remindCallback;

    private int remindCount;
    /**
     * Reused list that holds the annual report entries; it is cleared and refilled on each result
     * and then handed to the adapter.
     */
    private List<AnnualReportAuthInfo> annualReportList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration is paired with the unregister call in onDestroy, so the
        // StaffInfoUpdateEvent subscriber stays live for the whole fragment lifetime.
        EventBus.getDefault().register(this);
        AuthenticatorUtil.getInstance().init(getActivity(), savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RadarUtils.getInstance().onPageStarted(this);
        View view = inflater.inflate(R.layout.rce_fragment_me, container, false);
        TextView tvActionName = view.findViewById(R.id.tv_actionbar_name);
        // New LinearLayout params are built from the title's current params so that only the top
        // margin changes, which pushes the title below the cutout or status bar.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(tvActionName.getLayoutParams());
        int notchHeight = NotchUtils.getNotchHeight(getActivity());
        int statusbarHeight = ImmersionBar.getStatusBarHeight(getActivity());
        // A non-zero notch height is used as the top margin; otherwise the status bar height is
        // used. For example, a notch height of 80 gives a margin of 80, and a notch height of 0
        // with a status bar of 63 gives 63.
        if (notchHeight != 0) {
            layoutParams.topMargin = notchHeight;
            SLog.i("Teams-Log", TAG, "没有刘海，状态栏高度为" + notchHeight);

        } else {
            layoutParams.topMargin = statusbarHeight;
            SLog.i("Teams-Log", TAG, "有刘海，状态栏高度为" + statusbarHeight);
        }
        tvActionName.setLayoutParams(layoutParams);
        portraitImageView = view.findViewById(R.id.img_user_portrait);
        portraitImageView.setOnClickListener(this);
        nameTextView = view.findViewById(R.id.tv_user_name);
        ivContactSex = view.findViewById(R.id.iv_contact_sex);
        tvUserCompany = view.findViewById(R.id.tv_user_company);
        livHomePage = view.findViewById(R.id.liv_home_page);
        livHomePage.setOnClickListener(this);
        livVpnCode = view.findViewById(R.id.liv_vpn_code);
        lineVpnCode = view.findViewById(R.id.line_vpn_code);
        view.findViewById(R.id.liv_contact).setOnClickListener(this);
        initConfigurableArea(view);
        //公用
        view.findViewById(R.id.liv_me_favorites).setOnClickListener(this);
        view.findViewById(R.id.liv_me_setting).setOnClickListener(this);
        view.findViewById(R.id.tv_user_name).setOnClickListener(this);
        aboutRed = view.findViewById(R.id.rce_about_red);
        RelativeLayout aboutItem = view.findViewById(R.id.rce_about_item);
        aboutItem.setOnClickListener(this);

        // The cached record gives the first paint before any network reply. When it is null, the
        // header is left as the layout inflated it, and getMePageData later skips its server
        // request.
        StaffInfo staffInfo = CacheTask.getInstance().getMyStaffInfo();
        this.staffInfo = staffInfo;
        if (staffInfo != null) {
            updatePortraitImage(staffInfo);
            nameTextView.setText(this.staffInfo.getName());
            initContactSex(staffInfo);
        }

        // Registers for staff changes; onChanged then repaints the header, and onDestroy removes
        // the observer.
        UserTask.getInstance().addStaffChangedObserverObserver(this);
        SLog.e("Teams-Log", TAG, "目前安装的App的versionCode: " + Utils.getVersionCode(getActivity()));

        // The company line appears only when the contract subject is non-empty; otherwise it is
        // hidden so no blank row is left.
        UserTask.getInstance().requestPersonalCard(CacheTask.getInstance().getAccount(), new SimpleResultCallback<ContactCard>() {
            @Override
            public void onSuccessOnUiThread(ContactCard result) {
                String contractSubject = result.getContractSubject();
                if (!TextUtils.isEmpty(contractSubject)) {
                    tvUserCompany.setText(contractSubject);
                    tvUserCompany.setVisibility(View.VISIBLE);
                } else {
                    tvUserCompany.setVisibility(View.GONE);
                }
            }
        });

        // The annual report request is made only with the "m:report" permission; without it the
        // adapter never receives a list.
        if (UniformAuth.getInstance().hasPermission("m:report")) {

            UserTask.getInstance().getAnnualReportAuth(CacheTask.getInstance().getAccount(), new SimpleResultCallback<List<AnnualReportAuthInfo>>() {
                @Override
                public void onSuccessOnUiThread(List<AnnualReportAuthInfo> result) {
                    // The reply can arrive after the fragment is detached, so isAdded guards the
                    // adapter call.
                    if (isAdded() && annualReportList != null) {
                        annualReportList.clear();
                        annualReportList.addAll(result);
                        configurableAdapter.setAnnualReportList(annualReportList);
                    }
                }
            });

        }
        // Starts the update check as soon as the view exists, because its callbacks write to
        // aboutRed.
        checkAppUpdate();
        return view;
    }

    private void initConfigurableArea(View view) {
        rvConfigurable = view.findViewById(R.id.rv_configurable);
        // The divider drawable separates the rows of the configurable list.
        SimpleDividerItemDecoration decoration = new SimpleDividerItemDecoration(getActivity(), ContextCompat.getDrawable(getActivity(), R.drawable.rce_me_divider_line), 1);
        rvConfigurable.addItemDecoration(decoration);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        rvConfigurable.setLayoutManager(layoutManager);
        configurableAdapter = new ConfigurableAdapter();
        rvConfigurable.setAdapter(configurableAdapter);
    }

    /**
     * Reads gender from the JSON in the staff extra field: 0 shows the male icon and 1 shows the
     * female icon. Any other value makes the icon visible while keeping whatever image the layout
     * set. An empty extra, malformed JSON or a null inside the parse leaves the icon untouched;
     * the two exception cases are only logged.
     */
    private void initContactSex(StaffInfo staffInfo) {
        String extra = staffInfo.getExtra();
        if (!TextUtils.isEmpty(extra)) {
            try {
                Gson gson = new Gson();
                StaffExtraInfo extraInfo = gson.fromJson(extra, StaffExtraInfo.class);
                if (extraInfo != null) {
                    int sex = extraInfo.sex;
                    ivContactSex.setVisibility(View.VISIBLE);
                    if (sex == 0) {
                        ivContactSex.setImageResource(R.drawable.qf_ic_man);
                    } else if (sex == 1) {
                        ivContactSex.setImageResource(R.drawable.qf_ic_women);
                    }
                }
            } catch (JsonSyntaxException e) {
                SLog.e("Teams-Log", TAG, e.getMessage());
            } catch (NullPointerException e) {
                SLog.e("Teams-Log", TAG, e.getMessage());
            }
        }
    }

    /**
     * Installs the per-tick listener and then starts the authenticator with the server token. Each
     * tick rebuilds the VPN row text as a countdown prefix followed by the current code.
     */
    private void setVPNCode(final String tokenValue) {
        AuthenticatorUtil.getInstance().setOnNumberLinserner(new OnNumberLinserner() {
            @Override
            public void finish(String tokenCode, double	progress) {
                // Ticks can keep coming while the fragment is detached, and getString and
                // getResources need an attached context.
                if (isAdded() && getContext() != null) {
                    //刷新vpn
                    String prefixReaming = String.format(getString(R.string.rce_update_after_second), (int) Math.ceil(30f * progress));
                    String prefix = prefixReaming + " ";
                    //prefix 用提示色, vpn 动态码用强调色
                    SpannableString spannableString = new SpannableString(prefix + tokenCode);
                    spannableString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.rce_change_me_vpn)), prefix.length(), prefix.length() + tokenCode.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    spannableString.setSpan(new AbsoluteSizeSpan(16, true), prefix.length(), prefix.length() + tokenCode.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    spannableString.setSpan(new VerticalAlignTextSpan(12, getResources().getColor(R.color.rce_change_text_hint)), 0, prefix.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                    livVpnCode.setDetail(spannableString);
                    // The click listener is replaced on every tick, so the copy action always
                    // captures the code being shown right now.
                    livVpnCode.setOnClickListener(new NoDoubleClickListener() {
                        @Override
                        public void onNoDoubleClick(View v) {
                            String myUserAccount = CacheTask.getInstance().getMyUserAccount();
                            RadarUtils.getInstance().onEventVersion2("click_mine_item", myUserAccount, "vpncode");
                            // Removing the prefix length from the front copies only the dynamic
                            // code to the clipboard, without the countdown text.
                            SystemUtil.copyTextToClipboard(v.getContext(), spannableString.toString().substring(prefix.length()));
                        }
                    });
                    // A progress within 0.000001 of 1.0 marks the start of a new period, which
                    // triggers refreshUserList(false).
                    if (Math.abs(progress - 1.0) < 0.000001) {
                        AuthenticatorUtil.getInstance().refreshUserList(false);
                    }
                }
            }
        });
        AuthenticatorUtil.getInstance().startWithToken(tokenValue);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every onStart, so the VPN row and staff header are refreshed each time the page
        // becomes visible again.
        getMePageData();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    /**
     * Observer callback for staff changes. The alias is shown in preference to the name when it is
     * non-empty. The record is also pushed to the IM staff cache so other screens pick it up.
     */
    @Override
    public void onChanged(StaffInfo staffInfo) {
        updatePortraitImage(staffInfo);
        String staffAlias = staffInfo.getName();
        if (!TextUtils.isEmpty(staffInfo.getAlias())) {
            staffAlias = staffInfo.getAlias();
        }
        nameTextView.setText(staffAlias);
        IMTask.IMKitApi.refreshStaffInfoCache(staffInfo);
    }

    @Override
    public void onNoDoubleClick(View v) {
        // The same view id clicked again in quick succession, as judged by isFastDoubleClick, is
        // ignored entirely.
        if (!isFastDoubleClick(v.getId())) {
            String myUserAccount = CacheTask.getInstance().getMyUserAccount();
            if (v.getId() == R.id.img_user_portrait || v.getId() == R.id.tv_user_name) {
                RadarUtils.getInstance().onEventVersion2("click_mine_item", myUserAccount, "userinfo");
                // The profile editor opens only when a cached staff record exists. Its result
                // comes back as request code 40.
                if (CacheTask.getInstance().getMyStaffInfo() != null) {
                    startActivityForResult(new Intent(getActivity(), SetMyStaffProfileActivity.class), 40, ActivityOptions.makeCustomAnimation(getContext(), R.anim.dialog_right_in, R.anim.dialog_right_out).toBundle());
                }
            } else if (v.getId() == R.id.liv_contact) {
                RadarUtils.getInstance().onEvent("click_tab_contacts");
                RadarUtils.getInstance().onEventVersion2("click_mine_item", myUserAccount, "contact");
                ContactMainActivity.startContactMainActivity(getActivity());
            } else if (v.getId() == R.id.liv_home_page) {
                RadarUtils.getInstance().onEvent("click_person_page");
                RadarUtils.getInstance().onEventVersion2("click_mine_item", myUserAccount, "personpage");
                RouteUtils.routeToHomePage(getActivity(), CacheTask.getInstance().getAccount());
            } else if (v.getId() == R.id.liv_me_favorites) {
                //我的收藏
                RadarUtils.getInstance().onEventVersion2("click_mine_item", myUserAccount, "collection");
                Intent intent = new Intent(getActivity(), FavoritesListActivity.class);
                startActivity(intent, ActivityOptions.makeCustomAnimation(getContext(), R.anim.dialog_right_in, R.anim.dialog_right_out).toBundle());
            } else if (v.getId() == R.id.liv_me_setting) {
                //设置
                RadarUtils.getInstance().onEventVersion2("click_mine_item", myUserAccount, "setting");
                Intent intent = new Intent(getActivity(), SettingActivity.class);
                startActivity(intent, ActivityOptions.makeCustomAnimation(getContext(), R.anim.dialog_right_in, R.anim.dialog_right_out).toBundle());
            } else if (v.getId() == R.id.rce_about_item){
                //关于
                RadarUtils.getInstance().onEventVersion2("click_mine_item", "", "about");
                Intent intent = new Intent(getActivity(), AboutActivity.class);
                // Passes whatever versionInfo checkAppUpdate last stored, possibly null, so the
                // About screen can offer the download.
                intent.putExtra("app_download_version_info", versionInfo);
                startActivityForResult(intent, REQ_UPGRADE_DOWNLOAD, ActivityOptions.makeCustomAnimation(getContext(), R.anim.dialog_right_in, R.anim.dialog_right_out).toBundle());
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A RESULT_OK from the About screen finishes the whole host activity with its exit
        // transition.
        if (requestCode == REQ_UPGRADE_DOWNLOAD) {
            if (resultCode == Activity.RESULT_OK) {
                getActivity().finishAfterTransition();
            }
        } else {
            if (resultCode == Activity.RESULT_OK) {
                // The profile editor returns the new portrait and name separately. Each non-empty
                // value updates the header and posts PinUserInfoChangeEvent, so if both changed,
                // two events are posted.
                if (requestCode == 40) {
                    String portrait = data.getStringExtra(CommonConstant.ContactConst.PORTRAIT);
                    if (!TextUtils.isEmpty(portrait)) {
                        GlideKitImageEngine.getInstance().loadCirclePortraitImage(portraitImageView.getContext(), portrait, portraitImageView);
                        EventBus.getDefault().post(new PinEvent.PinUserInfoChangeEvent());
                    }
                    String name = data.getStringExtra(CommonConstant.ContactConst.NAME);
                    if (!TextUtils.isEmpty(name)) {
                        nameTextView.setText(name);
                        StaffInfo staffInfo = CacheTask.getInstance().getMyStaffInfo();
                        // After a name change the portrait is reloaded from the cached record,
                        // which may replace the portrait loaded just above. It expects
                        // getMyStaffInfo to return non-null here.
                        updatePortraitImage(staffInfo);
                        EventBus.getDefault().post(new PinEvent.PinUserInfoChangeEvent());
                    }
                }
            }
        }
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the listener stops authenticator ticks from reaching views that no longer
        // exist.
        AuthenticatorUtil.getInstance().setOnNumberLinserner(null);
        RadarUtils.getInstance().onPageEnd(this);
    }

    @Override
    public void onDestroy() {
        UserTask.getInstance().removeStaffChangedObserver(this);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public void setNotificationVersionListener(RemindVersionCallback listener) {
        this.remindCallback = listener;
    }

    /**
     * An empty portrait URL is replaced by a generated default avatar, so the image view always
     * receives something to load.
     */
    private void updatePortraitImage(StaffInfo staffInfo) {
        String portraitUrl = staffInfo.getPortraitUrl();
        if (TextUtils.isEmpty(portraitUrl)) {
            portraitUrl = DefaultPortraitGenerate.generateDefaultAvatar(staffInfo);
        }
        GlideKitImageEngine.getInstance().loadCirclePortraitImage(portraitImageView.getContext(), portraitUrl, portraitImageView);
    }

    /**
     * Handles staff updates posted on the EventBus on the main thread. Only updates whose user id
     * matches the cached current user change the header and the current user info; the update
     * itself must be non-null.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.StaffInfoUpdateEvent event) {
        StaffInfo update = event.getStaffInfo();
        StaffInfo current = CacheTask.getInstance().getMyStaffInfo();
        if (current != null && update.getUserId().equals(current.getUserId())) {
            nameTextView.setText(update.getName());
            updatePortraitImage(update);
            UserTask.getInstance().updateCurrentUserInfo(update);
        }
    }

    /**
     * Refreshes the VPN row and the header. It exits at once when the fragment is detached or its
     * activity is finishing, and it stops after the VPN part when no staff record was cached.
     */
    public void getMePageData() {
        if (!isAdded() || getActivity().isFinishing()) {
            return;
        }
        // The VPN row and its divider line show only with the "m:e:token" permission. The token
        // reply starts the authenticator through setVPNCode, and a null reply is ignored.
        if (UniformAuth.getInstance().hasPermission("m:e:token")) {
            livVpnCode.setVisibility(View.VISIBLE);
            lineVpnCode.setVisibility(View.VISIBLE);
            VpnTask.getInstance().getVpnToken(new SimpleResultCallback<VpnInfo>() {
                @Override
                public void onSuccessOnUiThread(VpnInfo vpnInfo) {
                    if (!isAdded() || vpnInfo == null) {
                        return;
                    }
                    setVPNCode(vpnInfo.tokenValue);
                }
            });
        } else {
            livVpnCode.setVisibility(View.GONE);
            lineVpnCode.setVisibility(View.GONE);
        }
        if (staffInfo == null) {
            return;
        }
        UserTask.getInstance().getStaffInfoFromServer(staffInfo.getUserId(), new SimpleResultCallback<StaffInfo>() {
            @Override
            public void onSuccessOnUiThread(StaffInfo staffInfo) {
                if (!isAdded()) {
                    return;
                }
                // The server copy is shown only when its version is higher than the cached
                // field's. For example, cached 3 and server 5 shows the server copy, while cached
                // 5 and server 5 repaints from the field.
                if (MeFragment.this.staffInfo.getVersion() < staffInfo.getVersion()) {
                    updatePortraitImage(staffInfo);
                    nameTextView.setText(staffInfo.getName());
                } else {
                    updatePortraitImage(MeFragment.this.staffInfo);
                    nameTextView.setText(MeFragment.this.staffInfo.getName());
                }
            }
        });
    }

    /**
     * Asks UpdateUtils for one of four outcomes, each handled by one callback below. Each outcome
     * except error stores versionInfo for the About screen.
     */
    public void checkAppUpdate() {
        if (!isAdded()) {
            return;
        }
        UpdateUtils.getInstance().checkUpgrade(getActivity(), new UpdateUtils.UpdateVersionCallBack() {
            @Override
            public void forceUpdate(AppVersionInfo appVersionInfo) {
                // A forced update always tells the listener false and goes straight to the
                // blocking upgrade dialog.
                versionInfo = appVersionInfo;
                if (remindCallback != null) {
                    remindCallback.onChanged(false);
                }
                UpdateUtils.getInstance().showForceUpgradeDialog(getActivity(), appVersionInfo);
            }

            @Override
            public void weakUpdate(AppVersionInfo appVersionInfo) {
                versionInfo = appVersionInfo;
                boolean preVisible = CacheTask.getInstance().getMeRedDotVisible();
                //小红点直接可见
                aboutRed.setVisibility(View.VISIBLE);

                boolean visible = preVisible;
                if (remindCallback != null) {
                    remindCallback.onChanged(visible);
                }
            }

            @Override
            public void update(AppVersionInfo appVersionInfo) {
                versionInfo = appVersionInfo;
                // When the upgrade dialog is actually shown, the red-dot flag is cached as true.
                // The listener then receives the cached flag, so an earlier true still shows even
                // if the dialog was not shown this time.
                boolean showUpdate = UpdateUtils.getInstance().showUpgradeDialog(getActivity(), appVersionInfo, false);
                //显示了更新弹框, 缓存小红点为可见
                if (showUpdate) {
                    CacheTask.getInstance().cacheMeRedDotVisible(true);
                }

                boolean visible = CacheTask.getInstance().getMeRedDotVisible();
                if (remindCallback != null) {
                    remindCallback.onChanged(visible);
                }
                aboutRed.setVisibility(View.VISIBLE);
            }

            @Override
            public void error(String error) {
                // The error text from UpdateUtils is shown as a toast; nothing else changes.
                ToastUtil.showToast(error);
            }
        });
    }

    public void setPersonalStatusModel(PersonalStatusModel model) {
    }

}
