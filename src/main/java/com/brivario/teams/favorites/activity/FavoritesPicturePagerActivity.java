/*
 * Shows one favorited image message full screen, with a long-press menu to save, forward or act on
 * a QR code found in the picture. createApp reads the Message from the intent, keeps it and its
 * ImageMessage content in fields, and loads the media URL into the scalable view with Glide. A tap
 * on the picture or its container closes the screen, and the refresh button repeats the same load.
 * A long press first tries QRCodeManager.discernImage on the thumbnail file, then
 * QRCodeManager.scanningImage on a worker thread if that fails. Either way, control ends in
 * refreshDialog, which builds the menu from the message's send status and any decoded text. The
 * menu then dispatches to downloadImage, startForWardActivity or a QR route.
 */
package com.brivario.teams.favorites.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.rongcloud.common.util.CommStorageUtils;
import cn.rongcloud.common.util.PermissionDialogUtil;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.web.image.down.PermissionCheckUtil;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.google.zxing.Result;
import com.brivario.teams.R;
import com.brivario.teams.qrcode.QRCodeResultActivity;
import com.brivario.teams.qrcode.qrcodemanager.QRCodeManager;
import com.xuexiang.xaop.util.PermissionUtils;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.activity.RongBaseNoActionbarActivity;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.GroupSingleMemberInfo;
import io.rong.imkit.picture.widget.longimage.SubsamplingScaleImageView;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.GroupTask;
import io.rong.imkit.rcelib.IMTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.utils.Utils;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imkit.widget.CircleProgressView;
import io.rong.imkit.widget.dialog.OptionsPopupDialog;
import io.rong.imlib.model.Message;
import io.rong.message.ImageMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class FavoritesPicturePagerActivity extends RongBaseNoActionbarActivity implements NoDoubleClickListener, View.OnLongClickListener {
    /**
     * Set once in createApp from the intent's message and used for both Glide loads, so the
     * message must carry an ImageMessage; the cast there does not check this.
     */
    private ImageMessage imageMessage;
    private RelativeLayout pictureContainer;
    private SubsamplingScaleImageView subsamplingScaleImageView;
    private CircleProgressView progressBar;
    private TextView refreshDescrip;
    private ImageView refreshButton;
    private Message message;
    /**
     * Request codes for activities started from this screen. onActivityResult acts only on
     * JOIN_GROUP_SUCCESS, so whatever the forward screen returns leaves this viewer open.
     */
    private static final int FORWARD_REQUEST = 0;
    private static final int JOIN_GROUP_SUCCESS = 1;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        setContentView(R.layout.rce_fr_image);
        // The "message" extra must be present and parcelable as a Message, since every later step
        // reads this field.
        message = getIntent().getParcelableExtra("message");
        imageMessage = (ImageMessage) message.getContent();
        pictureContainer = findViewById(R.id.picture_container);
        subsamplingScaleImageView = findViewById(R.id.rce_fav_photoView);
        progressBar = findViewById(R.id.rce_fav_progress);
        refreshButton = findViewById(R.id.refresh_loading);
        refreshDescrip = findViewById(R.id.description);
        pictureContainer.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
        subsamplingScaleImageView.setOnClickListener(this);
        subsamplingScaleImageView.setOnLongClickListener(this);
        // The refresh button's handler issues this same load again, so a retry uses the same media
        // URL.
        Glide.with(this)
                .load(imageMessage.getMediaUrl())
                .into(subsamplingScaleImageView);
    }

    @Override
    public void onNoDoubleClick(View v) {
        if (v.getId() == R.id.refresh_loading) {
            Glide.with(this)
                    .load(imageMessage.getMediaUrl())
                    .into(subsamplingScaleImageView);
        } else if (v.getId() == R.id.picture_container) {
            finish();

        } else if (v.getId() == R.id.rce_fav_photoView) {
            finish();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        mediaLongClick();
        // Consumed, so no click follows on release to close the viewer under the dialog.
        return true;
    }

    /**
     * Decodes QR text from the local thumbnail, not the full image, then opens the options dialog
     * with that text or with null.
     */
    private void mediaLongClick() {
        if (message.getContent() instanceof ImageMessage) {
            final String[] strings = ((ImageMessage) message.getContent()).getThumUri().toString().split("file://");
            // This is the first decode attempt; if it fails, the fallback below runs a second
            // decoder on the same path.
            QRCodeManager.discernImage(strings[1], new QRCodeManager.AnalyzeCallback() {
                @Override
                public void onAnalyzeSuccess(Bitmap mBitmap, String result) {
                    refreshDialog(message, result);
                }

                @Override
                public void onAnalyzeFailed() {
                    // The fallback decode runs off the main thread; its result is handed back
                    // through the main-looper Handler.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final Result result = QRCodeManager.scanningImage(strings[1]);
                            // The dialog is built and shown on the main thread.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // A null or empty scan result counts as no QR code, so the
                                    // menu leaves out the recognize item.
                                    if (result != null && !TextUtils.isEmpty(result.toString())) {
                                        refreshDialog(message, result.toString());
                                    } else {
                                        refreshDialog(message, null);
                                    }
                                }
                            });
                        }
                    }).start();
                }
            });
        } else {
            // Content that is not an image gets the menu without a QR item.
            refreshDialog(message, null);
        }

    }

    /**
     * Builds the labels in a fixed order: save, then forward, then recognize, then cancel. Clicks
     * are matched by label text, so an index always maps to the item shown. Example: a FAILED
     * message with no QR text gives [save, cancel], and which = 1 resolves to cancel.
     */
    private void refreshDialog(final Message message, final String result) {
        final String itemSavePicture = getString(R.string.rc_save_picture);
        final String itemTransferPicture = getString(R.string.rc_forward_picture);
        final String itemDistinguishPicture = getString(R.string.qr_distinguish_picture);
        String itemCancel = getString(R.string.rce_cancel);
        List<String> optionItems = new ArrayList<>();
        optionItems.add(itemSavePicture);
        // Failed or canceled sends cannot be forwarded, so the forward item is left out for them.
        if (message.getSentStatus() != Message.SentStatus.FAILED && message.getSentStatus() != Message.SentStatus.CANCELED) {
            optionItems.add(itemTransferPicture);
        }
        if (!TextUtils.isEmpty(result)) {
            optionItems.add(itemDistinguishPicture);
        }
        optionItems.add(itemCancel);
        final OptionsPopupDialog dialog = OptionsPopupDialog.newInstance(this, optionItems.toArray(new String[optionItems.size()]));
        dialog.setOptionsPopupDialogListener(new OptionsPopupDialog.OnOptionsItemClickedListener() {
            @Override
            public void onOptionsItemClicked(int which) {
                // An index outside the list does nothing.
                if (which >= 0 && which < optionItems.size()) {
                    String operationItem = optionItems.get(which);

                    if (operationItem.equals(itemSavePicture)) {
                        if (message != null && message.getContent() != null) {
                            downloadImage(message);
                        }
                    } else if (operationItem.equals(itemTransferPicture)) {
                        startForWardActivity(message);
                    } else if (operationItem.equals(itemDistinguishPicture)) {
                        // Every recognize route needs the network. Without it, the user sees a
                        // toast and nothing else happens.
                        if (!Utils.isNetWorkAvailable(FavoritesPicturePagerActivity.this)) {
                            ToastUtil.showToast(R.string.rce_tips_net_work_error);
                            return;
                        }
                        // For a group QR code, the current user's membership is fetched from the
                        // server before deciding where to go.
                        if (QRCodeManager.isQRGroupAction(result)) {
                            final String groupId = QRCodeManager.getGroupIdByEncodeString(result);
                            GroupTask.getInstance().getGroupMemberFromServer(groupId, CacheTask.getInstance().getUserId(), new SimpleResultCallback<GroupSingleMemberInfo>() {
                                @Override
                                public void onSuccessOnUiThread(GroupSingleMemberInfo selfInfo) {
                                    // Only MEMBER status opens the chat. A successful reply with
                                    // any other status, or null, does nothing.
                                    if (selfInfo != null && selfInfo.getStatus() == GroupSingleMemberInfo.GroupMemberStatus.MEMBER) {
                                        GroupInfo groupInfo = GroupTask.getInstance().getGroupInfoFromDbWithMember(groupId, false);
                                        // Falls back to the raw group id as the chat title when
                                        // the group is not in the local database.
                                        String title = groupId;
                                        if (groupInfo != null) {
                                            title = groupInfo.getName();
                                        }
                                        IMTask.IMKitApi.startGroupChat(FavoritesPicturePagerActivity.this, groupId, title);
                                        finish();
                                    }

                                }

                                @Override
                                public void onFailOnUiThread(RceErrorCode rceErrorCode) {
                                    super.onFailOnUiThread(rceErrorCode);
                                    if (RceErrorCode.GROUP_MEMBER_NOT_FOUND == rceErrorCode) {
                                        // A non-member goes to the join-group status screen with
                                        // request code JOIN_GROUP_SUCCESS; if that screen returns
                                        // RESULT_OK, onActivityResult closes this viewer.
                                        RouteUtils.routeToJoinGroupStatusActivityForResult(FavoritesPicturePagerActivity.this, result, JOIN_GROUP_SUCCESS);
                                    } else if (RceErrorCode.GROUP_NOT_FOUND == rceErrorCode) {
                                        //该群已被解散,或被群主移除
                                    }
                                }
                            });

                        } else {
                            String url = result.toLowerCase();
                            if (url.startsWith("http://") || url.startsWith("https://")) {
                                RouteUtils.routeToWebActivity(FavoritesPicturePagerActivity.this, result);
                                finish();
                            } else {
                                // Any other non-group text is shown as plain text in the QR result
                                // screen under the extra "qr_result".
                                Intent intent = new Intent(FavoritesPicturePagerActivity.this, QRCodeResultActivity.class);
                                intent.putExtra("qr_result", result);
                                startActivity(intent);
                                finish();
                            }

                        }
                    } else if (operationItem.equals(itemCancel)) {
                        dialog.dismiss();
                    }
                }
            }
        });
        dialog.show();
    }


    /**
     * Sends the single message to the in-app forward screen through an implicit action. setPackage
     * keeps the action inside this app, and "single_transmit" is false.
     */
    private void startForWardActivity(Message message) {
        ArrayList<Message> messages = new ArrayList<>();
        messages.add(message);
        Intent intent = new Intent();
        intent.setPackage(getPackageName());
        intent.setAction("cn.rongcloud.action.Forward");
        intent.putParcelableArrayListExtra("message_list", messages);
        intent.putExtra("single_transmit", false);
        startActivityForResult(intent, FORWARD_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the join-group screen closes this viewer.
        if (resultCode == Activity.RESULT_OK && requestCode == JOIN_GROUP_SUCCESS) {
            finish();
        }
    }

    /**
     * Saves the full image. It prefers the local URI and falls back to the remote one, and works
     * only for image content.
     */
    private void downloadImage(Message message) {

        if (message.getContent() instanceof ImageMessage) {
            ImageMessage imageMessage = (ImageMessage) message.getContent();
            Uri largeUri = imageMessage.getLocalUri();
            if (largeUri == null) {
                largeUri = imageMessage.getRemoteUri();
            }
            ProgressBar progressBar = new ProgressBar(FavoritesPicturePagerActivity.this);
            progressBar.setBackgroundColor(Color.TRANSPARENT);

            String[] permission = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            // An effectively final copy so the anonymous callback can capture the chosen URI.
            Uri finalLargeUri = largeUri;
            PermissionUtils.permission(permission).callback(new PermissionUtils.SimpleCallback() {
                @Override
                public void onGranted() {
                    // The download and the copy run on a worker thread, since get() blocks.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            File originalCacheFile;
                            try {
                                // This blocks until Glide has fetched the image at original size.
                                // A failed or interrupted download saves nothing.
                                originalCacheFile = Glide.with(FavoritesPicturePagerActivity.this).load(finalLargeUri).downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL).get();
                            } catch (ExecutionException e) {
                                e.printStackTrace();
                                return;
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                return;
                            }
                            // Copies Glide's cached file into public media storage. A success
                            // toast appears only when the copy succeeds; a failed copy shows
                            // nothing.
                            boolean isSuccess = CommStorageUtils.saveMediaToPublicDir(getApplicationContext(), originalCacheFile, "image");
                            if (isSuccess) {
                                ToastUtil.showToast(cn.rongcloud.common.R.string.comm_text_save_success);
                            }
                        }
                    }).start();
                }

                @Override
                public void onDenied() {
                    // If storage access is denied, the storage permission dialog is shown and
                    // nothing is downloaded.
                    PermissionDialogUtil.showStorageDialog(FavoritesPicturePagerActivity.this, null);

                }
            }).request();

            // This check runs right after the request is issued. If either storage permission is
            // not held at that moment, the storage tips are shown.
            boolean isGrantedRead = PermissionCheckUtil.checkPermissions(FavoritesPicturePagerActivity.this, permission);
            if (!isGrantedRead) {
                PermissionDialogUtil.showStorageTips(this);
                return;
            }
        }
    }

}
