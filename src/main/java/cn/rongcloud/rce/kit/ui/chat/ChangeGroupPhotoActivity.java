/*
 * Lets the user build a group portrait and upload it as the group's picture. A portrait is either
 * drawn (the group name over a filled circle or a colored ring, in one of eleven palette colors)
 * or a picture returned through onActivityResult. For a drawn portrait, Save renders the photo
 * container to a bitmap, saves it locally, compresses it to a 600x600 thumbnail and passes both to
 * the upload helper's photo-result listener. The upload listener set in initUploadPortrait then
 * updates the group portrait with the thumbnail URL and closes the screen on success. The fields
 * isTakePhoto, isStroke and curSelectColor are shared by the click handlers; they choose which
 * preview is shown and whether Save draws a bitmap.
 */
package cn.rongcloud.rce.kit.ui.chat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.emoji2.text.EmojiCompat;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.adapter.ColorForCustomPhotoAdapter;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.util.KeyBoardUtil;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.chat.widget.EmoCharsTextView;
import cn.rongcloud.rce.kit.ui.chat.widget.EmojiSelectDialogFragment;
import cn.rongcloud.rce.kit.ui.me.camera.FileUtil;
import cn.rongcloud.widget.CircleImageView;
import cn.rongcloud.widget.LoadingDialog;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.brivario.teamslib.util.FileUtils;
import com.brivario.teamslib.util.UploadPortraitUtil;

import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.RceErrorCode;
import io.rong.imkit.rcelib.BooleanResultCallback;
import io.rong.imkit.rcelib.GroupTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 设置群头像
 */
public class ChangeGroupPhotoActivity extends BaseActivity implements NoDoubleClickListener {
    
    /**
     * Starting fill color of the drawn circle, and the starting value of curSelectColor.
     */
    private int defaultColor = Color.parseColor("#2A82E4");
    private UploadPortraitUtil uploadPortrait;
    
    private CircleImageView ivCirclePhoto;
    private FrameLayout flPhotoContainer;
    private ImageView ivTakeOrAblumPhoto;
    private EmoCharsTextView tvPhotoContent;
    private TextView tvEditPureColor;
    private TextView tvEditStroke;
    private GridView gvColorGrid;
    private EditText etSetGroupName;
    private ImageView ivChangePhoto;
    private LoadingDialog updatePortraitLoading;
    private String groupPortraitUrl;
    private String groupName;
    private String targetId;
    
    /**
     * 最后的操作标记
     * false 现在的View是画出来的 其他操作需要画出View  true 其他操作可以直接上传图片
     */
    private boolean isTakePhoto;
    /**
     * True when the ring style tab is selected; a palette click then redraws with
     * changeStrokePhoto instead of changeNoStrokePhoto.
     */
    private boolean isStroke;
    /**
     * Works because defaultColor is declared above this field, and Java runs field initializers in
     * the order they appear.
     */
    private int curSelectColor = defaultColor;
    /**
     * Built in initData in the same order as the adapter's data, so a grid position indexes
     * straight into this list.
     */
    private List<Integer> colorList;
    private TextView optionsTextView;
    private ImageView ivEmoji;
    
    /**
     * initView must run first because initData and initUploadPortrait both use the views; initData
     * also sets targetId before initUploadPortrait hands it to the upload helper.
     */
    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        setContentView(R.layout.activity_change_group_photo);
        initView();
        initData();
        initUploadPortrait();
    }
    
    private void initData() {
        if (getIntent() != null) {
            groupName = getIntent().getStringExtra(CommonConstant.ConversationConst.GROUP_NAME);
            targetId = getIntent().getStringExtra(CommonConstant.ConversationConst.TARGET_ID);
            // isTakePhoto is still false here, so the passed flag is true and the group name from
            // the intent is drawn on the preview.
            changeGroupName(groupName, !isTakePhoto);
        }
        colorList = new ArrayList<>();
        colorList.add(getResources().getColor(R.color.qf_color_delta_item_prefix));
        colorList.add(getResources().getColor(R.color.qf_color_comm_blue));
        colorList.add(getResources().getColor(R.color.qf_color_comm_00A0F2));
        colorList.add(getResources().getColor(R.color.qf_color_comm_00D0DC));
        colorList.add(getResources().getColor(R.color.qf_color_comm_733BF5));
        colorList.add(getResources().getColor(R.color.qf_color_comm_00B95C));
        colorList.add(getResources().getColor(R.color.qf_color_comm_FCCC0E));
        colorList.add(getResources().getColor(R.color.qf_color_comm_121636));
        colorList.add(getResources().getColor(R.color.qf_color_comm_FF8D1A));
        colorList.add(getResources().getColor(R.color.qf_color_comm_D43030));
        colorList.add(getResources().getColor(R.color.qf_color_comm_FF5733));
        // The adapter holds the same colors in the same order, so the clicked position and
        // colorList.get(position) refer to the same color.
        ColorForCustomPhotoAdapter adapter = new ColorForCustomPhotoAdapter(ChangeGroupPhotoActivity.this);
        adapter.addData(colorList);
        gvColorGrid.setAdapter(adapter);
        gvColorGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Choosing a color always returns to drawn mode, so Save will render and upload
                // the bitmap instead of just closing.
                isTakePhoto = false;
                adapter.setSelectPos(position);
                curSelectColor = colorList.get(position);
                // Reuses the current style, so switching color keeps the ring or the fill that was
                // last chosen.
                if (isStroke) {
                    changeStrokePhoto();
                } else {
                    changeNoStrokePhoto();
                }
            }
        });
        if (!TextUtils.isEmpty(groupName)) {
            // setText fires the TextWatcher from initView, which trims the name and draws it again
            // on the preview.
            etSetGroupName.setText(groupName);
        }
    }
    
    /**
     * Shows the loading dialog while an upload runs and dismisses it on every outcome: upload
     * failed, server refused, or success.
     */
    private void initUploadPortrait() {
        updatePortraitLoading = LoadingDialog.create(this);
        uploadPortrait = new UploadPortraitUtil(this);
        uploadPortrait.getPhotoUtils().setTargetId(targetId);
        uploadPortrait.setUploadPortraitListener(new UploadPortraitUtil.onUploadPortraitListener() {
            @Override
            public void onUploadSuccess(final String thumbUrl, final String largeUrl) {
                SLog.i("Teams-Log", TAG, "onUploadSuccess : " + largeUrl);
                GroupTask.getInstance().updateGroupPortrait(
                        targetId,
                        thumbUrl,
                        new BooleanResultCallback() {
                            @Override
                            public void onTrueOnUiThread() {
                                if (!TextUtils.isEmpty(thumbUrl)) {
                                    // groupPortraitUrl is set either way; views are touched below
                                    // only while the activity is alive.
                                    groupPortraitUrl = thumbUrl;
                                } else if (!TextUtils.isEmpty(largeUrl)) {
                                    groupPortraitUrl = largeUrl;
                                }
                                // Swaps the drawn preview for the uploaded image, but only if the
                                // activity is not already finishing.
                                if (!isFinishing()) {
                                    ivCirclePhoto.setVisibility(View.GONE);
                                    tvPhotoContent.setVisibility(View.GONE);
                                    ivTakeOrAblumPhoto.setVisibility(View.VISIBLE);
                                    GlideKitImageEngine.getInstance().loadCircleGroupPortraitImage(ChangeGroupPhotoActivity.this, groupPortraitUrl, ivTakeOrAblumPhoto);
                                    ToastUtil.showToast(getString(R.string.rce_upload_success));
                                }
                                // Dismissed whether or not the activity is finishing, so the
                                // dialog does not outlive the screen.
                                if (updatePortraitLoading != null) {
                                    updatePortraitLoading.dismiss();
                                }
                                // A successful update ends the screen; on failure the screen stays
                                // open so the user can try again.
                                if (!isFinishing()) {
                                    finish();
                                }
                            }
                            
                            @Override
                            public void onFalseOnUiThread(RceErrorCode rceErrorCode) {
                                if (updatePortraitLoading != null) {
                                    updatePortraitLoading.dismiss();
                                }
                            }
                        });
            }
            
            @Override
            public void onUploadFailed(RceErrorCode errorCode) {
                if (updatePortraitLoading != null) {
                    updatePortraitLoading.dismiss();
                }
            }
        });
    }
    
    /**
     * Fill style: the circle is painted with the chosen color and the name is drawn in white on
     * top of it.
     */
    private void changeNoStrokePhoto() {
        showDrawPhotoView();
        ivCirclePhoto.setBackgroundColor(curSelectColor);
        tvPhotoContent.setTextColor(getResources().getColor(R.color.white));
    }
    
    /**
     * Ring style: a 10-pixel border in the chosen color, with the name drawn in that same color.
     */
    private void changeStrokePhoto() {
        showDrawPhotoView();
        ivCirclePhoto.setBorderWidthAndColor(10.0F, curSelectColor);
        tvPhotoContent.setTextColor(curSelectColor);
    }
    
    /**
     * Shows the drawn circle and text and hides the picture preview; both style methods call this
     * first, so any style or color change brings back the drawn view.
     */
    private void showDrawPhotoView() {
        ivCirclePhoto.setVisibility(View.VISIBLE);
        tvPhotoContent.setVisibility(View.VISIBLE);
        ivTakeOrAblumPhoto.setVisibility(View.GONE);
    }
    
    /**
     * Looks up the views and wires the click and text listeners; the fields assigned here are used
     * by every later method.
     */
    private void initView() {
        flPhotoContainer = findViewById(R.id.fl_photo_container);
        ivCirclePhoto = findViewById(R.id.iv_circle_photo);
        ivTakeOrAblumPhoto = findViewById(R.id.iv_photo_take_or_ablum);
        tvPhotoContent = findViewById(R.id.tv_photo_content);
        tvEditPureColor = findViewById(R.id.tv_edit_pure_color);
        tvEditStroke = findViewById(R.id.tv_edit_stroke);
        gvColorGrid = findViewById(R.id.gv_color_grid);
        etSetGroupName = findViewById(R.id.et_set_group_name);
        ivChangePhoto = findViewById(R.id.iv_change_photo);
        ivEmoji = findViewById(R.id.iv_emoji);
        // The activity itself is the click listener for these four views, and onNoDoubleClick
        // tells them apart by view id.
        ivEmoji.setOnClickListener(this);
        ivChangePhoto.setOnClickListener(this);
        tvEditPureColor.setOnClickListener(this);
        tvEditStroke.setOnClickListener(this);
        
        ivCirclePhoto.setBackgroundColor(defaultColor);
        etSetGroupName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            
            }
            
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            
            }
            
            @Override
            public void afterTextChanged(Editable editable) {
                // The name is trimmed, so leading and trailing spaces are never drawn on the
                // portrait.
                groupName = etSetGroupName.getText().toString().trim();
                // While a picture is shown, edits change groupName but not the drawn text, because
                // changeGroupName returns early.
                changeGroupName(groupName, !isTakePhoto);
            }
        });
    }
    
    /**
     * Returns the input unchanged when EmojiCompat is not configured or when processing throws;
     * otherwise it processes the whole range from 0 to length.
     */
    private CharSequence processEmoji(CharSequence charSequence) {
        if (!EmojiCompat.isConfigured()) {
            return charSequence;
        }
        try {
            return EmojiCompat.get().process(charSequence, 0, charSequence.length());
        } catch (Exception e) {
            Log.w(TAG, "Emoji processing failed", e);
            return charSequence;
        }
    }
    
    /**
     * Does nothing when the flag is false. A null or empty name clears the drawn text, and any
     * other name is shown exactly as given.
     */
    private void changeGroupName(String mCharSequence, boolean isContentIsClick) {
        if (!isContentIsClick) {
            return;
        }
        if (TextUtils.isEmpty(mCharSequence)) {
            tvPhotoContent.setText("");
        } else {
            tvPhotoContent.setText(mCharSequence);
        }
    }
    
    /**
     * Sets up the custom action bar: the back button closes the screen, and the option text
     * becomes the Save action.
     */
    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        View bar = actionBar.setActionBar(R.layout.rce_actionbar_option_text);
        ((ImageButton) bar.findViewById(R.id.imgbtn_custom_nav_back)).setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                finish();
            }
        });
        ((TextView) bar.findViewById(R.id.tv_custom_nav_title)).setText(R.string.rce_set_group_photo);
        optionsTextView = bar.findViewById(R.id.tv_custom_nav_option);
        optionsTextView.setTextColor(ContextCompat.getColor(optionsTextView.getContext(), R.color.qf_color_portrait_text_boy));
        optionsTextView.setText(R.string.rce_save);
        optionsTextView.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                //如果是拍照直接关闭
                if (isTakePhoto) {
                    finish();
                } else {
                    // Renders the whole photo container, circle plus text, so the uploaded image
                    // matches what the preview shows.
                    Bitmap bitmap = createBitmapFromView(flPhotoContainer);
                    String imgUrl = FileUtils.saveBitmapToLocal(ChangeGroupPhotoActivity.this, bitmap);
                    // Continues only if the saved file exists on disk; otherwise Save does
                    // nothing.
                    if (new File(imgUrl).exists()) {
                        if (uploadPortrait == null || uploadPortrait.getPhotoUtils() == null) {
                            return;
                        }
                        Uri thumbUrl = uploadPortrait.getPhotoUtils().compressThumbUriWithSize(ChangeGroupPhotoActivity.this, Uri.parse("file://" + imgUrl), 600, 600);
                        SLog.d("Teams-Log", TAG, ("onNoDoubleClick: imgUrl:" + imgUrl + " thumbUrl:" + thumbUrl));
                        // With no photo-result listener registered, nothing is uploaded and the
                        // loading dialog is never shown.
                        if (uploadPortrait.getPhotoUtils().getOnPhotoResultListener() != null) {
                            // The dialog is shown before the upload starts and is dismissed by the
                            // upload callbacks in initUploadPortrait.
                            updatePortraitLoading.setDetailLabel(getString(R.string.rce_upload_avatar_loading)).show();
                            uploadPortrait.getPhotoUtils().getOnPhotoResultListener().onPhotoResult(thumbUrl, Uri.parse(imgUrl));
                        }
                    }
                }
            }
        });
    }
    
    /**
     * Handles the style tabs, the change-picture button and the emoji button.
     */
    @Override
    public void onNoDoubleClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_edit_pure_color) {
            isTakePhoto = false;
            // The selected tab gets the rounded background and the highlight text color; the other
            // tab is reset to plain black text with no background.
            tvEditPureColor.setBackground(getResources().getDrawable(R.drawable.rce_shape_bg_round_ffffff_4_5));
            tvEditStroke.setBackground(null);
            tvEditPureColor.setTextColor(getResources().getColor(R.color.color_tab_indicator_text_select));
            tvEditStroke.setTextColor(getResources().getColor(R.color.qf_color_comm_black));
            isStroke = false;
            changeNoStrokePhoto();
        } else if (id == R.id.tv_edit_stroke) {
            isTakePhoto = false;
            tvEditStroke.setBackground(getResources().getDrawable(R.drawable.rce_shape_bg_round_ffffff_4_5));
            tvEditPureColor.setBackground(null);
            tvEditPureColor.setTextColor(getResources().getColor(R.color.qf_color_comm_black));
            tvEditStroke.setTextColor(getResources().getColor(R.color.color_tab_indicator_text_select));
            isStroke = true;
            changeStrokePhoto();
        } else if (id == R.id.iv_change_photo) {
            // Opens the picture-source dialog; its result comes back through onActivityResult.
            uploadPortrait.showPhotoDialog(this);
        } else if (id == R.id.iv_emoji) {
            // Emoji input is offered only in drawn mode, because a picture preview would not show
            // the name.
            if (!isFinishing() && !isTakePhoto) {
                KeyBoardUtil.closeKeyBoard(this, etSetGroupName);
                EmojiSelectDialogFragment.newInstance(
                        new EmojiSelectDialogFragment.OnEmojiItemClickListener() {
                            @Override
                            public void onTextEmotionClick(String emotionText) {
                                if (etSetGroupName == null || TextUtils.isEmpty(emotionText)) {
                                    return;
                                }
                                Log.d(TAG, "onTextEmotionClick: emoji:" + emotionText);
                                // Inserts at the cursor; the TextWatcher then redraws the preview
                                // with the new name.
                                int index = etSetGroupName.getSelectionStart();
                                Editable text = etSetGroupName.getText();
                                text.insert(index, emotionText);
                            }
                        })
                    .show(getSupportFragmentManager(), "EmojiSelectDialogFragment");
            }
        }
    }
    
    /**
     * Results other than RESULT_OK are ignored and leave isTakePhoto unchanged, so the preview
     * stays in its current mode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 4:
                // For request 4, the activity switches to picture mode and passes the whole result
                // on to the photo helper.
                isTakePhoto = true;
                if (uploadPortrait != null) {
                    uploadPortrait.getPhotoUtils().onActivityResult(ChangeGroupPhotoActivity.this, requestCode, resultCode, data);
                }
                break;
            
            case 10010:
                isTakePhoto = true;
                if (data != null && data.getData() != null) {
                    Uri uri = data.getData();
                    // For request 10010, the returned content URI is resolved to a file path, then
                    // compressed and sent to the same photo-result listener that Save uses.
                    String imgFilePath = FileUtil.getRealFilePathFromUri(getApplicationContext(), uri);
                    if (new File(imgFilePath).exists()) {
                        if (uploadPortrait == null || uploadPortrait.getPhotoUtils() == null) {
                            return;
                        }
                        Uri compressThumbUri = uploadPortrait.getPhotoUtils().compressThumbUriWithSize(ChangeGroupPhotoActivity.this, Uri.parse("file://" + imgFilePath), 600, 600);
                        if (uploadPortrait.getPhotoUtils().getOnPhotoResultListener() != null) {
                            // Unlike Save, this path does not show the loading dialog before it
                            // starts the upload.
                            uploadPortrait.getPhotoUtils().getOnPhotoResultListener().onPhotoResult(compressThumbUri, Uri.parse(imgFilePath));
                        }
                    }
                }
                break;
            
            default:
                break;
        }
    }
    
    /**
     * 获取 bitmap
     */
    public Bitmap createBitmapFromView(View v) {
        // The drawing cache is read and then copied, because destroyDrawingCache releases the
        // cached bitmap; returns null if no usable cache was produced.
        v.setDrawingCacheEnabled(true);
        v.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        Bitmap drawingCache = v.getDrawingCache();
        Bitmap bitmap = null;
        if (drawingCache != null && !drawingCache.isRecycled()) {
            bitmap = Bitmap.createBitmap(drawingCache);
        }
        v.destroyDrawingCache();
        v.setDrawingCacheEnabled(false);
        return bitmap;
    }
    
    /**
     * 获取字符的码点数量
     */
    private int getCharacterCount(CharSequence emoji) {
        // Counts code points rather than chars: "a" followed by a surrogate-pair emoji has length
        // 3 but gives a count of 2.
        int count = 0;
        for (int i = 0; i < emoji.length(); ) {
            int first = Character.codePointAt(emoji, i);
            i += Character.charCount(first);
            count++;
        }
        return count;
    }
    
    
    /**
     * Same count, limited to start..end; if end falls inside a surrogate pair, the last step moves
     * past end and the loop stops, so that pair still counts once.
     */
    private int getCharacterCount(CharSequence emoji, int start, int end) {
        int count = 0;
        for (int i = start; i < end; ) {
            int first = Character.codePointAt(emoji, i);
            i += Character.charCount(first);
            count++;
        }
        return count;
    }
}
