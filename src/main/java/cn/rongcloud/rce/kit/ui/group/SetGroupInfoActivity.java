/*
 * Collects a name and a portrait for a new group whose member ids arrive in the launching intent,
 * then creates the group and returns its id and name as the result. At start the ids are resolved
 * to staff records. When the records arrive, the current user is put first in both the member list
 * and the id list. Then either the already uploaded portrait is shown or a collage portrait is
 * built from up to nine members. A picked photo goes through the photo dialog, onActivityResult
 * and the upload listener into groupPortraitUrl, which survives recreation along with the pending
 * upload URI.
 */
package cn.rongcloud.rce.kit.ui.group;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.IconBackgroundView;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.me.camera.FileUtil;
import cn.rongcloud.rce.kit.ui.util.Utils;
import cn.rongcloud.widget.ClearWriteEditText;
import cn.rongcloud.widget.NoDoubleClickListener;
import cn.rongcloud.widget.RadiusImageView;

import com.brivario.teamslib.util.UploadPortraitUtil;

import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.GroupTask;
import io.rong.imkit.rcelib.IMTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.TaskManager;
import io.rong.imkit.rcelib.UserTask;
import io.rong.imkit.rcelib.utils.PortraitUtils;
import io.rong.imlib.model.UserInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SetGroupInfoActivity extends BaseActivity {

    public static final String GROUP_FROM = "from_search";
    public static final String GROUP_MEMBERS = "groupMembers";
    public static final int REQUEST_CODE_PERMISSION_CAMERA_STORAGE = 101;
    public static final String UPLOAD_URI = "UPLOAD_URI";
    public static final String GROUP_PORTRAIT_URI = "GROUP_PORTRAIT_URI";
    /**
     * Cap on the length of the generated default group name. A name the user types is checked
     * against its own limits of 2 to 50 characters instead.
     */
    private static final int GROUP_NAME_MAX_CHARACTER_COUNT = 16;
    private List<StaffInfo> groupMembers;
    /**
     * Member ids sent to createGroup. The success callback puts the current user at index 0, and
     * their short MD5 keys both the photo file name and the collage portrait.
     */
    private List<String> selectedIds = new ArrayList<>();
    private ClearWriteEditText groupNameClearWriteEditText;
    private RadiusImageView groupPortrait, addGroupPortrait;
    private Bitmap groupPortraitBitmap;
    private String groupName;
    private String groupPortraitUrlAssembled;
    private UploadPortraitUtil uploadPortrait;
    /**
     * Starts empty rather than null so the emptiness checks before saving and showing the portrait
     * work before any upload. It is passed to createGroup unchanged when no photo was uploaded.
     */
    private String groupPortraitUrl = "";
    /**
     * Reused by every layout pass to receive the visible window frame without allocating.
     */
    private final Rect rect = new Rect();

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        setContentView(R.layout.rce_activity_set_group_name);
        groupNameClearWriteEditText = findViewById(R.id.editGroupName);
        groupPortrait = findViewById(R.id.groupPortrait);
        addGroupPortrait = findViewById(R.id.addGroupPortrait);
        // Must run before the saved state is restored below, because the restore writes into the
        // uploadPortrait object created here.
        initUploadPortrait();
        if (savedInstanceState != null) {
            // 如果Activity内存重启了，需要做好全局重要变量内存初始恢复操作
            String saveUploadUri = savedInstanceState.getString(UPLOAD_URI);
            if(!TextUtils.isEmpty(saveUploadUri)){
                uploadPortrait.setUploadFileUri(Uri.parse(saveUploadUri));
            }
            // Gives null when nothing was saved. The later checks use TextUtils.isEmpty, which
            // treats null as empty.
            groupPortraitUrl = savedInstanceState.getString(GROUP_PORTRAIT_URI);
        }
        final ArrayList<String> ids = getIntent().getStringArrayListExtra(GROUP_MEMBERS);
        // 此处将自己排除在外，自己会被加入到选中的id中
        ids.remove(IMTask.IMKitApi.getCurrentUserId());
        // Members are looked up by the ids without the current user, who is added back at the
        // front once the lookup returns. The lookup gets a copy, as it takes the ids it finds
        // locally out of its list.
        UserTask.getInstance().getStaffInfoList(new ArrayList<>(ids), new SimpleResultCallback<List<StaffInfo>>() {
            @Override
            public void onSuccessOnUiThread(List<StaffInfo> staffInfos) {
                groupMembers = staffInfos;
                cancelLoading();
                for (int i = 0; i < groupMembers.size(); i++) {
                    StaffInfo info = groupMembers.get(i);
                    if (!selectedIds.contains(info.getUserId())) {
                        selectedIds.add(info.getUserId());
                    }
                }

                // Example: the intent ids minus self are [a, b, c]. If the lookup returns only a
                // and b, selectedIds becomes [me, a, b]. That is size 3, not 4, so it is replaced
                // by [me, a, b, c] and no requested member is dropped.
                selectedIds.add(0, IMTask.IMKitApi.getCurrentUserId());
                if (selectedIds.size() != ids.size() + 1) {
                    ids.add(0, IMTask.IMKitApi.getCurrentUserId());
                    selectedIds = ids;
                }

                StaffInfo myStaffInfo = CacheTask.getInstance().getMyStaffInfo();
                // Keeps groupMembers in the same order as selectedIds, with self first. The
                // default name and the collage both start from the current user.
                groupMembers.add(0, myStaffInfo);
                // A portrait uploaded before recreation is shown again instead of building a
                // collage over it.
                if (!TextUtils.isEmpty(groupPortraitUrl)) {
                    updatePortrait();
                } else {
                    generateDefaultGroupPortrait();
                }
            }

            @Override
            public void onFailOnUiThread(RceErrorCode rceErrorCode) {
                super.onFailOnUiThread(rceErrorCode);
                cancelLoading();
            }
        });

        LinearLayout contentContainer = findViewById(R.id.ll_content_container);
        final Button createGroupButton = findViewById(R.id.bt_create_group);
        createGroupButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                finishCreateGroup(v);
            }
        });
        addLayoutListener(contentContainer, createGroupButton);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Uri uploadFileSaveUri = uploadPortrait.getUploadFileUri();

        // Only non-empty values are saved, so an empty value is never restored.
        if(uploadFileSaveUri != null && !TextUtils.isEmpty(uploadFileSaveUri.toString())){
            outState.putString(UPLOAD_URI, uploadFileSaveUri.toString());
        }

        if(!TextUtils.isEmpty(groupPortraitUrl)){
            outState.putString(GROUP_PORTRAIT_URI, groupPortraitUrl);
        }

        super.onSaveInstanceState(outState);
    }

    private void addLayoutListener(final LinearLayout contentContainer, final View createGroupButton) {
        contentContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        contentContainer.getWindowVisibleDisplayFrame(rect);

                        // The root height minus the bottom of the visible frame is the screen
                        // height covered by the soft keyboard. A gap over 100 pixels is treated as
                        // the keyboard being open.
                        int keypadHeight = contentContainer.getRootView().getHeight() - rect.bottom;
                        if (keypadHeight > 100) {
                            // keyboard is opened
                            int[] location = new int[2];
                            createGroupButton.getLocationInWindow(location);
                            contentContainer.invalidate();
                        } else {
                            // keyboard is closed
                            contentContainer.scrollTo(0, 0);
                        }
                        // Removing the listener inside its own callback means this check runs on
                        // the first layout pass only.
                        contentContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
    }

    private void initUploadPortrait() {
        uploadPortrait = new UploadPortraitUtil(this);
        addGroupPortrait.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Names the photo file after the current member id set, the same key the default
                // collage uses.
                uploadPortrait.getPhotoUtils().setName(Utils.shortMD5(selectedIds));
                uploadPortrait.showPhotoDialog(SetGroupInfoActivity.this);
            }
        });
        uploadPortrait.setUploadPortraitListener(new UploadPortraitUtil.onUploadPortraitListener() {
            @Override
            public void onUploadSuccess(String originUrl, String thumbUrl) {
                groupPortraitUrl = originUrl;
                // updatePortrait also cancels the loading indicator that onActivityResult showed
                // when a photo was taken.
                updatePortrait();
            }

            @Override
            public void onUploadFailed(RceErrorCode errorCode) {
                SLog.e("Teams-Log", TAG, "upload fail : " + errorCode);
                cancelLoading();
                Toast.makeText(SetGroupInfoActivity.this, getString(R.string.rce_network_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void updatePortrait() {
        // Resizes the add-portrait view to a centered 75-dimension square so the loaded image
        // takes the portrait's place. Glide then loads the uploaded URL as a circle.
        int size = (int) getResources().getDimension(R.dimen.rce_dimen_size_75);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size, size);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        addGroupPortrait.setLayoutParams(params);
        GlideKitImageEngine.getInstance().loadCircleGroupPortraitImage(addGroupPortrait.getContext(), groupPortraitUrl, addGroupPortrait);
        cancelLoading();
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        final View customActionBarView = actionBar.setActionBar(R.layout.common_actionbar_option_text);
        IconBackgroundView backImageButton = customActionBarView.findViewById(R.id.ibtn_back);
        backImageButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // Hides the keyboard only when the input method is active and a focused view with
                // a window token exists. Without these checks the token lookup could hit a null.
                if (inputMethodManager != null && inputMethodManager.isActive() && getCurrentFocus() != null
                        && getCurrentFocus().getWindowToken() != null) {
                    inputMethodManager.hideSoftInputFromWindow(
                            SetGroupInfoActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager
                                    .HIDE_NOT_ALWAYS);
                }
                SetGroupInfoActivity.this.finish();
                overridePendingTransition(cn.rongcloud.common.R.anim.dialog_right_in, cn.rongcloud.common.R.anim
                        .dialog_right_out);
            }
        });
        TextView titleTextView = customActionBarView.findViewById(R.id.tv_title);
        titleTextView.setText(R.string.rce_group_name_1);
    }

    public void finishCreateGroup(View view) {
        // The name is trimmed, so a name of spaces only counts as blank and gets a generated
        // default.
        groupName = groupNameClearWriteEditText.getText().toString().trim();
        if (!TextUtils.isEmpty(groupName)) {
            // The length limits apply only to a typed name. A blank name skips them and is
            // generated below.
            if (groupName.length() < 2) {
                Toast.makeText(this, R.string.rce_group_name_length_less_error, Toast.LENGTH_SHORT).show();
                return;
            }
            if (groupName.length() > 50) {
                Toast.makeText(this, R.string.rce_group_name_length_more_error, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // Each path after this point cancels the loading indicator: the early return, or either
        // createGroup callback.
        showLoading();
        // If the member lookup has not returned yet, no name is generated and creation waits.
        if (TextUtils.isEmpty(groupName)) {
            generateDefaultGroupName();
            // The no-member check applies only when the name is generated. In that case
            // generateDefaultGroupName has already shown a waiting toast and left groupName empty.
            if (groupMembers == null || groupMembers.size() == 0) {
                cancelLoading();
                return;
            }
        }

        // Sends the uploaded URL, which may be empty, and the ordered id list with self first.
        GroupTask.getInstance().createGroup(groupName, groupPortraitUrl, selectedIds, new SimpleResultCallback<String>() {
            @Override
            public void onSuccessOnUiThread(String groupId) {
                SLog.d("Teams-Log", TAG, "createGroup : " + groupId);
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(groupNameClearWriteEditText.getWindowToken(), 0);
                }
                Intent intent = new Intent();
                intent.putExtra(CommonConstant.ConversationConst.TARGET_ID, groupId);
                intent.putExtra(CommonConstant.ContactConst.NAME, groupName);
                // The caller gets the new group id and the final name, including a generated
                // default.
                setResult(RESULT_OK, intent);
                cancelLoading();
                finish();
                overridePendingTransition(cn.rongcloud.common.R.anim.dialog_right_in, cn.rongcloud.common.R.anim.dialog_right_out);
            }

            @Override
            public void onFailOnUiThread(RceErrorCode rceErrorCode) {
                SLog.e("Teams-Log", TAG, "createGroup : " + rceErrorCode);
                Toast.makeText(SetGroupInfoActivity.this, getString(R.string.rce_network_error), Toast.LENGTH_SHORT).show();
                cancelLoading();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode){
            case 2:
                // Only this request code shows the loading indicator, and only on success. The
                // upload listener later cancels it.
                if (resultCode == RESULT_OK) {
                    showLoading();
                }
                uploadPortrait.getPhotoUtils().onActivityResult(SetGroupInfoActivity.this, requestCode,
                        resultCode, data);
                break;
            case 3:
            case 4:
                uploadPortrait.getPhotoUtils().onActivityResult(SetGroupInfoActivity.this, requestCode,
                        resultCode, data);
                break;
            case 10010:
                if (resultCode == RESULT_OK && data != null) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        String imagePath = FileUtil.getRealFilePathFromUri(getApplicationContext(), uri);
                        File file = new File(imagePath);
                        if (file.exists()) {
                            if(uploadPortrait != null && uploadPortrait.getPhotoUtils() != null){
                                uri = uploadPortrait.getPhotoUtils().compressThumbUri(SetGroupInfoActivity.this, Uri.parse("file://" + imagePath));
                                if(uploadPortrait.getPhotoUtils().getOnPhotoResultListener() != null){
                                    uploadPortrait.getPhotoUtils().getOnPhotoResultListener().onPhotoResult(uri, Uri.parse(imagePath));
                                }
                            }
                        }
                    }
                }
                break;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // While any view holds focus, a touch that reaches the activity only hides the keyboard.
        // The hide call's result is returned instead of passing the event to super.
        if (getCurrentFocus() != null) {
            // 点击空白位置 隐藏软键盘
            InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            return mInputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDestroy() {

        // Frees the collage bitmap kept from generateDefaultGroupPortrait. The isRecycled check
        // stops a second recycle.
        if (groupPortraitBitmap != null && !groupPortraitBitmap.isRecycled()) {
            groupPortraitBitmap.recycle();
        }
        super.onDestroy();
    }

    private void generateDefaultGroupPortrait() {

        float imageSize = getResources().getDimension(R.dimen.rce_dimen_size_75);
        // memberIndex is always above the member count when there are eight or fewer members, so
        // all of them are used. With more than eight it is 9, so only the first nine are used.
        // Example: 5 members give 6, and all 5 go in. 12 members give 9, and indexes 0 to 8 go in,
        // self first.
        int memberIndex = groupMembers.size() > 8 ? 9 : groupMembers.size() + 1;
        List<UserInfo> memberList = new ArrayList<>();
        for (int i = 0; i < groupMembers.size(); i++) {
            StaffInfo staffInfo = groupMembers.get(i);
            if (i < memberIndex) {
                Uri uri = null;
                // A member without a portrait URL gets a null URI rather than a parsed empty
                // string.
                if (!TextUtils.isEmpty(staffInfo.getPortraitUrl())) {
                    uri = Uri.parse(staffInfo.getPortraitUrl());
                }
                UserInfo userInfo = new UserInfo(staffInfo.getUserId(),
                        staffInfo.getName(),
                        uri);
                userInfo.setExtra(staffInfo.getExtra());
                memberList.add(userInfo);
            }
        }

        // The collage is keyed by the short MD5 of the ordered member ids, the same key used for
        // the uploaded photo's file name.
        String groupId = Utils.shortMD5(selectedIds);
        SLog.d("Teams-Log", TAG, "拉人创建群组时自动生成默认的群头像 generateDefaultGroupPortrait  ", true);
        PortraitUtils.getInstance().assembleAvatar(groupId,
                (int) imageSize, memberList, new PortraitUtils.CreatePortraitCallback() {
                    @Override
                    public void onCreated(final Bitmap bitmap, File file) {
                        // The bitmap is handed to the view on the UI handler, so setImageBitmap
                        // runs there whatever thread delivers onCreated.
                        TaskManager.getInstance().getUiHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                groupPortraitBitmap = bitmap;
                                groupPortrait.setImageBitmap(bitmap);
                            }
                        });
                        groupPortraitUrlAssembled = Uri.fromFile(file).toString();
                    }

                    @Override
                    public void onError() {
                        // On failure the portrait view keeps whatever it showed before. Creation
                        // does not depend on the collage.
                        SLog.e("Teams-Log", TAG, "createPortrait error");
                    }
                });
    }

    private void generateDefaultGroupName() {
        // groupName stays empty here, which the caller checks after this returns.
        if (groupMembers == null || groupMembers.size() == 0) {
            Toast.makeText(getApplicationContext(), R.string.rce_waiting, Toast.LENGTH_SHORT).show();
            return;
        }

        for (StaffInfo staffInfo : groupMembers) {
            // 跳过空名字或过长的名字
            if (TextUtils.isEmpty(staffInfo.getName()) || staffInfo.getName().length() > 16) {
                continue;
            }
            // The separator is not counted here. The trailing one is stripped at the end, so the
            // result never exceeds 16 characters. Example with names of length 5, 3 and 9: 0+5
            // fits, giving length 6. Then 6+3 fits, giving 10. Then 10+9=19 > 16 stops, and
            // stripping leaves 9 characters.
            if ((groupName.length() + staffInfo.getName().length()) > GROUP_NAME_MAX_CHARACTER_COUNT) {
                break;
            }
            groupName = groupName + staffInfo.getName() + "、";
            if (groupName.length() >= GROUP_NAME_MAX_CHARACTER_COUNT) {
                break;
            }
        }
        if (groupName.endsWith("、")) {
            groupName = groupName.substring(0, groupName.length() - 1);
        }
    }

}
