/*
 * Shows permission-explanation dialogs and tip banners for an Activity. Most dialog methods build
 * a two-button prompt with DialogUtils.confirm. On confirm, they open a system settings screen for
 * this app and then forward the click to the caller's optional listener; on cancel, they only
 * forward the click. The canOverlay, canOverlayFloatBox and canUseMicrophone methods first check
 * the current grant, show a prompt only when it is missing, and return whether it was already
 * granted. canOverlay also keeps a persistent "don't ask again" flag in CacheManager. The tip
 * methods render a title and body into a TSnackbar over the Activity's content view, and a
 * main-looper Handler dismisses it five seconds later.
 */
package cn.rongcloud.common.util;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.R;
import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.sentry.SentryReportUtil;
import cn.rongcloud.widget.PromptDialog.OnPromptButtonClickedListener;
import cn.rongcloud.widget.topsnackbar.TSnackbar;

import com.xuexiang.xutil.app.AppUtils;

import java.util.Locale;

public class PermissionDialogUtil {

    /**
     * Every member is static, so an instance carries no state and this constructor does nothing.
     */
    public PermissionDialogUtil() {
    }


    /**
     * Prompt for the scan feature's permission. The dialog is shown asynchronously, so this method
     * returns before the user answers, and any outcome arrives through clickedListener, which may
     * be null.
     */
    public static void showSaoDialog(Activity activity, OnPromptButtonClickedListener clickedListener) {
        DialogUtils.confirm(activity,
                BaseApplication.getContext().getString(cn.rongcloud.common.R.string.qf_txt_permission_sao_alert_title),
                BaseApplication.getContext().getString(cn.rongcloud.common.R.string.qf_txt_permission_sao_alert_content),
                BaseApplication.getContext().getString(cn.rongcloud.common.R.string.qf_txt_permission_confirm),
                BaseApplication.getContext().getString(cn.rongcloud.common.R.string.qf_txt_permission_cancel), new OnPromptButtonClickedListener() {
                    @Override
                    public void onPositiveButtonClicked() {
                        // Builds an intent for the platform's per-app details page, where the user
                        // can toggle the denied permission by hand.
                        Intent localIntent = new Intent();
                        localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                        // The settings screen is started in a new task rather than on top of the
                        // caller's back stack.
                        localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Uri.fromParts with a null fragment yields "package:<name>", which the
                        // details-settings action uses to choose which app's page to open.
                        localIntent.setData(Uri.fromParts("package",
                                BaseApplication.application.getPackageName(), null));
                        // The settings launch is requested before the caller is notified, so the
                        // listener runs after startActivity has returned. If no activity handles
                        // the intent, startActivity throws and the listener is not reached.
                        activity.startActivity(localIntent);
                        if (clickedListener != null) {
                            clickedListener.onPositiveButtonClicked();
                        }
                    }

                    @Override
                    public void onNegativeButtonClicked() {
                        // Cancelling only relays the click: no settings screen is opened, and
                        // nothing is recorded for later calls.
                        if (clickedListener != null) {
                            clickedListener.onNegativeButtonClicked();
                        }

                    }
                }
        ).show();
    }

    /**
     * Camera-permission prompt. It uses the same settings-on-confirm flow as showSaoDialog, with
     * camera-specific title and body strings.
     */
    public static void showCameraDialog(Activity activity, OnPromptButtonClickedListener clickedListener) {
        DialogUtils.confirm(activity,
                BaseApplication.getContext().getString(cn.rongcloud.common.R.string.qf_txt_permission_camera_alert_title),
                BaseApplication.getContext().getString(cn.rongcloud.common.R.string.qf_txt_permission_camera_alert_content),
                BaseApplication.getContext().getString(cn.rongcloud.common.R.string.qf_txt_permission_confirm),
                BaseApplication.getContext().getString(cn.rongcloud.common.R.string.qf_txt_permission_cancel), new OnPromptButtonClickedListener() {
                    @Override
                    public void onPositiveButtonClicked() {
                        Intent localIntent = new Intent();
                        localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                        localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        localIntent.setData(Uri.fromParts("package",
                                BaseApplication.application.getPackageName(), null));
                        activity.startActivity(localIntent);
                        if (clickedListener != null) {
                            clickedListener.onPositiveButtonClicked();
                        }
                    }

                    @Override
                    public void onNegativeButtonClicked() {
                        if (clickedListener != null) {
                            clickedListener.onNegativeButtonClicked();
                        }

                    }
                }
        ).show();
    }

    /**
     * Record-audio prompt. Confirm opens this app's details settings and then notifies the
     * listener; cancel only notifies.
     */
    public static void showRecordAudioDialog(Activity activity, OnPromptButtonClickedListener clickedListener) {
        DialogUtils.confirm(activity,
                BaseApplication.getContext().getString(cn.rongcloud.common.R.string.qf_txt_permission_record_audio_alert_title),
                BaseApplication.getContext().getString(cn.rongcloud.common.R.string.qf_txt_permission_record_audio_alert_content),
                BaseApplication.getContext().getString(cn.rongcloud.common.R.string.qf_txt_permission_confirm),
                BaseApplication.getContext().getString(cn.rongcloud.common.R.string.qf_txt_permission_cancel), new OnPromptButtonClickedListener() {
                    @Override
                    public void onPositiveButtonClicked() {
                        Intent localIntent = new Intent();
                        localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                        localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        localIntent.setData(Uri.fromParts("package",
                                BaseApplication.application.getPackageName(), null));
                        activity.startActivity(localIntent);
                        if (clickedListener != null) {
                            clickedListener.onPositiveButtonClicked();
                        }
                    }

                    @Override
                    public void onNegativeButtonClicked() {
                        if (clickedListener != null) {
                            clickedListener.onNegativeButtonClicked();
                        }

                    }
                }
        ).show();
    }

    /**
     * Call-permission prompt, following the same confirm/cancel flow as the other details-settings
     * dialogs here.
     */
    public static void showCallDialog(Activity activity, OnPromptButtonClickedListener clickedListener) {
        DialogUtils.confirm(activity,
                BaseApplication.getContext().getString(cn.rongcloud.common.R.string.qf_txt_permission_call_alert_title),
                BaseApplication.getContext().getString(cn.rongcloud.common.R.string.qf_txt_permission_call_alert_content),
                BaseApplication.getContext().getString(cn.rongcloud.common.R.string.qf_txt_permission_confirm),
                BaseApplication.getContext().getString(cn.rongcloud.common.R.string.qf_txt_permission_cancel), new OnPromptButtonClickedListener() {
                    @Override
                    public void onPositiveButtonClicked() {
                        Intent localIntent = new Intent();
                        localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                        localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        localIntent.setData(Uri.fromParts("package",
                                BaseApplication.application.getPackageName(), null));
                        activity.startActivity(localIntent);
                        if (clickedListener != null) {
                            clickedListener.onPositiveButtonClicked();
                        }
                    }

                    @Override
                    public void onNegativeButtonClicked() {
                        if (clickedListener != null) {
                            clickedListener.onNegativeButtonClicked();
                        }

                    }
                }
        ).show();
    }

    /**
     * Online-meeting permission prompt. Confirm sends the user to this app's details settings
     * before forwarding the click.
     */
    public static void showOnlineMeetingDialog(Activity activity, OnPromptButtonClickedListener clickedListener) {
        DialogUtils.confirm(activity,
                BaseApplication.getContext().getString(cn.rongcloud.common.R.string.qf_txt_permission_online_meeting_alert_title),
                BaseApplication.getContext().getString(cn.rongcloud.common.R.string.qf_txt_permission_online_meeting_alert_content),
                BaseApplication.getContext().getString(cn.rongcloud.common.R.string.qf_txt_permission_confirm),
                BaseApplication.getContext().getString(cn.rongcloud.common.R.string.qf_txt_permission_cancel), new OnPromptButtonClickedListener() {
                    @Override
                    public void onPositiveButtonClicked() {
                        Intent localIntent = new Intent();
                        localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                        localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        localIntent.setData(Uri.fromParts("package",
                                BaseApplication.application.getPackageName(), null));
                        activity.startActivity(localIntent);
                        if (clickedListener != null) {
                            clickedListener.onPositiveButtonClicked();
                        }
                    }

                    @Override
                    public void onNegativeButtonClicked() {
                        if (clickedListener != null) {
                            clickedListener.onNegativeButtonClicked();
                        }

                    }
                }
        ).show();
    }

    /**
     * Prompt shown before the sight feature. Its text comes from the online_meeting string
     * resources, and confirm opens this app's details settings.
     */
    public static void showSightDialog(Activity activity, OnPromptButtonClickedListener clickedListener) {
        DialogUtils.confirm(activity,
                BaseApplication.getContext().getString(cn.rongcloud.common.R.string.qf_txt_permission_online_meeting_alert_title),
                BaseApplication.getContext().getString(cn.rongcloud.common.R.string.qf_txt_permission_online_meeting_alert_content),
                BaseApplication.getContext().getString(cn.rongcloud.common.R.string.qf_txt_permission_confirm),
                BaseApplication.getContext().getString(cn.rongcloud.common.R.string.qf_txt_permission_cancel), new OnPromptButtonClickedListener() {
                    @Override
                    public void onPositiveButtonClicked() {
                        Intent localIntent = new Intent();
                        localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                        localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        localIntent.setData(Uri.fromParts("package",
                                BaseApplication.application.getPackageName(), null));
                        activity.startActivity(localIntent);
                        if (clickedListener != null) {
                            clickedListener.onPositiveButtonClicked();
                        }
                    }

                    @Override
                    public void onNegativeButtonClicked() {
                        if (clickedListener != null) {
                            clickedListener.onNegativeButtonClicked();
                        }

                    }
                }
        ).show();
    }

    /**
     * Storage-permission prompt. Its strings come from the R class imported at the top, which
     * other methods spell out in full.
     */
    public static void showStorageDialog(Activity activity, OnPromptButtonClickedListener clickedListener) {
        DialogUtils.confirm(activity,
                BaseApplication.getContext().getString(R.string.qf_txt_permission_storage_alert_title),
                BaseApplication.getContext().getString(R.string.qf_txt_permission_storage_alert_content),
                BaseApplication.getContext().getString(R.string.qf_txt_permission_confirm),
                BaseApplication.getContext().getString(R.string.qf_txt_permission_cancel), new OnPromptButtonClickedListener() {
                    @Override
                    public void onPositiveButtonClicked() {
                        Intent localIntent = new Intent();
                        localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                        localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        localIntent.setData(Uri.fromParts("package",
                                BaseApplication.application.getPackageName(), null));
                        activity.startActivity(localIntent);
                        if (clickedListener != null) {
                            clickedListener.onPositiveButtonClicked();
                        }
                    }

                    @Override
                    public void onNegativeButtonClicked() {
                        if (clickedListener != null) {
                            clickedListener.onNegativeButtonClicked();
                        }

                    }
                }
        ).show();
    }

    /**
     * Same flow as the fixed-text dialogs, but the caller supplies the title and body. Only the
     * button labels come from resources, so callers can explain any permission combination without
     * a new method.
     */
    public static void showCommonDialog(Activity activity, String title, String content, OnPromptButtonClickedListener clickedListener) {
        DialogUtils.confirm(activity,
                title,
                content,
                BaseApplication.getContext().getString(R.string.qf_txt_permission_confirm),
                BaseApplication.getContext().getString(R.string.qf_txt_permission_cancel), new OnPromptButtonClickedListener() {
                    @Override
                    public void onPositiveButtonClicked() {
                        Intent localIntent = new Intent();
                        localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                        localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        localIntent.setData(Uri.fromParts("package",
                                BaseApplication.application.getPackageName(), null));
                        activity.startActivity(localIntent);
                        if (clickedListener != null) {
                            clickedListener.onPositiveButtonClicked();
                        }
                    }

                    @Override
                    public void onNegativeButtonClicked() {
                        if (clickedListener != null) {
                            clickedListener.onNegativeButtonClicked();
                        }
                    }
                }
        ).show();
    }


    /**
     * Prompts for all-files storage access. Confirm leads to the special all-files access screen
     * instead of the generic details page, and only on platform versions that have it.
     */
    public static void showManageStorageDialog(Activity activity, OnPromptButtonClickedListener clickedListener) {
        DialogUtils.confirm(activity,
                BaseApplication.getContext().getString(R.string.qf_txt_permission_storage_alert_title),
                BaseApplication.getContext().getString(R.string.qf_txt_permission_storage_alert_content),
                BaseApplication.getContext().getString(R.string.qf_txt_permission_confirm),
                BaseApplication.getContext().getString(R.string.qf_txt_permission_cancel), new OnPromptButtonClickedListener() {
                    @Override
                    public void onPositiveButtonClicked() {
                        // The try block covers both the launch and the listener call, so when the
                        // launch throws, the caller is not notified.
                        try {
                            // Build.VERSION_CODES.R is API 30, the first level with the all-files
                            // access permission. On older devices nothing is launched, but the
                            // listener is still called.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                // If the app already manages external storage, the settings screen
                                // is skipped and the click is only forwarded.
                                if (!Environment.isExternalStorageManager()) {
                                    Intent localIntent = new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION");
                                    // The "package:" prefix makes the screen open straight at this
                                    // app's toggle instead of the app list.
                                    localIntent.setData(Uri.parse("package:" + AppUtils.getPackageName()));
                                    activity.startActivity(localIntent);
                                }
                            }
                            if (clickedListener != null) {
                                clickedListener.onPositiveButtonClicked();
                            }
                        } catch (ActivityNotFoundException ex) {
                            // A missing settings activity is reported through SentryReportUtil and
                            // otherwise swallowed, so the dialog closes without any visible
                            // effect.
                            SentryReportUtil.getInstance().reportException(ex);
                        }
                    }

                    @Override
                    public void onNegativeButtonClicked() {
                        if (clickedListener != null) {
                            clickedListener.onNegativeButtonClicked();
                        }
                    }
                }
        ).show();
    }

    /**
     * Calendar-permission prompt. Unlike the others, it launches settings for a result, so the
     * calling Activity receives onActivityResult with requestCode once the user comes back. The
     * caller can then check the permission again.
     */
    public static void showCalendarPermissionDialog(Activity activity, int requestCode, OnPromptButtonClickedListener clickedListener) {
        DialogUtils.confirm(activity,
                BaseApplication.getContext().getString(R.string.qf_txt_permission_calendar_alert_title),
                BaseApplication.getContext().getString(R.string.qf_txt_permission_calendar_alert_content),
                BaseApplication.getContext().getString(R.string.qf_txt_permission_confirm),
                BaseApplication.getContext().getString(R.string.qf_txt_permission_cancel), new OnPromptButtonClickedListener() {
                    @Override
                    public void onPositiveButtonClicked() {
                        // Uses the platform constant for the same details-settings action that the
                        // other methods pass as a literal string.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + AppUtils.getPackageName()));
                        // No NEW_TASK flag is set here, because a for-result launch into a
                        // separate task would deliver a cancelled result at once. The listener is
                        // notified right after the launch is requested.
                        activity.startActivityForResult(intent, requestCode);
                        if (clickedListener != null) {
                            clickedListener.onPositiveButtonClicked();
                        }
                    }

                    @Override
                    public void onNegativeButtonClicked() {
                        if (clickedListener != null) {
                            clickedListener.onNegativeButtonClicked();
                        }
                    }
                }
        ).show();
    }

    /**
     * Location-permission prompt. Confirm opens this app's details settings and then notifies the
     * listener.
     */
    public static void showLocationDialog(Activity activity, OnPromptButtonClickedListener clickedListener) {
        DialogUtils.confirm(activity,
                BaseApplication.getContext().getString(R.string.qf_txt_permission_location_alert_title),
                BaseApplication.getContext().getString(R.string.qf_txt_permission_location_alert_content),
                BaseApplication.getContext().getString(R.string.qf_txt_permission_confirm),
                BaseApplication.getContext().getString(R.string.qf_txt_permission_cancel), new OnPromptButtonClickedListener() {
                    @Override
                    public void onPositiveButtonClicked() {
                        Intent localIntent = new Intent();
                        localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                        localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        localIntent.setData(Uri.fromParts("package",
                                BaseApplication.application.getPackageName(), null));
                        activity.startActivity(localIntent);
                        if (clickedListener != null) {
                            clickedListener.onPositiveButtonClicked();
                        }
                    }

                    @Override
                    public void onNegativeButtonClicked() {
                        if (clickedListener != null) {
                            clickedListener.onNegativeButtonClicked();
                        }

                    }
                }
        ).show();
    }

    /**
     * Background-location prompt, using separate strings from showLocationDialog so the text can
     * explain the always-allow choice. The flow is the same.
     */
    public static void showBackgroundLocationDialog(Activity activity, OnPromptButtonClickedListener clickedListener) {
        DialogUtils.confirm(activity,
                BaseApplication.getContext().getString(R.string.qf_txt_permission_background_location_alert_title),
                BaseApplication.getContext().getString(R.string.qf_txt_permission_background_location_alert_content),
                BaseApplication.getContext().getString(R.string.qf_txt_permission_confirm),
                BaseApplication.getContext().getString(R.string.qf_txt_permission_cancel), new OnPromptButtonClickedListener() {
                    @Override
                    public void onPositiveButtonClicked() {
                        Intent localIntent = new Intent();
                        localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                        localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        localIntent.setData(Uri.fromParts("package",
                                BaseApplication.application.getPackageName(), null));
                        activity.startActivity(localIntent);
                        if (clickedListener != null) {
                            clickedListener.onPositiveButtonClicked();
                        }
                    }

                    @Override
                    public void onNegativeButtonClicked() {
                        if (clickedListener != null) {
                            clickedListener.onNegativeButtonClicked();
                        }
                    }
                }
        ).show();
    }

    /**
     * Returns true only when the app may already draw overlays. Otherwise it returns false at
     * once, without waiting for the user, and may show a prompt. Once the user taps the "no
     * longer" button, the cached flag makes every later call return false silently.
     */
    public static boolean canOverlay(Activity activity, OnPromptButtonClickedListener clickedListener) {
        if (!Settings.canDrawOverlays(BaseApplication.getContext())) {
            // Reads the persisted choice from CacheManager, so the suppression survives across
            // calls and sessions for as long as that cache keeps it.
            boolean canOverlay = CacheManager.getInstance().isAlertCanOverlayNoLonger();
            if (canOverlay) {
                // The user asked not to be prompted again, so the method reports the missing grant
                // without any UI.
                return false;
            } else {
                // The negative button is labelled with the "no longer" string instead of cancel,
                // because pressing it sets the suppression flag.
                DialogUtils.confirm(activity,
                        BaseApplication.getContext().getString(R.string.qf_txt_permission_overlay_alert_title),
                        BaseApplication.getContext().getString(R.string.qf_txt_permission_overlay_alert_content),
                        BaseApplication.getContext().getString(R.string.qf_txt_permission_confirm),
                        BaseApplication.getContext().getString(R.string.qf_txt_permission_nolonger),
                        new OnPromptButtonClickedListener() {

                            @Override
                            public void onPositiveButtonClicked() {
                                // Confirm opens no settings screen here. The caller's listener
                                // must send the user to the overlay settings if it wants the
                                // grant.
                                if (clickedListener != null) {
                                    clickedListener.onPositiveButtonClicked();
                                }
                            }

                            @Override
                            public void onNegativeButtonClicked() {
                                // The flag is stored before the listener runs, so a listener that
                                // calls canOverlay again already sees the suppression and gets
                                // false without a second dialog.
                                CacheManager.getInstance().cacheAlertCanOverlayNoLonger(true);
                                if (clickedListener != null) {
                                    clickedListener.onNegativeButtonClicked();
                                }
                            }
                        }
                ).show();
                // False is returned while the dialog is still open. Callers should treat it as
                // "not yet granted" and act on the user's choice in the listener.
                return false;
            }
        } else {
            // Overlay drawing is already permitted, so no dialog is shown.
            return true;
        }
    }

    /**
     * Overlay check for the floating box. Unlike canOverlay, it ignores the cached "no longer"
     * flag and shows a single-button prompt each time the grant is missing.
     */
    public static boolean canOverlayFloatBox(Activity activity, OnPromptButtonClickedListener clickedListener) {
        if (!Settings.canDrawOverlays(BaseApplication.getContext())) {
            DialogUtils.singleButtonConfirm(activity,
                    BaseApplication.getContext().getString(R.string.qf_txt_permission_overlay_alert_title),
                    BaseApplication.getContext().getString(R.string.qf_txt_permission_overlay_alert_floatbox_content),
                    BaseApplication.getContext().getString(R.string.qf_txt_permission_confirm),
                    new OnPromptButtonClickedListener() {

                        @Override
                        public void onPositiveButtonClicked() {
                            if (clickedListener != null) {
                                clickedListener.onPositiveButtonClicked();
                            }
                        }

                        // Left empty because a single-button dialog offers no cancel action to
                        // relay.
                        @Override
                        public void onNegativeButtonClicked() {
                        }
                    }
            ).show();
            // Returns false immediately. Any follow-up happens in the listener after the user
            // confirms.
            return false;
        } else {
            return true;
        }

    }

    /**
     * Checks RECORD_AUDIO against the given Activity and returns true unless the result is
     * PERMISSION_DENIED. When it is denied, the method shows a one-button explanation and returns
     * false before the user answers.
     */
    public static boolean canUseMicrophone(Activity activity, OnPromptButtonClickedListener clickedListener) {
        int recordPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO);
        // Only the explicit PERMISSION_DENIED value triggers the prompt, and every other result
        // counts as usable.
        if (recordPermission == PackageManager.PERMISSION_DENIED) {
            DialogUtils.singleButtonConfirm(activity,
                    BaseApplication.getContext().getString(R.string.qf_txt_permission_microphone_alert_title),
                    BaseApplication.getContext().getString(R.string.qf_txt_permission_microphone_alert_content),
                    BaseApplication.getContext().getString(R.string.qf_txt_permission_confirm),
                    new OnPromptButtonClickedListener() {

                        @Override
                        public void onPositiveButtonClicked() {
                            if (clickedListener != null) {
                                clickedListener.onPositiveButtonClicked();
                            }
                        }

                        // There is no second button, so this callback stays empty and the caller
                        // hears only about confirm.
                        @Override
                        public void onNegativeButtonClicked() {
                        }
                    }
            ).show();
            return false;
        } else {
            // The permission is already granted, so the method shows nothing and returns true.
            return true;
        }

    }

    /**
     * Picks the display name of the background pop-up permission by device maker, because vendors
     * label this setting differently.
     */
    public static String getBackgroundPopupPermissionName() {
        // A null manufacturer becomes "", which matches nothing and so selects the interface-named
        // string. Lowercasing with Locale.US keeps the result independent of the device language,
        // so a maker name reported in upper case still matches the lower-case substring.
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.US);
        // The check is a substring match, so any manufacturer string that contains this text gets
        // the window-named string.
        if (manufacturer.contains("huawei")) {
            return BaseApplication.getContext().getString(R.string.qf_txt_permission_bg_popup_name_window);
        } else {
            return BaseApplication.getContext().getString(R.string.qf_txt_permission_bg_popup_name_interface);
        }
    }

    /**
     * Returns true when the lowercased manufacturer contains the checked substring. A null
     * manufacturer gives false.
     */
    public static boolean isHonor() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase(Locale.US);
        // Because contains is used instead of equals, a longer manufacturer string that includes
        // this text also counts as a match.
        return manufacturer.contains("honor");
    }

    /**
     * Convenience overload that fills in the device-specific permission name from
     * getBackgroundPopupPermissionName.
     */
    public static void setBackgroundExitDialog(Activity activity, OnPromptButtonClickedListener listener) {
        setBackgroundExitDialog(activity, getBackgroundPopupPermissionName(), listener);
    }

    /**
     * Shows a one-button dialog telling the user to enable the named background pop-up permission.
     * Only confirm is forwarded to clickedListener.
     */
    public static void setBackgroundExitDialog(Activity activity, String permissionName, OnPromptButtonClickedListener clickedListener) {
        // Both null and "" fall back to the device-derived name, so the formatted strings always
        // get a value to insert.
        if (TextUtils.isEmpty(permissionName)) {
            permissionName = getBackgroundPopupPermissionName();
        }
        // The permission name is passed as a format argument to both the title and content
        // resources, so each string must declare a matching placeholder.
        DialogUtils.singleButtonConfirm(activity,
                BaseApplication.getContext().getString(R.string.qf_txt_permission_background_exit_dialog_title, permissionName),
                BaseApplication.getContext().getString(R.string.qf_txt_permission_background_exit_dialog_content, permissionName),
                BaseApplication.getContext().getString(R.string.qf_txt_permission_confirm),
                new OnPromptButtonClickedListener() {

                    @Override
                    public void onPositiveButtonClicked() {
                        if (clickedListener != null) {
                            clickedListener.onPositiveButtonClicked();
                        }
                    }

                    @Override
                    public void onNegativeButtonClicked() {
                    }
                }
        ).show();
    }

    /**
     * The tip methods all anchor the banner on android.R.id.content, the Activity's content root,
     * so it overlays the current screen. They differ only in which title and content resources
     * they pass.
     */
    public static void showCameraTips(Activity activity) {

        showTipsTSnackbar(activity.findViewById(android.R.id.content),
                R.string.qf_txt_permission_camera_tips_title, R.string.qf_txt_permission_camera_tips_content);
    }

    /**
     * Shows one combined tip for when the camera and storage permissions are requested together.
     */
    public static void showCameraAndStorageTips(Activity activity) {

        showTipsTSnackbar(activity.findViewById(android.R.id.content), R.string.qf_txt_permission_camera_and_storage_tips_title, R.string.qf_txt_permission_camera_and_storage_tips_content);
    }

    public static void showSaoTips(Activity activity) {
        showTipsTSnackbar(activity.findViewById(android.R.id.content),
                R.string.qf_txt_permission_sao_tips_title, R.string.qf_txt_permission_sao_tips_content);
    }

    public static void showLocationTips(Activity activity) {
        showTipsTSnackbar(activity.findViewById(android.R.id.content),
                R.string.qf_txt_permission_location_tips_title, R.string.qf_txt_permission_location_tips_content);
    }

    public static void showBackgroundLocationTips(Activity activity) {
        showTipsTSnackbar(activity.findViewById(android.R.id.content),
                R.string.qf_txt_permission_background_location_tips_title, R.string.qf_txt_permission_background_location_tips_content);
    }

    /**
     * Tip for the sight feature, using its own sight_tips title and content resources.
     */
    public static void showSightTips(Activity activity) {
        showTipsTSnackbar(activity.findViewById(android.R.id.content),
                R.string.qf_txt_permission_sight_tips_title, R.string.qf_txt_permission_sight_tips_content);
    }

    public static void showRecordAudioTips(Activity activity) {
        showTipsTSnackbar(activity.findViewById(android.R.id.content),
                R.string.qf_txt_permission_record_audio_tips_title, R.string.qf_txt_permission_record_audio_tips_content);
    }

    public static void showOnlineMeetingTips(Activity activity) {
        showTipsTSnackbar(activity.findViewById(android.R.id.content),
                R.string.qf_txt_permission_online_meeting_tips_title, R.string.qf_txt_permission_online_meeting_tips_content);
    }

    /**
     * Call tip. It passes the online_meeting tip resources, so it shows the same text as
     * showOnlineMeetingTips.
     */
    public static void showCallTips(Activity activity) {
        showTipsTSnackbar(activity.findViewById(android.R.id.content),
                R.string.qf_txt_permission_online_meeting_tips_title, R.string.qf_txt_permission_online_meeting_tips_content);
    }

    public static void showStorageTips(Activity activity) {
        showTipsTSnackbar(activity.findViewById(android.R.id.content),
                R.string.qf_txt_permission_storage_tips_title, R.string.qf_txt_permission_storage_tips_content);
    }

    public static void showPresentationScreenTips(Activity activity) {
        showTipsTSnackbar(activity.findViewById(android.R.id.content),
                R.string.qf_txt_permission_share_screen_tips_title, R.string.qf_txt_permission_share_screen_tips_content);
    }

    public static void showOverlayTips(Activity activity) {
        showTipsTSnackbar(activity.findViewById(android.R.id.content),
                R.string.qf_txt_permission_overlay_tips_title, R.string.qf_txt_permission_overlay_tips_content);
    }

    /**
     * Calendar tip. It passes the overlay tip resources, so its banner text matches
     * showOverlayTips.
     */
    public static void showCalendarTips(Activity activity) {
        showTipsTSnackbar(activity.findViewById(android.R.id.content),
                R.string.qf_txt_permission_overlay_tips_title, R.string.qf_txt_permission_overlay_tips_content);
    }


    /**
     * Builds and shows a two-line TSnackbar from two string resource ids and schedules its
     * dismissal. Each call makes its own snackbar and timer, so rapid calls can stack banners,
     * each closing five seconds after it appeared.
     */
    public static void showTipsTSnackbar(View view, int title, int content) {
        // -2: shown until dismissed; the delayed runnable below hides it after five seconds
        TSnackbar snackbar = TSnackbar.make(view, BaseApplication.getContext().getString(title) + "\n" + BaseApplication.getContext().getString(content), -2);
        // The snackbar's root view is restyled directly: a white background and an 8-pixel
        // elevation lift it over the content below.
        View snackbarView = snackbar.getView();
        snackbarView.setBackgroundColor(BaseApplication.getContext().getColor(R.color.white));
        snackbarView.setElevation(8f);
        // The message TextView is looked up by the snackbar_text id in this project's R, and its
        // colour is set to stay readable on the white background.
        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(BaseApplication.getContext().getColor(cn.rongcloud.common.R.color.qf_color_comm_black));
        snackbar.show();
        // Posting to the main looper makes the dismissal run on the UI thread whatever thread the
        // caller was on. The delay is 5000 ms.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // The isShown check skips snackbars that the user or another call has already
                // dismissed, so dismiss runs only on a banner still on screen.
                if (snackbar != null && snackbar.isShown()) {
                    snackbar.dismiss();
                }
            }
        }, 5000L);
    }
}
