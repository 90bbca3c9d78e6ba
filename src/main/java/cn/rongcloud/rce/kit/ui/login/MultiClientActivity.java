/*
 * Shows a lock screen for the other signed-in client with a single unlock action. A tap checks the
 * network, then asks this screen's own MoreDevicesViewModel to unlock. When the lock LiveData
 * turns false, it shows a success toast, notifies the static refresh listener that
 * MoreDevicesManagerActivity registers, and closes. Each activity gets its own ViewModel from
 * ViewModelProvider, so between these two screens the static listener is the only link.
 */
package cn.rongcloud.rce.kit.ui.login;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.net.client.ErrorCodeResult;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.provider.ProviderConfig;
import cn.rongcloud.rce.kit.ui.login.viewmodel.MoreDevicesViewModel;
import cn.rongcloud.widget.NoDoubleClickListener;

import io.rong.imkit.rcelib.utils.Utils;

public class MultiClientActivity extends BaseActivity {

    private MoreDevicesViewModel moreDevicesViewModel;
    private Context context;
    /**
     * Static so another activity can register before this one exists. It holds at most one
     * listener, and each new registration replaces the previous one.
     */
    public static RCEMultiClientRefreshListener mListener;
    @Override
    protected void createApp(Bundle savedInstanceState) {
        setContentView(R.layout.rce_activity_more_devices_lock);
        context = this;
        TextView unLockPcTextview = findViewById(R.id.unlock);
        unLockPcTextview.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Checks the device network before sending the unlock request. Without a
                // connection only a toast shows and no request goes out.
                if (Utils.isNetWorkAvailable(context)) {
                    moreDevicesViewModel.setComputerUnLock();
                } else {
                    Toast.makeText(context, R.string.rce_connection_dropped, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void initViewModel() {
        moreDevicesViewModel = new ViewModelProvider(this, (new ViewModelProvider.AndroidViewModelFactory(BaseApplication.application))).get(MoreDevicesViewModel.class);
        moreDevicesViewModel.getLoadingLiveData().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                if (aBoolean) {
                    showLoading();
                } else {
                    cancelLoading();
                }
            }
        });
        moreDevicesViewModel.getToastLiveData().observe(this, new Observer<ErrorCodeResult>() {
            @Override
            public void onChanged(ErrorCodeResult errorCodeResult) {
                ToastUtil.showToast(ProviderConfig.getReminderMessage(MultiClientActivity.this,errorCodeResult));
            }
        });
        moreDevicesViewModel.getLockLiveData().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                // Only a false value acts. The listener is called before finish so the other
                // screen resets its lock switch, while true leaves this screen open.
                if (!aBoolean) {
                    ToastUtil.showToast(R.string.rce_unlock_success);
                    if (mListener != null){
                        mListener.refresh();
                    }
                    finish();
                    overridePendingTransition(cn.rongcloud.common.R.anim.dialog_right_in, cn.rongcloud.common.R.anim.dialog_right_out);
                }
            }
        });
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        actionBar.setMiddleTitle(getString(R.string.rce_lock_pc));
        actionBar.setBackDrawable(ContextCompat.getDrawable(this, R.drawable.comm_ic_opt_close));
        actionBar.setOptionVisible(View.GONE);
    }

    /**
     * Pass null to unregister, as MoreDevicesManagerActivity does in onDestroy.
     */
    public static void setRCEMultiClientRefreshListener(RCEMultiClientRefreshListener listener){
        mListener = listener;
    }

    public interface RCEMultiClientRefreshListener{
        void refresh();
    }
}
