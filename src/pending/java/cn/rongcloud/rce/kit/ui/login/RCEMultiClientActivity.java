/*
 * Shows a screen whose single action asks DevicesManagerTask to unlock a device lock. It first
 * checks that the network is available. On success it shows a toast, calls the static refresh
 * listener if one is set, and closes itself.
 */
package cn.rongcloud.rce.kit.ui.login;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import io.rong.imkit.rcelib.BooleanResultCallback;
import io.rong.imkit.rcelib.DevicesManagerTask;
import io.rong.imkit.RceErrorCode;
import io.rong.imkit.rcelib.utils.Utils;
public class RCEMultiClientActivity extends BaseActivity {

    private Context context;
    /**
     * Static, so it is shared by all instances and keeps its listener after this activity is gone,
     * until setRCEMultiClientRefreshListener replaces it.
     */
    public static RCEMultiClientRefreshListener mListener;


    public interface RCEMultiClientRefreshListener {
        void refresh();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_more_devices_lock);
        context = this;
        TextView viewById = findViewById(R.id.unlock);
        viewById.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a network the request is not sent; only a connection-dropped toast
                // appears.
                if (Utils.isNetWorkAvailable(context)) {
                    DevicesManagerTask.getInstance().setComputerUnLock(new BooleanResultCallback() {
                        @Override
                        public void onTrueOnUiThread() {
                            Toast.makeText(context, R.string.rce_unlock_success, Toast.LENGTH_SHORT).show();
                            if (mListener != null) {
                                mListener.refresh();
                            }
                            RCEMultiClientActivity.this.finish();
                        }

                        @Override
                        public void onFalseOnUiThread(RceErrorCode code) {
                            // Failure is left to the base callback's handling, and the screen
                            // stays open for another attempt.
                            super.onFalseOnUiThread(code);
                        }
                    });
                } else {
                    Toast.makeText(context, R.string.rce_connection_dropped, Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        // Sets the action bar title and hides its option button.
        actionBar.setTitle(getString(R.string.rce_more_manager_close));
        actionBar.setOptionVisible(View.GONE);
    }

    public static void setRCEMultiClientRefreshListener(RCEMultiClientRefreshListener listener) {
        mListener = listener;
    }
}
