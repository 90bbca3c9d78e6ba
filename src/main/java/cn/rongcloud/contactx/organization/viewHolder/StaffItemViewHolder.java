/*
 * Binds one staff row in an organization list and handles its three click targets. `update`
 * records the staff id and sets the background and call-icon visibility at once. It then loads
 * `StaffInfo` through `UserTask`; on the UI thread the result fills the name, portrait, pendant
 * and labels, and is stored as the tag of the call icon, the contact icon and the item view.
 * `onNoDoubleClick` reads that tag from the tapped view, so no click acts before a load has
 * succeeded. The call icon opens a video/audio menu leading to `startVideoActivity` or
 * `startAudioActivity`, the contact icon opens `UserDetailActivity`, and the row itself goes to
 * the listener.
 */
package cn.rongcloud.contactx.organization.viewHolder;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.ScreenUtil;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.util.Brand;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.contact.R;
import cn.rongcloud.contact.UserDetailActivity;
import cn.rongcloud.contactx.common.OnStaffItemClickListener;
import cn.rongcloud.contactx.common.viewHolder.BaseItemViewHolder;
import cn.rongcloud.web.image.down.PermissionCheckUtil;
import cn.rongcloud.widget.NoDoubleClickListener;
import cn.rongcloud.widget.RadiusPendantView;
import cn.rongcloud.widget.dialog.BottomMenuDialogNew;

import com.google.gson.Gson;
import com.brivario.teamslib.config.UniformAuth;
import com.xuexiang.xaop.util.PermissionUtils;

import io.rong.imkit.config.RongConfigCenter;
import io.rong.imkit.model.BaseOrgMemberInfo;
import io.rong.imkit.model.StaffExtraInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.DefaultPortraitGenerate;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.UserTask;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 部门成员 item 布局
 */
public class StaffItemViewHolder extends BaseItemViewHolder<BaseOrgMemberInfo> implements NoDoubleClickListener {
    private static final String TAG = StaffItemViewHolder.class.getSimpleName();
    protected RadiusPendantView portrait;
    protected TextView name;

    private TextView tvHeaderType, tvHeaderOtherType;
    private RelativeLayout contactStaffItemRoot;
    private ImageView contactIcon;
    private ImageView callIcon;
    /**
     * Id of the currently bound staff member; the load callback compares it with the id it was
     * started for and drops results from an earlier bind.
     */
    private String staffId;
    private OnStaffItemClickListener onStaffItemClickListener;

    public StaffItemViewHolder(View itemView) {
        super(itemView);
        contactStaffItemRoot = itemView.findViewById(R.id.contact_staff_item_root);
        portrait = itemView.findViewById(R.id.staff_portrait);
        name = itemView.findViewById(R.id.staff_name);
        tvHeaderType = itemView.findViewById(R.id.tv_header_type);
        tvHeaderOtherType = itemView.findViewById(R.id.tv_header_other_type);
        contactIcon = itemView.findViewById(R.id.rce_contact_icon);
        // The two icons and the whole item share this holder as click listener; `onNoDoubleClick`
        // tells them apart by view id.
        contactIcon.setOnClickListener(this);
        callIcon = itemView.findViewById(R.id.rce_call_icon);
        callIcon.setOnClickListener(this);
        itemView.setOnClickListener(this);
    }

    public void setOnStaffItemClickListener(OnStaffItemClickListener onStaffItemClickListener) {
        this.onStaffItemClickListener = onStaffItemClickListener;
    }

    @Override
    public void update(BaseOrgMemberInfo organizationMemberDto, String chatManageId) {
        staffId = organizationMemberDto.getId();
        Log.d(TAG, "update: 通讯录：" + staffId);
        updateRootViewBg(organizationMemberDto);

        // On the signed-in account's own row the call icon is made INVISIBLE rather than GONE, so
        // it keeps its space in the layout.
        if (TextUtils.equals(staffId, CacheTask.getInstance().getAccount())) {
            callIcon.setVisibility(View.INVISIBLE);
        } else {
            callIcon.setVisibility(View.VISIBLE);
        }

        // Reset before the load so that a category label from the previous bind does not stay
        // visible while the new data is fetched.
        tvHeaderOtherType.setVisibility(View.GONE);
        // Final copy captured by the callback and compared with the field when the result arrives,
        // since `staffId` changes if `update` runs again first.
        final String requestedStaffId = staffId;
        UserTask.getInstance().getStaffInfo(requestedStaffId, new SimpleResultCallback<StaffInfo>() {
            @Override
            public void onSuccessOnUiThread(StaffInfo staffInfo) {
                // The row may have been rebound to another staff member while this load ran.
                if (!TextUtils.equals(requestedStaffId, staffId)) {
                    return;
                }
                // These tags carry the loaded `StaffInfo` to `onNoDoubleClick`; each clicked view
                // reads its own tag.
                callIcon.setTag(staffInfo);
                contactIcon.setTag(staffInfo);
                itemView.setTag(staffInfo);
                String url = staffInfo.getPortraitUrl();
                // A non-empty alias is shown in place of the name.
                if (TextUtils.isEmpty(staffInfo.getAlias())) {
                    name.setText(staffInfo.getName());
                } else {
                    name.setText(staffInfo.getAlias());
                }
                // Without a portrait URL, `DefaultPortraitGenerate` supplies one built from the
                // staff info.
                if (TextUtils.isEmpty(url)) {
                    url = DefaultPortraitGenerate.generateDefaultAvatar(staffInfo);
                }
                ImageView imageView = portrait.getUserPortrait();
                RongConfigCenter.featureConfig().getKitImageEngine().loadCirclePortraitImage(imageView.getContext(), url, imageView);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) portrait.getLayoutParams();
                // With a pendant URL, the portrait sits 7dp from the left. Without one, the
                // pendant is hidden and the margin is 16dp; `dip2px` converts both values to
                // pixels for this screen.
                String pendantUrl = UserTask.getInstance().getStaffPendantUrl(staffId);
                if (!TextUtils.isEmpty(pendantUrl)) {
                    portrait.setUserPortraitPendantUrl(pendantUrl);
                    layoutParams.leftMargin = ScreenUtil.dip2px(imageView.getContext(), 7);
                    portrait.setLayoutParams(layoutParams);
                } else {
                    portrait.setUserPortraitPendantVisible(View.GONE);
                    layoutParams.leftMargin = ScreenUtil.dip2px(imageView.getContext(), 16);
                    portrait.setLayoutParams(layoutParams);
                }
                // `chatManageId` is the id passed into `update`; only the row whose staff id
                // matches it shows `tvHeaderType`.
                if (TextUtils.equals(staffId, chatManageId)) {
                    tvHeaderType.setVisibility(View.VISIBLE);
                } else {
                    tvHeaderType.setVisibility(View.GONE);
                }
                // The extra JSON is parsed into `StaffExtraInfo`. The category label appears only
                // when `userCategory` is non-empty and `UniformAuth` grants client:address.label;
                // otherwise it is hidden.
                StaffExtraInfo staffExtraInfo = new Gson().fromJson(staffInfo.getExtra(), StaffExtraInfo.class);
                if (staffExtraInfo != null && !TextUtils.isEmpty(staffExtraInfo.userCategory)) {
                    if (UniformAuth.getInstance().hasPermission("client:address.label")) {
                        tvHeaderOtherType.setVisibility(View.VISIBLE);
                        tvHeaderOtherType.setText(staffExtraInfo.userCategory);
                    } else {
                        tvHeaderOtherType.setVisibility(View.GONE);
                    }
                } else {
                    tvHeaderOtherType.setVisibility(View.GONE);
                }
            }
        });
    }

    private void updateRootViewBg(BaseOrgMemberInfo organizationMemberDto) {
        switch (organizationMemberDto.getBgType()) {
            case 1:
                contactStaffItemRoot.setBackgroundResource(R.drawable.bg_ffffff_top_16);
                break;
            case 2:
                contactStaffItemRoot.setBackgroundResource(R.drawable.bg_ffffff_bottom_16);
                break;
            case 3:
                contactStaffItemRoot.setBackgroundResource(R.drawable.bg_ffffff_16);
                break;
            default:
                contactStaffItemRoot.setBackgroundColor(0xffffffff);
                break;
        }
    }

    @Override
    public void onNoDoubleClick(View v) {
        if (v.getId() == R.id.rce_call_icon) {
            StaffInfo staffInfo = (StaffInfo) v.getTag();
            // 成员信息尚未加载完成
            if (staffInfo == null) {
                return;
            }
            // The menu lists video first, then audio; the chosen entry is recognised later by its
            // icon resource id, not by its position.
            List<BottomMenuDialogNew.ButtonInfo> buttonInfoList = new ArrayList<>();
            BottomMenuDialogNew.ButtonInfo videoButtonInfo = new BottomMenuDialogNew.ButtonInfo(R.drawable.rc_voip_video_call_end,
                    v.getContext().getString(R.string.rc_voip_video));
            buttonInfoList.add(videoButtonInfo);
            BottomMenuDialogNew.ButtonInfo audioButtonInfo = new BottomMenuDialogNew.ButtonInfo(R.drawable.rc_voip_audio_call_end,
                    v.getContext().getString(R.string.rc_voip_audio));
            buttonInfoList.add(audioButtonInfo);
            BottomMenuDialogNew bottomMenuDialog = new BottomMenuDialogNew(v.getContext(), buttonInfoList,
                    new BottomMenuDialogNew.BottomDialogListener() {
                        @Override
                        public void onItemClick(BottomMenuDialogNew.ButtonInfo info, int position) {
                            // Both microphone and camera are requested, whichever call type was
                            // picked.
                            String[] permission = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
                            PermissionUtils.permission(permission)
                                    .callback(new PermissionUtils.FullCallback() {
                                        @Override
                                        public void onGranted(@NonNull List<String> granted) {
                                            // The call starts only when the callback reports at
                                            // least one granted permission; the icon id then
                                            // selects audio or video.
                                            if (granted.size() > 0) {
                                                try {
                                                    if (info.iconResId == R.drawable.rc_voip_audio_call_end) {
                                                        startAudioActivity(v.getContext(), staffInfo.getUserId());
                                                    } else if (info.iconResId == R.drawable.rc_voip_video_call_end) {
                                                        startVideoActivity(v.getContext(), staffInfo.getUserId());
                                                    }
                                                } catch (UnsupportedEncodingException e) {
                                                    // An encoding failure while building the call URI is
                                                    // only printed, and no call is started.
                                                    e.printStackTrace();
                                                }
                                            }
                                        }

                                        @Override
                                        public void onDenied(@NonNull List<String> deniedForever, @NonNull List<String> denied) {
                                            // Any denial, temporary or permanent, shows the same
                                            // microphone-and-camera toast.
                                            ToastUtil.showToast(R.string.permission_mic_and_camera);
                                        }
                                    })
                                    .request();
                            // This check runs right after `request()` is issued and uses the
                            // application context; if it fails at that moment, a toast joins the
                            // call-permission title and content on two lines.
                            boolean isHasPermission = PermissionCheckUtil.checkPermissions(BaseApplication.getContext(), permission);
                            if (!isHasPermission) {
                                // 未授予通话所需权限时给出提示
                                ToastUtil.showToast(BaseApplication.getContext().getString(io.rong.imkit.R.string.qf_txt_permission_call_alert_title) +
                                        "\n" +
                                        BaseApplication.getContext().getString(io.rong.imkit.R.string.qf_txt_permission_call_alert_content));
                            }
                        }

                        @Override
                        public void dismiss() {

                        }
                    });
            bottomMenuDialog.show();
        } else if (v.getId() == R.id.rce_contact_icon) {
            StaffInfo staffInfo = (StaffInfo) v.getTag();
            // 成员信息尚未加载完成
            if (staffInfo == null) {
                return;
            }
            // `IS_SELECT` is set to true and the user id comes from the tag. The slide transition
            // is applied only when the view's context is an Activity, because
            // `overridePendingTransition` is an Activity method.
            Intent intent = new Intent(v.getContext(), UserDetailActivity.class);
            intent.putExtra(CommonConstant.ContactConst.IS_SELECT, true);
            intent.putExtra(CommonConstant.ContactConst.USER_ID, staffInfo.getUserId());
            v.getContext().startActivity(intent);
            if (v.getContext() instanceof Activity) {
                ((Activity) v.getContext()).overridePendingTransition(R.anim.dialog_bottom_in, R.anim.dialog_bottom_out);
            }
        } else {
            // A row click needs a listener, a bound staff id and a loaded `StaffInfo` tag; the
            // listener then receives the user id and name taken from the tag.
            if (onStaffItemClickListener != null && !TextUtils.isEmpty(staffId)) {
                StaffInfo staffInfo = (StaffInfo) v.getTag();
                if (staffInfo != null) {
                    onStaffItemClickListener.onStaffItemClick(staffInfo.getUserId(), staffInfo.getName());
                }
            }
        }
    }

    /**
     * Builds a deep link for an audio call. The type and target id go into a map, which is
     * serialised to JSON and URL-encoded as UTF-8. That string becomes the params query value of a
     * URI with the brand scheme, path app-call and action app-call; `appendQueryParameter` encodes
     * the value a second time. The ACTION_VIEW intent is then started from the given context.
     */
    private void startAudioActivity(Context context, String targetId) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<>();
        params.put("type", "audio");
        params.put("targetId", targetId);
        String p = URLEncoder.encode(new Gson().toJson(params), "utf8");
        Uri uri = new Uri.Builder()
                .scheme(Brand.scheme(context))
                .path("app-call")
                .appendQueryParameter("action", "app-call")
                .appendQueryParameter("params", p)
                .build();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        context.startActivity(intent);
    }

    /**
     * Same steps as `startAudioActivity`, except that the type entry is video.
     */
    private void startVideoActivity(Context context, String targetId) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<>();
        params.put("type", "video");
        params.put("targetId", targetId);
        String p = URLEncoder.encode(new Gson().toJson(params), "utf8");
        Uri uri = new Uri.Builder()
                .scheme(Brand.scheme(context))
                .path("app-call")
                .appendQueryParameter("action", "app-call")
                .appendQueryParameter("params", p)
                .build();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(uri);
        context.startActivity(intent);
    }
}
