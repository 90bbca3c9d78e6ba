/*
 * Shows a group QR code and lets the user either save the card holding it or forward that card as
 * an image message. createApp reads the code type, group name, target id and portrait from the
 * Intent. It builds a link from the configured QR base URL plus an encoded key and renders it into
 * the code image view. Both buttons go through viewSaveToImage, which snapshots the card with
 * getBitmapFromView and writes a timestamped PNG. It returns the file path, or an empty string on
 * failure, and callers take an empty string to mean nothing was saved.
 */
package com.brivario.teams.qrcode;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.IconBackgroundView;
import cn.rongcloud.common.util.CommStorageUtils;
import cn.rongcloud.common.util.PermissionDialogUtil;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.common.util.UriUtils;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.web.image.down.PermissionCheckUtil;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.gyf.immersionbar.ImmersionBar;
import com.brivario.teams.qrcode.qrcodemanager.QRCodeManager;

import io.rong.imkit.GlideKitImageEngine;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.FeatureConfigManager;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.ImageMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

/**
 * The activity is its own NoDoubleClickListener, so both buttons land in onNoDoubleClick and are
 * told apart by view id.
 */
public class QRCodeGenerateActivity extends BaseActivity implements NoDoubleClickListener {

    private ImageView icon;
    /**
     * In this class it is only read in createApp, where a null value just skips setting the title;
     * onCreateActionBar sets a title as well.
     */
    BaseActivity.ActionBar mActionBar;
    private TextView memberCount;
    private TextView saveButton;
    private Button transferButton;
    /**
     * The view that both save and transfer snapshot, so whatever the card contains is what ends up
     * in the PNG.
     */
    private LinearLayout card;
    /**
     * name and targetId are filled only in the GROUP branch of createApp; for other types they are
     * still null when the name is shown and the key is built.
     */
    private String name;
    private String type;
    private String targetId;
    /**
     * Checked only for the public save on devices below Android R; from R on, the public save goes
     * through CommStorageUtils without this check.
     */
    String[] permissionStorage = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,};

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        setContentView(R.layout.qr_activity_qrcode_generate);
        ImageView viewById = findViewById(R.id.rce_qr_code);
        TextView qrName = findViewById(R.id.rce_qr_name);
        icon = findViewById(R.id.rce_qr_icon);
        memberCount = findViewById(R.id.rce_qr_number);
        saveButton = findViewById(R.id.rce_qr_save_phone);
        transferButton = findViewById(R.id.rce_qr_transfer);
        card = findViewById(R.id.rce_qr_code_card);
        saveButton.setOnClickListener(this);
        transferButton.setOnClickListener(this);
        // The extra is compared with String.valueOf of a QRCodeType constant, so callers must pass
        // that exact string form.
        type = getIntent().getStringExtra(CommonConstant.QRConst.QR_CODE_TYPE);
        if (String.valueOf(QRCodeManager.QRCodeType.GROUP).equals(type)) {

            if (mActionBar != null) {
                mActionBar.setTitle(getResources().getString(R.string.qr_group));
            }

            name = getIntent().getStringExtra(CommonConstant.ConversationConst.GROUP_NAME);
            targetId = getIntent().getStringExtra(CommonConstant.ConversationConst.TARGET_ID);
            String groupPortrait =
                    getIntent().getStringExtra(CommonConstant.ConversationConst.GROUP_PORTRAIT);
            GlideKitImageEngine.getInstance().loadCircleGroupPortraitImage(this, groupPortrait,
                    icon);
        } else if (String.valueOf(QRCodeManager.QRCodeType.USER).equals(type)) {

        }
        // The name is set after the type branches, so it shows whatever the matching branch
        // stored.
        qrName.setText(name);
        String qrCodeUrl = FeatureConfigManager.getInstance().getQRCodeUrl();
        // An empty configured base URL ends the screen with an error toast; the return stops
        // createApp from drawing anything after finish().
        if (TextUtils.isEmpty(qrCodeUrl)) {
            ToastUtil.showToast(R.string.qr_unknown_error);
            finish();
            return;
        }
        // Exactly one trailing slash is removed before "/QR.html?key=" is appended, so a base
        // ending in "/" does not yield a doubled slash; a base ending in "//" would keep one.
        qrCodeUrl = qrCodeUrl.endsWith("/")
                ? qrCodeUrl.substring(0, qrCodeUrl.length() - 1) : qrCodeUrl;
        // The key is built by QRCodeManager from the group's target id and the current user id
        // from CacheTask.
        String s = qrCodeUrl + "/QR.html?key=" + QRCodeManager.generateEncodeGroupQR(targetId,
                CacheTask.getInstance().getUserId());
        // Sizes come from layout params because the view has not been measured yet in createApp.
        // The layout must give fixed pixel sizes, since MATCH_PARENT or WRAP_CONTENT would pass
        // their negative constants.
        viewById.setImageBitmap(QRCodeManager.generateImage(s, viewById.getLayoutParams().width,
                viewById.getLayoutParams().height, null));
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        // Inflates the custom action bar layout and wires its back button and title; the title is
        // set to the group string here for every QR type.
        View actionBarView = actionBar.setActionBar(R.layout.common_actionbar_option_text);

        IconBackgroundView ibtBack = actionBarView.findViewById(R.id.ibtn_back);
        ibtBack.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                finish();
            }
        });
        TextView textView = actionBarView.findViewById(R.id.tv_title);
        textView.setText(R.string.qr_group);
    }

    @Override
    protected void initStatusBarStyle() {
        // Colors the status and navigation bars and hands ImmersionBar the action-bar container as
        // the title bar, with automatic dark mode for the bar icons enabled.
        ImmersionBar.with(this)
                .statusBarColor(R.color.rce_qr_color_f2f2f7)
                .navigationBarColor(R.color.color_actionbar_bg)
                .autoDarkModeEnable(true)
                .titleBar(findViewById(R.id.lly_actionbar))
                .init();
    }

    @Override
    public void onNoDoubleClick(View view) {
        // Saving to public storage shows the success toast only when a path comes back. An empty
        // result, including the one from a pending permission request, shows nothing here.
        if (view.getId() == R.id.rce_qr_save_phone) {
            String saveToImage = viewSaveToImage(card, true);
            if (!TextUtils.isEmpty(saveToImage)) {
                ToastUtil.showToast(R.string.comm_text_save_success);
            }
        } else if (view.getId() == R.id.rce_qr_transfer) {
            // Forwarding writes to the app-private Pictures directory, so it needs no storage
            // permission; UriUtils.addScheme turns the path into a URI string before parsing.
            String saveToImage = viewSaveToImage(card, false);
            saveToImage = UriUtils.addScheme(saveToImage);
            if (!TextUtils.isEmpty(saveToImage)) {
                Uri uri = Uri.parse(saveToImage);
                // The same URI is passed for both image arguments of ImageMessage.obtain.
                ImageMessage imageMessage = ImageMessage.obtain(uri, uri);

                // The image is wrapped in a PRIVATE-type Message with a null target id and handed
                // to the forward screen, which is started for result with request code 53.
                Message message = Message.obtain(null, Conversation.ConversationType.PRIVATE,
                        imageMessage);
                RouteUtils.routeToForwardActivityForResult(this, message, true, true, 53);
            }
        }
    }

    /**
     * 将 view 保存为 PNG 图片：saveToPublic 为 true 时存到公共相册目录，否则存到应用私有的 Pictures 目录。
     */
    private String viewSaveToImage(View view, boolean saveToPublic) {
        // Returns the absolute path of the written file. It returns an empty string when
        // permission is missing, the directory cannot be made, or any exception is thrown. On
        // Android R and later the public branch returns whatever
        // CommStorageUtils.saveBitMapToPublicDir gives and skips the file handling below.
        Bitmap cachebmp = getBitmapFromView(view);
        FileOutputStream fos = null;
        String imagePath = "";
        try {
            File fileDirectory = null;
            if (saveToPublic) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    return CommStorageUtils.saveBitMapToPublicDir(this, cachebmp);
                } else {
                    // Below R, missing permission starts the request, shows a tips dialog and
                    // returns at once; nothing retries, so the user must tap save again after
                    // granting.
                    if (!PermissionCheckUtil.checkPermissions(this, permissionStorage)) {
                        PermissionCheckUtil.requestPermissions(this, permissionStorage);
                        PermissionDialogUtil.showStorageTips(this);
                        return "";
                    }
                    fileDirectory = Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES);
                }
            } else {
                fileDirectory = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            }
            // The directory is created only when missing; if mkdirs fails, the failure is logged
            // and the method returns an empty path.
            if (fileDirectory != null && !fileDirectory.exists()) {
                if (!fileDirectory.mkdirs()) {
                    SLog.e("Teams-Log", TAG, "mkdir fail,dir path is " + fileDirectory.getAbsolutePath());
                    return "";
                }
            }
            // The file is named by the current epoch milliseconds plus ".png".
            long time = Calendar.getInstance().getTimeInMillis();
            String pic_name = time + ".png";
            File file = new File(fileDirectory, pic_name);
            fos = new FileOutputStream(file);
            // The path is recorded before compress runs, which is why the catch block must reset
            // it to empty for failures to be reported.
            imagePath = file.getAbsolutePath();
            /**
             *  CompressFormat 图片的格式(JPG,PNG)
             *  int quality  (0-100)  压缩的质量,越大质量越好
             *  fos 输出到的流
             *  CompressFormat.PNG 格式无损压缩
             */
            cachebmp.compress(Bitmap.CompressFormat.PNG, 90, fos);
            // Only public saves are announced to the media scanner; private files stay out of the
            // gallery.
            if (saveToPublic) {
                // 通知系统相册扫描这个文件，这样相册就会显示这个内容
                CommStorageUtils.updatePhotoMedia(file);
            }
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            imagePath = "";
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        SLog.e("Teams-Log", "save", "imagePath=" + imagePath);
        return imagePath;
    }

    /**
     * Makes an ARGB_8888 bitmap at the view's current width and height, so the view must already
     * be laid out; Bitmap.createBitmap throws for a zero size. The background drawable, or plain
     * white when there is none, is painted before view.draw renders the view.
     */
    private Bitmap getBitmapFromView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Drawable bgDrawable = view.getBackground();
        if (bgDrawable != null) {
            //有背景的话，绘制背景
            bgDrawable.draw(canvas);
        } else
            //没有就画个白色
            canvas.drawColor(Color.WHITE);
        //绘制view内容
        view.draw(canvas);
        return bitmap;
    }
}
