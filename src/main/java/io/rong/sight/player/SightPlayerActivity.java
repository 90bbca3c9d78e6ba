/*
 * Shows one short video full screen and downloads it first when no local copy exists. onCreate
 * takes the content from the extras, falling back to the message's own content, and builds a black
 * frame stacking the player, a centred progress bar and a hidden failure text. It then calls play
 * or download. Download callbacks move their view changes to the main thread, and the downloading
 * flag they clear lets onDestroy cancel a download still running. The player reports back through
 * the EasyVideoCallback methods: an error shows the failure text, and the close or sight-list
 * request finishes the screen.
 */
package io.rong.sight.player;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;
import io.rong.message.SightMessage;
import io.rong.sight.R;
import io.rong.sight.util.SightUtils;

/**
 * Plays one short video full screen. Extras: "SightMessage" (the content), "Message" (the message
 * it belongs to, used to download the video when it is not on the device yet), "Progress" (the
 * download progress already reached, in percent) and "fromSightListImageVisible" (whether the
 * sight-list button shows; the list is the screen this player was opened from, so the button
 * returns to it). The close button closes the player; a failed download or playback shows the
 * failure text.
 */
public class SightPlayerActivity extends FragmentActivity implements EasyVideoCallback {

    private EasyVideoPlayer player;
    private ProgressBar progressBar;
    private TextView failedText;
    private Message message;
    private SightMessage sightMessage;
    /**
     * Set just before the download starts and cleared by success, error or cancel; onDestroy
     * cancels only while it is still true.
     */
    private boolean downloading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sightMessage = getIntent().getParcelableExtra("SightMessage");
        message = getIntent().getParcelableExtra("Message");
        // The instanceof check keeps a message holding other content from being cast, so that case
        // ends in finish below.
        if (sightMessage == null && message != null && message.getContent() instanceof SightMessage) {
            sightMessage = (SightMessage) message.getContent();
        }
        // Finishing here returns before any view is built, so player stays null; onPause and
        // onDestroy check for that.
        if (sightMessage == null) {
            finish();
            return;
        }

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        player = new EasyVideoPlayer(this);
        player.setCallback(this);
        boolean listVisible = getIntent().getBooleanExtra("fromSightListImageVisible", false);
        player.getImageViewSightList().setVisibility(listVisible ? View.VISIBLE : View.GONE);
        root.addView(player, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The horizontal style draws a determinate bar, so it can start at the progress already
        // reached, e.g. 40 of 100 when the extra is 40.
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setProgress(getIntent().getIntExtra("Progress", 0));
        // 160 dp converted to pixels, e.g. density 2.0 gives 320 px.
        int width = Math.round(160 * getResources().getDisplayMetrics().density);
        root.addView(progressBar, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        failedText = new TextView(this);
        failedText.setTextColor(Color.WHITE);
        failedText.setText(R.string.qf_txt_download_failed);
        failedText.setVisibility(View.GONE);
        root.addView(failedText, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);

        // The local copy counts only if its file path or file uri names an existing file, or its
        // content uri opens.
        if (SightUtils.isSightDownloaded(this, sightMessage)) {
            play();
        } else {
            download();
        }
    }

    private void play() {
        progressBar.setVisibility(View.GONE);
        failedText.setVisibility(View.GONE);
        player.setVisibility(View.VISIBLE);
        player.setSource(sightMessage.getLocalPath());
    }

    private void download() {
        // Without the message there is nothing to download from, so the failure text shows at
        // once.
        if (message == null) {
            showFailed();
            return;
        }
        // Gives the message the sight content when it carries none, so the download gets a message
        // that holds it.
        if (message.getContent() == null) {
            message.setContent(sightMessage);
        }
        // The player stays hidden while the bar shows, until play makes it visible.
        player.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        downloading = true;
        RongIMClient.getInstance().downloadMediaMessage(message, new IRongCallback.IDownloadMediaMessageCallback() {
            @Override
            public void onSuccess(Message downloaded) {
                // The view changes run through runOnUiThread, so they reach the main thread even
                // when the callback arrives on another thread.
                runOnUiThread(() -> {
                    downloading = false;
                    // A screen already closing does not start playback.
                    if (isFinishing()) {
                        return;
                    }
                    // The downloaded message's content carries the new local path that play reads;
                    // other content keeps the old sight.
                    if (downloaded.getContent() instanceof SightMessage) {
                        sightMessage = (SightMessage) downloaded.getContent();
                    }
                    play();
                });
            }

            @Override
            public void onProgress(Message downloading, int progress) {
                runOnUiThread(() -> progressBar.setProgress(progress));
            }

            @Override
            public void onError(Message failed, RongIMClient.ErrorCode code) {
                runOnUiThread(() -> {
                    downloading = false;
                    showFailed();
                });
            }

            @Override
            public void onCanceled(Message canceled) {
                // Only the flag changes, so nothing is posted to the main thread and no view is
                // touched.
                downloading = false;
            }
        });
    }

    private void showFailed() {
        progressBar.setVisibility(View.GONE);
        failedText.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (player != null) {
            player.pause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels only a download still running; a finished or failed one has already cleared the
        // flag.
        if (downloading && message != null) {
            RongIMClient.getInstance().cancelDownloadMediaMessage(message, null);
        }
        if (player != null) {
            player.release();
        }
    }

    @Override
    public void onStarted(EasyVideoPlayer player) {
    }

    @Override
    public void onPaused(EasyVideoPlayer player) {
    }

    @Override
    public void onPreparing(EasyVideoPlayer player) {
    }

    @Override
    public void onPrepared(EasyVideoPlayer player) {
    }

    @Override
    public void onBuffering(int percent) {
    }

    @Override
    public void onError(EasyVideoPlayer player, Exception e) {
        // Playback failures show the same text as download failures.
        showFailed();
    }

    @Override
    public void onCompletion(EasyVideoPlayer player) {
    }

    @Override
    public void onSightListRequest() {
        finish();
    }

    @Override
    public void onClose() {
        finish();
    }
}
