/*
 * Shows one favorited image message full screen and offers save, forward and QR-code actions on a
 * long press. onCreate reads the Message from the intent, and loadImage shows the local thumbnail
 * at once and then swaps in the full image that the shared ImageLoader fetches from the remote
 * URI. A long press runs mediaLongClick, which tries to read a QR code from the thumbnail file and
 * then calls refreshDialog with the decoded text or null. The menu items lead to downloadImage,
 * startForWardActivity, or a group, web or text result screen. onActivityResult closes the viewer
 * once the join-group screen returns.
 */
package cn.rongcloud.rce.kit.ui.favorites.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaScannerConnection;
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
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.qrcode.QRCodeResultActivity;
import cn.rongcloud.rce.kit.qrcode.qrcodemanager.QRCodeManager;
import cn.rongcloud.rce.kit.ui.group.JoinGroupStatusActivity;
import cn.rongcloud.rce.kit.ui.preview.CircleProgressView;
import cn.rongcloud.rce.kit.ui.util.Utils;
import cn.rongcloud.rce.kit.ui.web.RceWebActivity;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.GroupTask;
import io.rong.imkit.rcelib.IMTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.GroupSingleMemberInfo;
import io.rong.imkit.RceErrorCode;
import com.google.zxing.Result;

import io.rong.common.FileUtils;
import io.rong.imageloader.core.DisplayImageOptions;
import io.rong.imageloader.core.ImageLoader;
import io.rong.imageloader.core.assist.FailReason;
import io.rong.imageloader.core.assist.ImageScaleType;
import io.rong.imageloader.core.listener.ImageLoadingListener;
import io.rong.imageloader.core.listener.ImageLoadingProgressListener;
import io.rong.imkit.RongBaseNoActionbarActivity;
import io.rong.imkit.utilities.OptionsPopupDialog;
import io.rong.imkit.utilities.PermissionCheckUtil;
import io.rong.imkit.utilities.RongUtils;
import io.rong.imlib.model.Message;
import io.rong.message.ImageMessage;
import io.rong.subscaleview.SubsamplingScaleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FavoritesPicturePagerActivity extends RongBaseNoActionbarActivity implements View.OnClickListener, View.OnLongClickListener {


    /**
     * Request codes for startActivityForResult. onActivityResult acts only on JOIN_GROUP_SUCCESS,
     * so a result from the forward screen leaves the viewer open.
     */
    private static final int FORWARD_REQUEST = 0;
    private static final int JOIN_GROUP_SUCCESS = 1;

    private RelativeLayout pictureContainer;
    private SubsamplingScaleImageView subsamplingScaleImageView;
    private CircleProgressView progressBar;
    private ImageView refreshButton;

    /**
     * The favorited message from the "message" intent extra; mediaLongClick passes it on to
     * refreshDialog.
     */
    private Message message;
    private TextView refreshDescrip;
    /**
     * The message content, cast once in onCreate; it supplies the thumbnail and remote URIs for
     * the first load and for every retry.
     */
    private ImageMessage imageMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.rce_fr_image);

        // The extra must hold a Message whose content is an ImageMessage, because the cast below
        // assumes it.
        message = getIntent().getParcelableExtra("message");
        imageMessage = (ImageMessage) message.getContent();


        pictureContainer = (RelativeLayout) findViewById(R.id.picture_container);
        subsamplingScaleImageView = (SubsamplingScaleImageView) findViewById(R.id.rce_fav_photoView);
        progressBar = (CircleProgressView) findViewById(R.id.rce_fav_progress);
        refreshButton = (ImageView) findViewById(R.id.refresh_loading);
        refreshDescrip = (TextView) findViewById(R.id.description);

        pictureContainer.setOnClickListener(this);
        refreshButton.setOnClickListener(this);

        subsamplingScaleImageView.setOnClickListener(this);
        subsamplingScaleImageView.setOnLongClickListener(this);
        // The thumbnail comes from a local path and the full image from the remote URI; no
        // progress listener is attached.
        Uri thumbUri = imageMessage.getThumUri();
        Uri largeUri = imageMessage.getRemoteUri();
        loadImage(thumbUri, largeUri, null);
    }

    @Override
    public void onClick(View v) {
        // The refresh button only becomes visible after a failed load, and it retries with the
        // same two URIs. A tap on the container or on the image itself closes the viewer.
        if (v.getId() == R.id.refresh_loading) {
            Uri thumbUri = imageMessage.getThumUri();
            Uri largeUri = imageMessage.getRemoteUri();
            loadImage(thumbUri, largeUri, null);
        } else if (v.getId() == R.id.picture_container) {
            finish();
        } else if (v.getId() == R.id.rce_fav_photoView) {
            finish();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false leaves the long press unconsumed by this listener.
        mediaLongClick();
        return false;
    }


    /**
     * Loads largeUri through the shared ImageLoader without binding it to a view, so the listener
     * moves the result into subsamplingScaleImageView itself. Memory and disk caching are on, so a
     * retry or a later save can reuse the fetched file. RGB_565 decoding uses half the memory of
     * ARGB_8888, and scaling is off so the full resolution reaches the zoomable view.
     */
    private void loadImage(final Uri thumbUri, Uri largeUri, ImageLoadingProgressListener onProgressListener) {
        DisplayImageOptions option = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.NONE)
                .bitmapConfig(Bitmap.Config.RGB_565)
                //设置图片的解码类型
                .considerExifParams(true)
                .build();

        ImageLoader.getInstance().loadImage(largeUri.toString(), null, option, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
                // The thumbnail is decoded from its file path and shown fitted to width while the
                // full image downloads, with the progress ring on top.
                Bitmap bitmap = BitmapFactory.decodeFile(thumbUri.getPath());
                subsamplingScaleImageView.setBitmapFitX(bitmap);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                // A failure swaps the progress ring for the refresh button and its text; tapping
                // the button calls loadImage again.
                refreshButton.setVisibility(View.VISIBLE);
                refreshDescrip.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // The disk-cache file for this URI is handed over with the bitmap. It is null when
                // the image is not in the disk cache, and then the bitmap alone is passed.
                File imageFile = ImageLoader.getInstance().getDiskCache().get(imageUri);
                Uri fileUri = (imageFile != null) ? Uri.fromFile(imageFile) : null;

                refreshButton.setVisibility(View.GONE);
                refreshDescrip.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);

                subsamplingScaleImageView.setBitmapAndFileUri(loadedImage, fileUri);
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
                refreshButton.setVisibility(View.GONE);
                refreshDescrip.setVisibility(View.GONE);
            }
        }, onProgressListener);
    }

    /**
     * Builds the long-press menu only after trying to read a QR code from the thumbnail file, so
     * the recognise item is offered only when a code is found. Non-image content goes straight to
     * a menu without it.
     */
    private void mediaLongClick() {
        if (message.getContent() instanceof ImageMessage) {
            final String[] strings = ((ImageMessage) message.getContent()).getThumUri().toString().split("file://");
            QRCodeManager.discernImage(strings[1], new QRCodeManager.AnalyzeCallback() {

                @Override
                public void onAnalyzeSuccess(Bitmap mBitmap, String result) {

                    // The decoded text makes refreshDialog add the recognise item.
                    refreshDialog(message, result);

                }

                @Override
                public void onAnalyzeFailed() {

                    // When the first decoder fails, scanningImage makes a second attempt on a
                    // worker thread, which keeps the decode off the main thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final Result mResult = QRCodeManager.scanningImage(strings[1]);

                            // The menu is built on the main thread.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // An empty or missing result still opens the menu, only
                                    // without the recognise item.
                                    if (mResult != null && !TextUtils.isEmpty(mResult.toString())) {
                                        refreshDialog(message, mResult.toString());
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
            refreshDialog(message, null);
        }

    }




    /**
     * Shows the options menu for the image. Save and cancel are always listed, forward is listed
     * unless sending failed or was cancelled, and recognise appears only when result is non-empty.
     * Because the items shift with these conditions, a click is matched by its text and not by its
     * index. With every item present the list is save, forward, recognise, cancel, and index 2 is
     * recognise; for a failed message it is save, recognise, cancel, and recognise is index 1.
     */
    private void refreshDialog(final Message message, final String result) {

        final String itemSavePicture = getString(R.string.rce_save_picture);
        final String itemTransferPicture = getString(R.string.rce_transfer_picture);
        final String itemDistinguishPicture = getString(R.string.rce_distinguish_picture);
        final String itemCancel = getString(R.string.rce_cancel);


        final List<String> optionItems = new ArrayList<>();
        optionItems.add(itemSavePicture);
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

                // Ignores any index outside the list built above.
                if (which < 0 || which >= optionItems.size()) {
                    return;
                }
                String selectedString = optionItems.get(which);

                if (selectedString.equals(itemSavePicture)) {
                    // Nothing is saved when the message has no content.
                    if (message != null && message.getContent() != null) {
                        downloadImage(message);
                        return;
                    }
                } else if (selectedString.equals(itemTransferPicture)) {
                    startForWardActivity(message);
                } else if (selectedString.equals(itemDistinguishPicture)) {
                    // Every recognise action needs the network, so an offline device gets a toast
                    // and the handler stops here.
                    if (!Utils.isNetWorkAvailable(FavoritesPicturePagerActivity.this)) {
                        Utils.showToastCenter(FavoritesPicturePagerActivity.this, getString(R.string.rce_tips_net_work_error));
                        return;
                    }
                    // A group QR code leads to a server lookup of the current user's membership in
                    // that group.
                    if (QRCodeManager.isQRGroupAction(result)) {
                        final String groupId = QRCodeManager.getGroupIdByEncodeString(result);

                        GroupTask.getInstance().getGroupMemberFromServer(groupId, CacheTask.getInstance().getUserId(), new SimpleResultCallback<GroupSingleMemberInfo>() {
                            @Override
                            public void onSuccessOnUiThread(GroupSingleMemberInfo result) {
                                // A current member goes straight into the group chat. The chat is
                                // titled with the locally stored group name, or with the group id
                                // when the database has no such group, and this viewer then
                                // closes.
                                if (result != null) {
                                    if (result.getStatus() == GroupSingleMemberInfo.GroupMemberStatus.MEMBER) {
                                        GroupInfo groupInfo = GroupTask.getInstance().getGroupInfoFromDbWithMember(groupId, true);
                                        String groupName = groupId;
                                        if (groupInfo != null) {
                                            groupName = groupInfo.getName();
                                        }

                                        IMTask.IMKitApi.startGroupChat(FavoritesPicturePagerActivity.this, groupId, groupName);
                                        finish();
                                    }

                                }
                            }

                            @Override
                            public void onFailOnUiThread(RceErrorCode errorCode) {
                                super.onFailOnUiThread(errorCode);
                                // Here result is the scanned QR text captured from refreshDialog.
                                // A user who is not a member gets the join screen, opened for a
                                // result, and onActivityResult closes this viewer afterwards.
                                // Other errors get only the base handling.
                                if (RceErrorCode.GROUP_MEMBER_NOT_FOUND == errorCode) {
                                    Intent intent = new Intent(FavoritesPicturePagerActivity.this, JoinGroupStatusActivity.class);
                                    intent.putExtra("INTENT_JOIN_RESULT", result);
                                    startActivityForResult(intent, JOIN_GROUP_SUCCESS);
                                } else if (RceErrorCode.GROUP_NOT_FOUND == errorCode) {
                                }
                            }
                        });

                    } else {
                        String mResult = result.toLowerCase();
                        if (mResult.startsWith("http://") || mResult.startsWith("https://")) {

                            Intent intent = new Intent(FavoritesPicturePagerActivity.this, RceWebActivity.class);
                            intent.setPackage(getPackageName());
                            intent.putExtra("web_url", result);
                            FavoritesPicturePagerActivity.this.startActivity(intent);
                            finish();

                        } else {

                            Intent intent = new Intent(FavoritesPicturePagerActivity.this, QRCodeResultActivity.class);
                            intent.putExtra("qr_result", result);
                            FavoritesPicturePagerActivity.this.startActivity(intent);
                            finish();
                        }
                    }
                } else if (selectedString.equals(itemCancel)) {
                    dialog.dismiss();
                }
            }
        });

        dialog.show();
    }


    /**
     * Forwards this one message through an implicit Forward action limited to this app's package.
     * The message travels as a one-element message_list with single_transmit set to false, and the
     * reply under FORWARD_REQUEST is ignored by onActivityResult.
     */
    private void startForWardActivity(Message message) {
        ArrayList<Message> messageList = new ArrayList<>();
        messageList.add(message);

        Intent intent = new Intent();
        intent.setPackage(getPackageName());
        intent.setAction("cn.rongcloud.action.Forward");
        intent.putParcelableArrayListExtra("message_list", messageList);
        intent.putExtra("single_transmit", false);
        startActivityForResult(intent, FORWARD_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A forward result never reaches finish here; only the join-group request with one of the
        // two accepted result codes does.
        if ((resultCode == Activity.RESULT_OK || 7 == resultCode) && requestCode == JOIN_GROUP_SUCCESS) {
            finish();
        }
    }


    /**
     * Saves the full image to the app's image save folder. It returns at once when
     * PermissionCheckUtil.requestPermissions reports false for the storage permissions, so the
     * user picks save again once they are granted.
     */
    private void downloadImage(Message message) {
        if (!PermissionCheckUtil.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            return;
        }
        if (!(message.getContent() instanceof ImageMessage)) {
            return;
        }

        ImageMessage content = (ImageMessage) message.getContent();
        final Uri largeUri;
        // A local copy is preferred, and the remote URI is used only when there is none.
        if (content.getLocalUri() == null) {
            largeUri = content.getRemoteUri();
        } else {
            largeUri = content.getLocalUri();
        }
        // A bare spinner in a dialog that a touch outside cannot close. It shows while the image
        // loads and is dismissed on success or failure.
        final ProgressBar progressBar = new ProgressBar(this);

        progressBar.setBackgroundColor(Color.TRANSPARENT);
        final Dialog dialog = new Dialog(this, R.style.RcDialog);
        dialog.setContentView(progressBar);
        dialog.setCanceledOnTouchOutside(false);

        ImageLoader.getInstance().loadImage(largeUri.toString(), new ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String s, View view) {
                dialog.show();
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {

                // The dismiss and the failure toast are posted to the main looper.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                        Toast.makeText(FavoritesPicturePagerActivity.this, FavoritesPicturePagerActivity.this.getString(R.string.rc_src_file_not_found), Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                // Copying the disk-cache file keeps the original bytes, and re-encoding the bitmap
                // is the fallback when the cache has no file. The name is the current time in
                // milliseconds plus .jpg, so each save gets its own file.
                File file = ImageLoader.getInstance().getDiskCache().get(largeUri.toString());
                String fileName = System.currentTimeMillis() + ".jpg";
                File saveFile;
                String path = RongUtils.getImageSavePath(FavoritesPicturePagerActivity.this);

                if (file != null) {
                    saveFile = FileUtils.copyFile(file, path + File.separator, fileName);
                } else {
                    saveFile = FileUtils.convertBitmap2File(bitmap, path + File.separator, fileName);
                }
                // Success means a file exists at the target. Only then is the media scanner told
                // about it, so that galleries list the image.
                final boolean saved = saveFile != null && saveFile.exists();
                if (saved) {
                    MediaScannerConnection.scanFile(FavoritesPicturePagerActivity.this, new String[]{path + File.separator + fileName}, null, null);
                }
                dialog.dismiss();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (saved) {
                            Toast.makeText(FavoritesPicturePagerActivity.this, FavoritesPicturePagerActivity.this.getString(R.string.rce_save_picture_at), Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(FavoritesPicturePagerActivity.this, FavoritesPicturePagerActivity.this.getString(R.string.rc_src_file_not_found), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            }

            @Override
            public void onLoadingCancelled(String s, View view) {

            }
        });
    }
}
