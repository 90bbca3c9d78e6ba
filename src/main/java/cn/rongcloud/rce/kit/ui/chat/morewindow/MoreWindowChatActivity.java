/*
 * Transparent host activity that marks the shared more-window state as open for its whole lifetime
 * and shows a bottom-sheet chat fragment 500 ms after creation. If fragment state is already saved
 * when the delay ends, the show is deferred to onPostResume. The pending callback is removed on
 * destroy.
 */
package cn.rongcloud.rce.kit.ui.chat.morewindow;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.FragmentActivity;

import cn.rongcloud.rce.kit.R;

import io.rong.imkit.notification.MoreWindowManager;

public class MoreWindowChatActivity extends FragmentActivity {
    private BottomSheetChatFragment bottomSheetChatFragment;
    private Handler handler;
    private Runnable showDialogRunnable;
    private boolean pendingShowDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MoreWindowManager.getInstance().setMoreWindowOpen(true);
        // The portrait lock and the transparent theme are applied on every API level except 26
        // (O).
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setTheme(R.style.AllTranspartActivity);
        }
        handler = new Handler();
        showDialogRunnable = new Runnable() {
            @Override
            public void run() {
                // Showing a DialogFragment after state is saved throws IllegalStateException, so
                // the show waits for onPostResume instead.
                if (getSupportFragmentManager().isStateSaved()) {
                    pendingShowDialog = true;
                    return;
                }
                showDialog();
            }
        };
        handler.postDelayed(showDialogRunnable, 500);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (pendingShowDialog) {
            pendingShowDialog = false;
            showDialog();
        }
    }

    private void showDialog() {
        bottomSheetChatFragment = BottomSheetChatFragment.newInstance();
        bottomSheetChatFragment.show(getSupportFragmentManager(), "BottomSheetChatFragment");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the callback stops a destroy within the 500 ms delay from later showing the
        // dialog on a finished activity.
        handler.removeCallbacks(showDialogRunnable);
        MoreWindowManager.getInstance().setMoreWindowOpen(false);
    }
}
