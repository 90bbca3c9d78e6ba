/*
 * Previews a GIF full screen from the message in the intent extra "message": a GIF message itself,
 * or a GIF or emotion quoted by a reference message. createApp resolves that content into
 * gifMessage and loads its local file with Glide; a quoted emotion is first downloaded on a worker
 * thread, and gifMessage is set on the main thread once the file exists. A tap closes the screen,
 * and a long press leads through saveGif to a storage-permission request and a copy into public
 * media. EventBus events close the screen when the shown message is deleted or recalled;
 * DestructListener drives a countdown label through a weak reference.
 */
package io.rong.imkit.feature.reference;

import android.Manifest;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cn.rongcloud.BaseNoActionbarActivity;
import cn.rongcloud.common.util.CommStorageUtils;
import cn.rongcloud.common.util.PermissionDialogUtil;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.web.image.down.PermissionCheckUtil;
import cn.rongcloud.widget.NoDoubleClickListener;
import cn.rongcloud.widget.PromptDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.xuexiang.xaop.util.PermissionUtils;

import io.rong.imkit.R;
import io.rong.imkit.message.EmotionMessage;
import io.rong.imkit.message.ReferenceMessage;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.widget.dialog.OptionsPopupDialog;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;
import io.rong.message.GIFMessage;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutionException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ReferenceGIFPreviewActivity extends BaseNoActionbarActivity {
    private static final String TAG = "ReferenceGIFPreviewActivity";
    TextView mCountDownView;
    /**
     * The message from the intent; the delete and recall handlers compare their event ids against
     * its message id.
     */
    Message currentMessage;
    /**
     * Null until content is resolved; for a quoted emotion it stays null until the download
     * finishes, so the long press and save paths check it first.
     */
    private GIFMessage gifMessage;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        setContentView(R.layout.rc_gif_preview);
        mCountDownView = findViewById(R.id.rc_count_down);
        initStatusBarStyleTranspart(findViewById(R.id.rc_main));
        ImageView imageView = findViewById(R.id.rc_gif_preview);
        // When the extra is missing or has no content, the else branch below closes the activity
        // at once.
        currentMessage = getIntent().getParcelableExtra("message");
        // Registered before any check, so even the early-finish path is registered; onDestroy
        // unregisters.
        EventBus.getDefault().register(this);
        if (currentMessage != null && currentMessage.getContent() != null) {
            // For a reference message the quoted content, not the message itself, decides what is
            // shown; other quoted types leave gifMessage null and the preview empty.
            if (currentMessage.getContent() instanceof ReferenceMessage) {
                ReferenceMessage referenceMessage =
                        (ReferenceMessage) currentMessage.getContent();
                // A quoted GIF already has its own local URI and is loaded below together with the
                // direct case.
                if (referenceMessage.getReferenceContent() instanceof GIFMessage) {
                    gifMessage = (GIFMessage) referenceMessage.getReferenceContent();
                } else if (referenceMessage.getReferenceContent() instanceof EmotionMessage) {
                    EmotionMessage emotionMessage =
                            (EmotionMessage) referenceMessage.getReferenceContent();
                    // downloadOnly sizes the download from the emotion's own width and height.
                    // get() blocks until the file is ready, so it waits on a worker thread, and
                    // the file is shown on the main thread once it is there.
                    FutureTarget<File> simpleTarget =
                            Glide.with(getBaseContext())
                                    .load(emotionMessage.getUrl())
                                    .downloadOnly(
                                            emotionMessage.getWidth(), emotionMessage.getHeight());
                    // A failed or interrupted download leaves the preview empty.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            File file;
                            try {
                                file = simpleTarget.get();
                            } catch (ExecutionException e) {
                                e.printStackTrace();
                                return;
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                return;
                            }
                            // View loading and the gifMessage write both happen on the main
                            // thread, where createApp and the click handlers also run.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Glide.with throws for a destroyed activity, so a download
                                    // that finishes after the screen closed is dropped.
                                    if (isDestroyed()) {
                                        return;
                                    }
                                    // Uri.parse on a bare absolute path gives a URI without scheme
                                    // whose getPath() returns that same path, which is how saveGif
                                    // finds the file again.
                                    gifMessage = GIFMessage.obtain(Uri.parse(file.getAbsolutePath()));
                                    Glide.with(ReferenceGIFPreviewActivity.this)
                                            .asGif()
                                            .load(file.getPath())
                                            .into(imageView);
                                }
                            });
                        }
                    }).start();
                }
            } else if (currentMessage.getContent() instanceof GIFMessage) {
                // A GIF message shown directly, not quoted.
                gifMessage = (GIFMessage) currentMessage.getContent();
            }
            imageView.setOnLongClickListener(
                    new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // Messages flagged as destruct get no save option, and an emotion
                            // still downloading has nothing to save yet.
                            if (gifMessage != null && !gifMessage.isDestruct()) {
                                saveGif(gifMessage);
                            }
                            return false;
                        }
                    });
            // A tap leaves fullscreen mode and closes the preview.
            imageView.setOnClickListener(
                    new NoDoubleClickListener() {
                        @Override
                        public void onNoDoubleClick(View v) {
                            Window window = getWindow();
                            if (window != null) {
                                // 退出全屏
                                window.setFlags(
                                        WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                                        WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                            }
                            finish();
                        }
                    });
            // With no local URI, nothing is loaded and the view stays empty. An emotion still
            // downloading is loaded once it is there.
            if (gifMessage != null && gifMessage.getLocalUri() != null) {
                // The listener returns false from both callbacks, so it handles nothing itself and
                // Glide puts the GIF or its failure state on the view as usual.
                Glide.with(this)
                        .asGif()
                        .addListener(
                                new RequestListener<GifDrawable>() {
                                    @Override
                                    public boolean onLoadFailed(
                                            GlideException e,
                                            Object model,
                                            Target<GifDrawable> target,
                                            boolean isFirstResource) {
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(
                                            GifDrawable resource,
                                            Object model,
                                            Target<GifDrawable> target,
                                            DataSource dataSource,
                                            boolean isFirstResource) {
                                        return false;
                                    }
                                })
                        .load(gifMessage.getLocalUri().getPath())
                        .into(imageView);
            }
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
        } else {
            // Without a message or its content there is nothing to preview.
            finish();
        }
    }

    /**
     * Shows a one-item save dialog only when the message has a local URI pointing at an existing
     * file; otherwise a long press does nothing.
     */
    private void saveGif(GIFMessage message) {
        if (message.getLocalUri() != null) {
            String fileUri = message.getLocalUri().getPath();
            File file = new File(fileUri);
            if (file.exists()) {
                OptionsPopupDialog dialog =
                        OptionsPopupDialog.newInstance(
                                this, new String[] {getString(R.string.rc_save_picture)});
                dialog.setOptionsPopupDialogListener(
                        new OptionsPopupDialog.OnOptionsItemClickedListener() {
                            @Override
                            public void onOptionsItemClicked(int which) {
                                // Index 0 is the only option the dialog offers, save picture.
                                if (which == 0) {
                                    // Read and write storage are requested together; the save runs
                                    // only from onGranted.
                                    String[] permissions =
                                            new String[] {
                                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                            };
                                    // 适配权限
                                    PermissionUtils.permission(permissions)
                                            .callback(
                                                    new PermissionUtils.SimpleCallback() {
                                                        @Override
                                                        public void onGranted() {
                                                            // Copies the file into the public media folder as an
                                                            // image; a false result is reported with the
                                                            // file-not-found message.
                                                            boolean isImage =
                                                                    CommStorageUtils
                                                                            .saveMediaToPublicDir(
                                                                                    getApplicationContext(),
                                                                                    file,
                                                                                    "image");

                                                            if (isImage) {
                                                                ToastUtil.showToast(
                                                                        cn.rongcloud.common.R.string
                                                                                .comm_text_save_success);
                                                            } else {
                                                                ToastUtil.showToast(
                                                                        getString(
                                                                                R.string
                                                                                        .rc_src_file_not_found));
                                                            }
                                                        }

                                                        @Override
                                                        public void onDenied() {
                                                            // Denial shows the storage dialog and skips the
                                                            // save.
                                                            PermissionDialogUtil
                                                                    .showStorageDialog(
                                                                            ReferenceGIFPreviewActivity
                                                                                    .this,
                                                                            null);
                                                        }
                                                    })
                                            .request();
                                    // This check runs right after request() returns rather than
                                    // inside a callback, so whenever the permissions are still
                                    // missing at that moment the storage tips show in addition to
                                    // the request.
                                    if (!PermissionCheckUtil.checkPermissions(
                                            ReferenceGIFPreviewActivity.this, permissions)) {
                                        PermissionDialogUtil.showStorageTips(
                                                ReferenceGIFPreviewActivity.this);
                                    }
                                }
                            }
                        });
                dialog.show();
            }
        }
    }

    /**
     * Closes the preview when the deleted ids include the current message's id; the loop stops at
     * the first match, and a null id list is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.MessageDeleteEvent event) {
        if (event.getMessageIds() != null && currentMessage != null) {
            for (Integer i : event.getMessageIds()) {
                boolean isCurrentMsgDelete = i == currentMessage.getMessageId();
                if (isCurrentMsgDelete) {
                    this.finish();
                    break;
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in createApp so the bus keeps no reference to a destroyed
        // activity.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.RemoteMessageRecallEvent event) {
        // Only a recall of the shown message reacts; recalls of other messages are ignored.
        if (currentMessage != null && currentMessage.getMessageId() == event.getMessageId()) {
            PromptDialog promptDialog =
                    new PromptDialog(this, "", this.getString(R.string.rc_recall_success));
            promptDialog.setPromptButtonClickedListener(
                    new PromptDialog.OnPromptButtonClickedListener() {
                        @Override
                        public void onPositiveButtonClicked() {
                            finish();
                        }

                        @Override
                        public void onNegativeButtonClicked() {}
                    });
            // Not cancelable, so back or an outside tap cannot dismiss it; the positive button
            // closes the preview and the negative one does nothing.
            promptDialog.setCancelable(false);
            promptDialog.show();
        }
    }

    /**
     * Countdown callbacks whose message id differs from the one given at construction are ignored;
     * matching ones show or hide the label.
     */
    private static class DestructListener implements RongIMClient.DestructCountDownTimerListener {
        /**
         * Weakly held so this listener does not keep the label, or the screen holding it, alive;
         * once the view is collected the callbacks do nothing.
         */
        private WeakReference<TextView> mCountDownView;
        private String mMessageId;

        public DestructListener(TextView pCountDownView, String pMessageId) {
            mCountDownView = new WeakReference<>(pCountDownView);
            mMessageId = pMessageId;
        }

        /**
         * 倒计时期间回调
         *
         * @param millisUntilFinished 剩余时间
         * @param messageId           message id
         */
        @Override
        public void onTick(long millisUntilFinished, String messageId) {
            if (mMessageId.equals(messageId)) {
                TextView textView = mCountDownView.get();
                if (textView != null) {
                    textView.setVisibility(View.VISIBLE);
                    // Math.max keeps the shown value at least 1, so a tick reporting 0 displays 1;
                    // millisUntilFinished is otherwise shown as given, not converted.
                    textView.setText(String.valueOf(Math.max(millisUntilFinished, 1)));
                }
            }
        }

        /**
         * 倒计时停止时回调
         *
         * @param messageId message id
         */
        @Override
        public void onStop(String messageId) {
            if (mMessageId.equals(messageId)) {
                TextView textView = mCountDownView.get();
                if (textView != null) {
                    // GONE hides the label and frees its space once the countdown stops.
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }
}
