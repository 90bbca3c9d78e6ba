/*
 * Shows an about screen: the launching intent's optional version-info extra decides whether the
 * upgrade entry, its divider and a red marker appear, and click handlers open the debug screen,
 * the upgrade dialog, the two agreement pages and a record-number web page. Two click counters act
 * as hidden gestures: five taps on the version label add the build code to it, and, when
 * environment switching is not allowed, five taps on the logo reveal the debug row. The action bar
 * is replaced by a custom bar whose back button finishes the activity.
 */
package cn.rongcloud.rce.kit.ui.me;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.common.IconBackgroundView;
import cn.rongcloud.common.env.EnvResolver;
import cn.rongcloud.common.util.SystemUtil;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.rce.kit.BuildConfig;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.login.utils.PrivacyUtils;
import cn.rongcloud.widget.NoDoubleClickListener;

import io.rong.imkit.model.AppVersionInfo;
import io.rong.imkit.utils.RouteUtils;

public class AboutActivity extends BaseActivity {

    private View rceUpgrade;
    private View lineUpgrade;
    private View lineDebug;
    private View rceDebug;
    /**
     * Non-null only when the caller put the extra in the intent; the upgrade row that uses it is
     * shown only in that case.
     */
    private AppVersionInfo versionInfo;
    private View rceAboutRed;
    /**
     * Counts logo taps toward the fifth tap that reveals the debug row; it is reset to zero on
     * that tap.
     */
    private int logoClickCount = 0;
    /**
     * Counts version-label taps toward the fifth tap that shows the build code; it is reset on
     * that tap as well.
     */
    private int versionClickCount = 0;
    private TextView tvCurrentVersion;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        setContentView(R.layout.rce_activity_about);
        rceUpgrade = findViewById(R.id.rce_upgrade);
        lineUpgrade = findViewById(R.id.line_upgrade);
        lineDebug = findViewById(R.id.line_debug);
        rceDebug = findViewById(R.id.rl_rce_debug);
        rceAboutRed = findViewById(R.id.rce_about_red);

        // If the extra is absent this is null, and the else branch below hides the marker, the
        // upgrade row and its divider.
        versionInfo =
                (AppVersionInfo)
                        getIntent().getSerializableExtra("app_download_version_info");
        if (versionInfo != null) {
            rceAboutRed.setVisibility(View.VISIBLE);
            rceUpgrade.setVisibility(View.VISIBLE);
            lineUpgrade.setVisibility(View.VISIBLE);
        } else {
            rceAboutRed.setVisibility(View.GONE);
            rceUpgrade.setVisibility(View.GONE);
            lineUpgrade.setVisibility(View.GONE);
        }
        findViewById(R.id.rl_rce_debug)
                .setOnClickListener(
                        new NoDoubleClickListener() {
                            @Override
                            public void onNoDoubleClick(View view) {
                                startActivity(new Intent(AboutActivity.this, DebugActivity.class));
                            }
                        });
        findViewById(R.id.rce_upgrade)
                .setOnClickListener(
                        new NoDoubleClickListener() {
                            @Override
                            public void onNoDoubleClick(View view) {
                                // Passes the stored versionInfo, which is non-null here because
                                // the row is only visible when the extra was present.
                                UpdateUtils.getInstance()
                                        .showUpgradeDialog(AboutActivity.this, versionInfo, true);
                            }
                        });
        findViewById(R.id.rce_private_agreement)
                .setOnClickListener(
                        new NoDoubleClickListener() {
                            @Override
                            public void onNoDoubleClick(View view) {
                                String privacyAgreementUrl = PrivacyUtils.getPrivacyAgreementUrl();
                                RouteUtils.routeToActionView(
                                        AboutActivity.this, privacyAgreementUrl, "");
                            }
                        });
        findViewById(R.id.rce_user_agreement)
                .setOnClickListener(
                        new NoDoubleClickListener() {
                            @Override
                            public void onNoDoubleClick(View view) {
                                String userAgreementUrl = PrivacyUtils.getUserAgreementUrl();
                                RouteUtils.routeToActionView(
                                        AboutActivity.this, userAgreementUrl, "");
                            }
                        });
        tvCurrentVersion = findViewById(R.id.tv_version_name);
        tvCurrentVersion.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Taps one to four do nothing; the fifth switches the label to the version
                        // with build code and sets the count back to zero, so each further five
                        // taps repeat the same text.
                        versionClickCount++;
                        if (versionClickCount == 5) {
                            setCurrentVersion(true);
                            versionClickCount = 0;
                        }
                    }
                });
        // When switching is allowed, the debug row and divider are visible from the start and the
        // logo never gets a tap listener.
        if (EnvResolver.allowEnvSwitch()) {
            rceDebug.setVisibility(View.VISIBLE);
            lineDebug.setVisibility(View.VISIBLE);
        } else {
            rceDebug.setVisibility(View.GONE);
            lineDebug.setVisibility(View.GONE);
            findViewById(R.id.img_logo)
                    .setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    logoClickCount++;
                                    if (logoClickCount == 5) {
                                        // Only the row is made visible here; its divider lineDebug
                                        // stays hidden.
                                        rceDebug.setVisibility(View.VISIBLE);
                                        ToastUtil.showToast(R.string.qf_txt_entered_developer_mode);
                                        logoClickCount = 0;
                                    }
                                }
                            });
        }
        TextView tvCopyright = findViewById(R.id.tv_copyright);
        tvCopyright.setText(R.string.rce_record_number);
        tvCopyright.setOnClickListener(
                new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        RouteUtils.routeToWebActivity(AboutActivity.this, "https://beian.miit.gov.cn");
                    }
                });
        tvCurrentVersion.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // Copies the whole formatted label, not just the version string, and
                        // returns false so the long press is not consumed.
                        SystemUtil.copyTextToClipboard(AboutActivity.this, tvCurrentVersion.getText().toString());
                        return false;
                    }
                });
        // Sets the initial label without the build code once all listeners are attached.
        setCurrentVersion(false);
    }

    private void setCurrentVersion(boolean isDebug) {
        // Guards against being called before the label view has been looked up in createApp.
        if (tvCurrentVersion != null) {
            // The resource format string gets a single argument, the text from getVersionInfo.
            tvCurrentVersion.setText(
                    String.format(
                            getResources().getString(R.string.rce_about_version_info),
                            getVersionInfo(isDebug)));
        }
    }

    @Override
    protected void resumeApp() {
        // Adds nothing beyond the base class behaviour.
        super.resumeApp();
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        View titleBar = actionBar.setActionBar(R.layout.common_actionbar_option_text);
        final IconBackgroundView ibtnBack = (IconBackgroundView) titleBar.findViewById(R.id.ibtn_back);
        final TextView tvTitle = (TextView) titleBar.findViewById(R.id.tv_title);
        ibtnBack.setOnClickListener(
                new NoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        // Finishes the activity, running any shared-element exit transition first.
                        finishAfterTransition();
                    }
                });
        tvTitle.setText(R.string.rce_me_about);
    }
    /**
     * Returns the hard-coded version name; in debug mode an underscore and BuildConfig.VersionCode
     * are appended, so a code of 42 would give the name followed by "_42".
     */
    private String getVersionInfo(boolean isDebug) {
        if (isDebug) {
            return "5.0.7_" + BuildConfig.VersionCode;
        } else {
            return "5.0.7";
        }
    }
}
