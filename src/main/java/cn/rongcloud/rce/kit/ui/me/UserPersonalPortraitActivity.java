/*
 * Shows a staff member's portrait full size and lets the user replace it. The StaffInfo comes from
 * the USER_INFO extra, and a generated default avatar is used when it has no portrait URL. The
 * edit button opens UploadPortraitUtil's photo dialog. Request-4 results go to its photo
 * utilities. Request-10010 results, such as those from the crop flow, are turned into a 600×600
 * thumbnail and handed to the utility's photo-result listener. After a successful upload, the new
 * URLs are saved through UserTask, displayed, and written to the IM cache and the local database.
 * Back returns the current portraitUrl to the caller.
 */
package cn.rongcloud.rce.kit.ui.me;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.me.camera.FileUtil;
import cn.rongcloud.widget.LoadingDialog;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.brivario.teamslib.util.UploadPortraitUtil;

import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.picture.photoview.PhotoView;
import io.rong.imkit.rcelib.BooleanResultCallback;
import io.rong.imkit.rcelib.DefaultPortraitGenerate;
import io.rong.imkit.rcelib.IMTask;
import io.rong.imkit.rcelib.UserTask;

import java.io.File;

public class UserPersonalPortraitActivity extends BaseActivity {
    /**
     * Must be present in the intent: updatePortraitImage and the upload callback read it without a
     * null check.
     */
    private StaffInfo staffInfo;
    private PhotoView portraitView;
    private TextView optionsTextView;        // 头像编辑按钮
    private LoadingDialog updatePortraitLoading;    // 更新头像的加载框
    private UploadPortraitUtil uploadPortrait;
    private String name;
    /**
     * URL currently shown; it is returned to the caller on back.
     */
    private String portraitUrl;

    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        setContentView(R.layout.rce_activity_user_portrait);
        staffInfo = getIntent().getParcelableExtra(CommonConstant.ContactConst.USER_INFO);
        portraitView = (PhotoView) findViewById(R.id.userPortrait);
        updatePortraitLoading = LoadingDialog.create(this);
        updatePortraitImage(staffInfo);
        // Runs after the portrait view exists, because the upload listener later loads images into
        // it.
        initUploadPortrait();
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        View view = actionBar.setActionBar(R.layout.rce_actionbar_option_text);
        ImageButton backBtn = (ImageButton) view.findViewById(R.id.imgbtn_custom_nav_back);
        backBtn.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                // The result is set before finishing so the caller receives the latest portrait
                // URL.
                setBackResult();
                finish();
            }
        });
        TextView titleTextView = view.findViewById(R.id.tv_custom_nav_title);
        titleTextView.setText(R.string.rce_staff_photo);
        optionsTextView = view.findViewById(R.id.tv_custom_nav_option);
        optionsTextView.setTextColor(ContextCompat.getColor(optionsTextView.getContext(), R.color.callkit_color_normal_text));
        optionsTextView.setText(R.string.rce_group_notice_reedit);
        optionsTextView.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                if(uploadPortrait != null) {
                    uploadPortrait.showPhotoDialog(UserPersonalPortraitActivity.this);
                }
            }
        });
    }

    private void initUploadPortrait() {
        uploadPortrait = new UploadPortraitUtil(this);
        if (staffInfo != null) {
            // The target id is set only when staff info is present. Without it the photo utilities
            // have no target.
            uploadPortrait.getPhotoUtils().setTargetId(staffInfo.getUserId());
        }
        uploadPortrait.setUploadPortraitListener(new UploadPortraitUtil.onUploadPortraitListener() {
            @Override
            public void onUploadSuccess(String thumbUrl, String originalUrl) {
                // 把上传后的头像 url，给到 imkit
                UserTask.getInstance().updateStaffPortrait(staffInfo.getUserId(), thumbUrl, originalUrl, new BooleanResultCallback() {
                    @Override
                    public void onTrueOnUiThread() {
                        // The thumbnail is preferred for display. For example, an empty thumbUrl
                        // and a non-empty originalUrl display the original.
                        if (!TextUtils.isEmpty(thumbUrl)) {
                            portraitUrl = thumbUrl;
                        } else {
                            portraitUrl = originalUrl;
                        }
                        // 显示头像并刷新
                        GlideKitImageEngine.getInstance().loadCirclePortraitImage(portraitView.getContext(), portraitUrl, portraitView);
                        // refreshUserInfo writes staffInfo to the cache and database carrying
                        // portraitUrl. The next line then sets the in-memory portrait to the raw
                        // thumbUrl, which may be empty.
                        refreshUserInfo(portraitUrl);
                        staffInfo.setPortraitUrl(thumbUrl);
                        staffInfo.setPortraitBigUrl(originalUrl);
                        // Dismisses the loading dialog shown in onActivityResult before
                        // compression.
                        if (updatePortraitLoading != null) updatePortraitLoading.dismiss();
                    }

                    @Override
                    public void onFalseOnUiThread(RceErrorCode code) {
                        if (updatePortraitLoading != null) updatePortraitLoading.dismiss();
                    }
                });
            }

            @Override
            public void onUploadFailed(RceErrorCode code) {
                if (updatePortraitLoading != null) updatePortraitLoading.dismiss();
                // A network error gets its own message, and every other code gets the generic
                // upload-failure message. Both paths dismiss the loading dialog first.
                if (code.getValue() == RceErrorCode.NETWORK_ERROR.getValue()) {
                    Toast.makeText(UserPersonalPortraitActivity.this, getString(R.string.rce_network_error), Toast.LENGTH_SHORT).show();
                } else Toast.makeText(UserPersonalPortraitActivity.this, getString(R.string.rce_upload_avatar_failure), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void updatePortraitImage(StaffInfo staffInfo) {
        portraitUrl = staffInfo.getPortraitUrl();
        // With no stored URL, a default avatar built from the staff info is shown and kept as
        // portraitUrl.
        if(TextUtils.isEmpty(portraitUrl)) {
            portraitUrl = DefaultPortraitGenerate.generateDefaultAvatar(staffInfo);
        }
        GlideKitImageEngine.getInstance().loadCirclePortraitImage(portraitView.getContext(), portraitUrl, portraitView);
    }

    private void refreshUserInfo(String portraitUri) {
        // An empty URL leaves the stored portrait unchanged, but the cache and database are still
        // rewritten.
        if(!TextUtils.isEmpty(portraitUri)) {
            staffInfo.setPortraitUrl(portraitUri);
        }
        IMTask.IMKitApi.refreshStaffInfoCache(staffInfo);
        UserTask.getInstance().saveStaffInfoToDb(staffInfo);
    }

    private void setBackResult() {
        Intent intent = new Intent();
        // With an empty URL the result is still RESULT_OK, just without the PORTRAIT extra.
        if(!TextUtils.isEmpty(portraitUrl)) {
            intent.putExtra(CommonConstant.ContactConst.PORTRAIT, portraitUrl);
        }
        setResult(Activity.RESULT_OK,intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 4 is passed to the photo utilities whatever its resultCode. Those utilities
        // decide what to do with it.
        if(requestCode == 4) {
            if(uploadPortrait != null) {
                uploadPortrait.getPhotoUtils().onActivityResult(this, requestCode, resultCode, data);
            }
        } else if (requestCode == 10010 && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                Uri uri = data.getData();
                if (uri != null) {
                    // The Uri is turned into a file path, and work continues only if that file
                    // exists.
                    String cropImagePath = FileUtil.getRealFilePathFromUri(getApplicationContext(), uri);
                    if (new File(cropImagePath).exists()) {
                        updatePortraitLoading.setDetailLabel(getString(R.string.rce_upload_avatar_loading)).show();
                        if (uploadPortrait == null || uploadPortrait.getPhotoUtils() == null)
                            return;
                        Uri thumbUri = uploadPortrait.getPhotoUtils().compressThumbUriWithSize(UserPersonalPortraitActivity.this, Uri.parse("file://" + cropImagePath), 600, 600);
                        SLog.d("Teams-Log", TAG, "onActivityResult: cropImagePath:" + cropImagePath + " thumbUrl:" + thumbUri);
                        if (uploadPortrait.getPhotoUtils().getOnPhotoResultListener() != null) {
                            uploadPortrait.getPhotoUtils().getOnPhotoResultListener().onPhotoResult(thumbUri, Uri.parse(cropImagePath));
                        }
                    }
                }
            }
        }
    }
}
