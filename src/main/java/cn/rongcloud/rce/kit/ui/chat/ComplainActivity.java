/*
 * Submitting only sends the text: the outcome arrives later on EventBus as a UserComplainEvent,
 * which onEventMainThread turns into a toast and, on success, closes the screen. The subscription
 * is made in createApp and dropped in onDestroy.
 */
package cn.rongcloud.rce.kit.ui.chat;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.annotation.Nullable;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.widget.NoDoubleClickListener;

import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.rcelib.UserTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Complaint from a chat's settings: the text typed is submitted to the server; the screen closes
 * once the server has taken it.
 */
public class ComplainActivity extends BaseActivity {

    private EditText etContent;

    public static void startActivity(Context context) {
        context.startActivity(new Intent(context, ComplainActivity.class));
    }

    @Override
    protected void createApp(@Nullable Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        setContentView(R.layout.rce_activity_complain);
        etContent = findViewById(R.id.et_complain_content);
        findViewById(R.id.btn_complain_submit).setOnClickListener((NoDoubleClickListener) v -> {
            // Trimming makes whitespace-only input count as empty, so it shows the toast instead
            // of being sent.
            String content = etContent.getText().toString().trim();
            if (TextUtils.isEmpty(content)) {
                ToastUtil.showToast(R.string.rce_complain_content_empty);
                return;
            }
            // Nothing is returned here; success or failure is reported only through the event.
            UserTask.getInstance().submitUserComplain(content);
        });
        // The user can only tap submit after createApp returns, so registering here still comes
        // before any reply can arrive.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        actionBar.setTitle(R.string.res_label_complain);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RouterEvent.UserComplainEvent event) {
        if (event.isSuccess) {
            ToastUtil.showToast(R.string.rce_complain_submitted);
            finish();
        } else {
            ToastUtil.showToast(R.string.rce_complain_failed);
        }
    }

    @Override
    protected void onDestroy() {
        // Matches the register call in createApp; otherwise the bus keeps this destroyed activity
        // and still delivers events to it.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
