/*
 * Lets the user pick one server address from the stored list, add or edit entries in
 * ServerAddActivity, and apply a new choice by restarting the app. The radio pick lives only in
 * memory (serverConfigBeanList, chooseUrl, isContainChecked) until it is applied; defConfigBean
 * remembers the entry that was checked when the screen opened. Back, the toolbar back and the save
 * button all run checkStatus. An unchanged choice just finishes; a new one is probed with
 * requestConfigurationAll, and on confirmation the list is saved, the IM app key is switched if
 * the server reports success, and the process restarts through SplashActivity.
 */
package cn.rongcloud.rce.kit.ui.serverconfig;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.RceApp;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.SplashActivity;
import cn.rongcloud.rce.kit.ui.serverconfig.bean.ConfigurationAllBean;
import cn.rongcloud.rce.kit.ui.serverconfig.bean.ServerConfigBean;
import cn.rongcloud.rce.kit.ui.serverconfig.helper.ServerConfigHelper;
import io.rong.imkit.rcelib.TaskManager;
import cn.rongcloud.common.util.log.SLog;
import io.rong.imkit.RceErrorCode;
import com.google.gson.Gson;

import io.rong.imlib.RongIMClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import okhttp3.Response;

public class ServerConfigActivity extends BaseActivity {
    private RecyclerView serverList;
    private ServerConfigListAdapter serverConfigListAdapter;
    private Button saveConfig;
    /**
     * Same list instance the adapter holds; it is cleared and refilled in place, and it is the
     * list persisted when a choice is applied.
     */
    private List<ServerConfigBean> serverConfigBeanList;
    /**
     * Entry checked in storage at creation, set only by loadingData(true), so later reloads never
     * move the baseline that checkStatus compares against.
     */
    private ServerConfigBean defConfigBean;
    /**
     * Currently selected address, or empty when no entry is checked.
     */
    private String chooseUrl = "";
    private boolean isContainChecked = false;
    private Gson gson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_server_config);
        initView();
        serverConfigBeanList = new ArrayList<>();
        gson = new Gson();
        serverConfigListAdapter = new ServerConfigListAdapter(this, serverConfigBeanList);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        serverList.setLayoutManager(layoutManager);
        serverList.setAdapter(serverConfigListAdapter);
        serverConfigListAdapter.setCallClick(new ServerConfigListAdapter.CallClick() {
            @Override
            public void onClickRadio(String address) {
                if (chooseUrl.equals(address))
                    return;
                // Rebuilds the list from storage and checks the tapped address, matched ignoring
                // case. Nothing is saved here; the pick is persisted only when applied in
                // switchAppKeyOnBgThread.
                List<ServerConfigBean> serverListByCache = ServerConfigHelper.getServerListByCache(ServerConfigActivity.this);
                serverConfigBeanList.clear();
                serverConfigBeanList.addAll(serverListByCache);
                for (int i = 0; i < serverConfigBeanList.size(); i++) {
                    ServerConfigBean serverConfigBean = serverConfigBeanList.get(i);
                    serverConfigBean.setCheck(serverConfigBean.getAddress().equalsIgnoreCase(address));
                }
                chooseUrl = address;
                serverConfigListAdapter.setData(serverConfigBeanList);
                isContainChecked = true;
            }

            @Override
            public void onClickItem(ServerConfigBean serverConfigBean) {
                Intent intent = new Intent(ServerConfigActivity.this, ServerAddActivity.class);
                intent.putExtra("serverConfig", serverConfigBean);
                // Request code 777 marks an edit; onActivityResult reloads on RESULT_OK.
                startActivityForResult(intent, 777);
            }
        });
        loadingData(true);
    }

    /**
     * Reloads from storage, sorts newest first by getAddressAddTemp and saves that order back. The
     * last checked entry becomes chooseUrl, and also defConfigBean when isForceChooseCur is true;
     * with no stored list, the fields keep their values. Because onResume calls this, returning
     * from ServerAddActivity replaces an unapplied radio pick with the stored selection.
     */
    private void loadingData(boolean isForceChooseCur) {
        List<ServerConfigBean> serverListByCache = ServerConfigHelper.getServerListByCache(ServerConfigActivity.this);
        if (serverListByCache != null) {
            boolean isHasCheck = false;
            serverConfigBeanList.clear();
            serverConfigBeanList.addAll(serverListByCache);
            //按添加时间倒序排列，新添加的放在前面。
            Collections.sort(serverConfigBeanList, new Comparator<ServerConfigBean>() {

                @Override
                public int compare(ServerConfigBean o1, ServerConfigBean o2) {
                    if (o1.getAddressAddTemp() > o2.getAddressAddTemp()) {
                        return -1;
                    } else if (o1.getAddressAddTemp() < o2.getAddressAddTemp()) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });
            ServerConfigHelper.cacheList(ServerConfigActivity.this, serverConfigBeanList);
            for (ServerConfigBean curBean : serverConfigBeanList) {
                if (curBean.isCheck()) {
                    if (isForceChooseCur) {
                        defConfigBean = curBean;
                    }
                    isHasCheck = true;
                    chooseUrl = curBean.getAddress();
                }
            }
            // With no checked entry stored, chooseUrl is cleared so an old pick cannot be applied.
            if (!isHasCheck) {
                chooseUrl = "";
            }
            isContainChecked = isHasCheck;
            serverConfigListAdapter.setData(serverConfigBeanList);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadingData(false);
    }

    @Override
    public void onBackClick() {
        checkStatus();
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        actionBar.setRightTextViewValue(getString(R.string.server_add_to));
        actionBar.setOptionVisible(View.GONE);
        actionBar.setMiddleTitle(getString(R.string.server_title));
        actionBar.getRightTextViewVisible().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ServerConfigActivity.this, ServerAddActivity.class);
                // Request code 666 marks an add.
                startActivityForResult(intent, 666);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 666) {
                loadingData(false);
            } else if (requestCode == 777) {
                loadingData(false);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is routed to checkStatus without calling super, so the activity closes only through
        // finish() there.
        if (KeyEvent.KEYCODE_BACK == event.getKeyCode()) {
            checkStatus();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private void checkStatus() {
        // Finishes only when a selection exists and exactly equals the address checked at
        // creation. For example, if A was checked on open and the user picks B, isContainChecked
        // is true but B differs from A, so the probe runs. With no selection, a dialog whose
        // buttons only dismiss it keeps the user on this screen.
        if (isContainChecked && defConfigBean != null && defConfigBean.getAddress().equals(chooseUrl)) {
            //进行返回
            finish();
        } else {
            //弹框提示
            if (isContainChecked) {
                showConfirmReStartAppDialog();
            } else {
                showNoChooseDialog();
            }
        }
    }

    private void showNoChooseDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.server_address_no_null);
        builder.setPositiveButton(R.string.confirm, null);
        builder.setNegativeButton(R.string.cancel, null);
        builder.show();
    }

    private void showConfirmReStartAppDialog() {
        // Probes chooseUrl before offering a restart; onSuccess arrives on the UI thread, so the
        // dialog is built directly. The cancel button, a dismissed dialog and a non-2xx status
        // never read the body, so each closes the response on the background handler.
        ServerConfigHelper.requestConfigurationAll(chooseUrl, new ServerConfigHelper.CallBackConfigurationAllResult() {
            @Override
            public void onSuccess(Response response) {
                if (response.isSuccessful()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ServerConfigActivity.this);
                    builder.setTitle(R.string.server_apply_need_restart);
                    builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            long saveUrl_temp = System.currentTimeMillis();
                            SLog.i("Teams-Log", TAG, "saveUrl:" + chooseUrl + "_temp:" + saveUrl_temp);
                            switchAppKeyOnBgThread(response);
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            closeResponseOnBgThread(response);
                        }
                    });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            closeResponseOnBgThread(response);
                        }
                    });
                    builder.show();
                } else {
                    closeResponseOnBgThread(response);
                    Toast.makeText(ServerConfigActivity.this, getString(R.string.server_invalid_url) + response.code(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(Exception e) {
                // onError comes from OkHttp's callback thread, so the toast is moved to the UI
                // thread.
                ServerConfigActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ServerConfigActivity.this, getString(R.string.server_address_get_error) + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Reads the body off the UI thread, because string() does network I/O and consumes the
     * response. The app key comes from result.features.im.app_key only when the returned code
     * equals RceErrorCode.SUCCESS; otherwise the list is still saved and the app restarts without
     * switching keys. Saving the in-memory list is what persists the radio pick, and a failed
     * commit shows a toast and stops before the restart.
     */
    private void switchAppKeyOnBgThread(Response response) {
        TaskManager.getInstance().getBgHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    Gson gson = new Gson();
                    String toJson = response.body().string();
                    Log.e(TAG, "onClick: " + toJson);
                    ConfigurationAllBean configurationAllBean = gson.fromJson(toJson, ConfigurationAllBean.class);
                    boolean isSwitch = configurationAllBean.getCode() == RceErrorCode.SUCCESS.getValue();
                    String appKey = isSwitch ? configurationAllBean.getResult().getFeatures().getIm().getApp_key() : null;
                    boolean isOk = ServerConfigHelper.cacheList(ServerConfigActivity.this, serverConfigBeanList);
                    if (!isOk) {
                        ServerConfigActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(ServerConfigActivity.this, R.string.server_setting_failed, Toast.LENGTH_SHORT).show();
                            }
                        });
                        return;
                    }
                    if (isSwitch) {
                        RongIMClient.getInstance().switchAppKey(appKey);
                    }
                    startLoadingOnMainThread();
                } catch (Exception e) {
                    Toast.makeText(ServerConfigActivity.this, "数据转换异常：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows a loading indicator for 2 seconds, ignoring the ticks. It then starts SplashActivity
     * from the application context, which requires FLAG_ACTIVITY_NEW_TASK, and kills this process
     * so the app starts over with the saved server and app key.
     */
    private void startLoadingOnMainThread() {
        TaskManager.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                showLoading();
                new CountDownTimer(2000, 1000) {

                    @Override
                    public void onTick(long l) {
                    }

                    @Override
                    public void onFinish() {
                        cancelLoading();
                        Intent intent = new Intent(RceApp.getContext(), SplashActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        RceApp.getContext().startActivity(intent);
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }.start();

            }
        });
    }

    /**
     * Releases a response whose body will not be read, with the close posted to the background
     * handler to keep it off the UI thread.
     */
    private void closeResponseOnBgThread(final Response response) {
        TaskManager.getInstance().getBgHandler().post(new Runnable() {
            @Override
            public void run() {
                response.close();
            }
        });
    }

    private void initView() {
        serverList = findViewById(R.id.server_list);
        saveConfig = findViewById(R.id.server_save);
        // The save button runs the same check as back, so saving and leaving are one action.
        saveConfig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkStatus();
            }
        });
    }
}
