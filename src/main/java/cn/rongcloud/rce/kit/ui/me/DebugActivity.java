/*
 * Builds a developer screen that lists debug actions in a RecyclerView. Each row is an ItemUI that
 * holds a title, a view type and either an Action or a switch listener. A row tap goes from
 * DebugAdapter's no-double-click handler through mListener to that row's Action. Several actions
 * export logs or copies of the app and SDK databases, wrap the zip in a FileMessage kept in a
 * field, and open a conversation selector; onActivityResult later sends that stored message to
 * each chosen private or group target. Other rows toggle the debug terminal, open info dialogs or
 * pickers, disconnect or reconnect IM, and drive FTSManager to build or fill a full-text index
 * beside the SDK database.
 */
package cn.rongcloud.rce.kit.ui.me;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.cache.TeamsCacheUtil;
import cn.rongcloud.common.env.EnvResolver;
import cn.rongcloud.common.manager.CacheManager;
import cn.rongcloud.common.manager.ThreadManager;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.common.util.debug.DebugUtils;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.picker.organization.PickedStaffListActivity;
import cn.rongcloud.picker.portal.ContactMultiPickActivity;
import cn.rongcloud.picker.portal.ContactSinglePickActivity;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.debug.InformationDialog;
import cn.rongcloud.rce.kit.debug.TestDelta;
import cn.rongcloud.select.SelectConversationActivity;
import cn.rongcloud.widget.NoDoubleClickListener;
import cn.rongcloud.widget.SwitchButton;
import cn.rongcloud.widget.dialog.BottomMenuDialogNew;

import com.brivario.SKDB2.FTSManager;
import com.brivario.SKDB2.FTSMessage;
import com.brivario.SKDB2.MigrationPerformanceMode;
import com.brivario.SKDB2.ProgressCallback;
import com.brivario.password.utils.PwdUtils;
import com.brivario.teamslib.extension.markwon.MarkdownUtil;
import com.brivario.teamslib.pay.PayManager;

import io.rong.common.FileUtils;
import io.rong.imkit.RongIM;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.utils.log.LogManager;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.FileMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * mData is shared by the adapter and the click listener, and an adapter position is used directly
 * as an index into it. Rows are therefore added only in initData, before the adapter is attached,
 * so positions and list indexes always agree.
 */
public class DebugActivity extends BaseActivity
{

    /**
     * Filled lazily from the cached app key the first time getOriginSdkDBFile finds it empty, then
     * reused for every later SDK path. If the cached key is also empty, the field stays empty and
     * is fetched again on the next call.
     */
    private String appKey;

    /**
     * mData is filled before the adapter is attached, so the first layout already sees every row.
     * mActionBar is assigned only in onCreateActionBar, so that callback must have run before this
     * method reaches setTitle.
     */
    @Override protected void createApp(Bundle savedInstanceState)
    {
        setContentView(R.layout.rce_activity_debug);
        mData = new ArrayList<>();
        initData();
        mRecycleView = (RecyclerView) findViewById(R.id.list);
        mRecycleView.setLayoutManager(new LinearLayoutManager(this));
        mRecycleView.setAdapter(new DebugAdapter(mListener));
        mActionBar.setTitle(getResources().getString(R.string.rce_about_debug_info));
        mActionBar.setOptionVisible(View.GONE);

        // The text under the list comes from TestDelta.test1, which is also handed the TextView
        // itself.
        TestDelta test = new TestDelta(getApplicationContext());
        TextView textView = findViewById(R.id.debug_tv);
        textView.setText(test.test1(textView));
    }

    private RecyclerView mRecycleView;
    /**
     * Row models in display order; adapter positions index straight into this list, and the item
     * views store that index as their tag.
     */
    private ArrayList<ItemUI> mData;
    private BaseActivity.ActionBar mActionBar;

    /**
     * View type codes returned by getItemViewType. Both inflate the same layout and differ only in
     * whether the switch is shown.
     */
    private static final int TYPE_SINGLE_TITLE = 0; //单标题
    private static final int TYPE_SWITCH = 1; //开关
    /**
     * File names of the SDK database, the app database and the kit user cache. backupDbFile picks
     * the source folder by matching the name against these constants in a switch.
     */
    private static final String DB_NAME_Lib = "storage.db";
    private static final String DB_NAME_APP = "rce_db";
    private static final String DB_NAME_Kit = "IMKitUserInfoCache";


    private interface OnItemClickListener
    {
        void onItemClick(View view, int position);
    }

    /**
     * Runs the tapped row's Action. Switch rows are built with the listener constructor and have
     * no Action, so a tap on the row body does nothing for them; the switch is handled by its own
     * listener.
     */
    private OnItemClickListener mListener = new OnItemClickListener()
    {
        @Override public void onItemClick(View view, int position)
        {
            Log.i(TAG, "onItemClick position = " + position);
            Action action = mData.get(position).getAction();
            if (action != null)
            {
                action.action();
            }
        }
    };


    /**
     * Keeps the action bar handed in by BaseActivity so createApp can set the title and hide the
     * option button.
     */
    @Override public void onCreateActionBar(BaseActivity.ActionBar actionBar)
    {
        super.onCreateActionBar(actionBar);
        this.mActionBar = actionBar;
    }

    /**
     * The adapter registers itself as the click listener of every item view. NoDoubleClickListener
     * filters rapid repeat taps before onNoDoubleClick forwards the row position to the activity's
     * listener.
     */
    class DebugAdapter extends RecyclerView.Adapter<DebugAdapter.ItemHolder> implements NoDoubleClickListener
    {

        private OnItemClickListener mOnItemClickListener;

        public DebugAdapter(OnItemClickListener listener)
        {
            mOnItemClickListener = listener;
        }

        /**
         * An unknown view type would leave both the view and the holder null. initData only ever
         * stores TYPE_SINGLE_TITLE or TYPE_SWITCH, so one of the two cases always applies.
         */
        @Override public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View itemView = null;
            ItemHolder holder = null;
            switch (viewType)
            {
                case TYPE_SWITCH:
                case TYPE_SINGLE_TITLE:
                    itemView = getLayoutInflater().inflate(R.layout.rc_item_debug_text, parent,
                            false);
                    holder = new ItemHolder(itemView);
                    break;
            }

            if (itemView != null)
            {
                itemView.setOnClickListener(this);
            }
            return holder;
        }

        /**
         * Binds the title, then shows or hides the switch according to the row type.
         */
        @Override public void onBindViewHolder(ItemHolder holder, int position)
        {
            int type = getItemViewType(position);
            ItemUI itemUI = mData.get(position);
            holder.title.setText(itemUI.getTitle());
            switch (type)
            {
                case TYPE_SWITCH:
                    {
                        holder.switchButton.setVisibility(View.VISIBLE);
                        holder.switchButton.setChecked(itemUI.getState());
                        // Clearing the listener when checked-change handling is off stops a
                        // recycled holder from keeping the listener of an earlier switch row.
                        if (itemUI.isEnableOnCheckedChange())
                        {
                            holder.switchButton.setOnCheckedChangeListener(itemUI.onCheckedChangeListener);
                        }
                        else
                        {
                            holder.switchButton.setOnCheckedChangeListener(null);
                        }
                        break;
                    }

                case TYPE_SINGLE_TITLE:
                    {
                        holder.switchButton.setVisibility(View.GONE);
                        break;
                    }
            }
            // The position is rewritten on every bind, so a recycled view always reports its
            // current row when onNoDoubleClick casts the tag back to int.
            holder.itemView.setTag(position);
        }

        @Override public int getItemCount()
        {
            return mData.size();
        }

        /**
         * Reads the tag set in onBindViewHolder. For example, a tap on the third row carries tag
         * 2, so mData.get(2)'s Action runs.
         */
        @Override public void onNoDoubleClick(View v)
        {
            if (mOnItemClickListener != null)
            {
                mOnItemClickListener.onItemClick(v, (int) v.getTag());
            }
        }

        @Override public int getItemViewType(int position)
        {
            return mData.get(position).getType();
        }

        /**
         * Looks up the title and switch once per inflated view, so later binds do not search the
         * view tree again.
         */
        class ItemHolder extends RecyclerView.ViewHolder
        {
            TextView title;
            SwitchButton switchButton;
            ImageView imageView;

            public ItemHolder(View itemView)
            {
                super(itemView);
                title = (TextView) itemView.findViewById(R.id.title);
                switchButton = (SwitchButton) itemView.findViewById(R.id.switch_button);
            }
        }
    }

    /**
     * Row model. Plain rows use the Action constructor and switch rows use the listener
     * constructor, so each instance carries only one of the two. state and enableOnCheckedChange
     * both start false, so a switch listener is attached only after
     * setEnableOnCheckedChange(true).
     */
    private class ItemUI
    {
        private String title;
        private int type;
        private boolean state;
        private Action action;
        private boolean enableOnCheckedChange; // 是否监听 开关事件

        private CompoundButton.OnCheckedChangeListener onCheckedChangeListener;

        ItemUI(int titleId, int type, Action action)
        {
            // The title text is resolved once, at construction, from the string resource ID.
            this.title = getResources().getString(titleId);
            this.type = type;
            this.action = action;
        }

        ItemUI(int titleId, int type, CompoundButton.OnCheckedChangeListener listener)
        {
            this.title = getResources().getString(titleId);
            this.type = type;
            this.onCheckedChangeListener = listener;
        }

        public String getTitle()
        {
            return title;
        }

        public int getType()
        {
            return type;
        }

        public boolean getState()
        {
            return state;
        }

        public void setState(boolean isopen)
        {
            this.state = isopen;
        }

        boolean isEnableOnCheckedChange()
        {
            return enableOnCheckedChange;
        }

        void setEnableOnCheckedChange(boolean enableOnCheckedChange)
        {
            this.enableOnCheckedChange = enableOnCheckedChange;
        }

        public void setAction(Action action)
        {
            this.action = action;
        }

        public Action getAction()
        {
            return action;
        }
    }

    /**
     * Moves the call engine whose engineType matches to index 0 of the callEngine array stored
     * under voipCallInfo, swapping it with the old first entry. For [A(1), B(2), C(3)] and
     * engineType 3, the match at i=2 puts C in slot 0 and A in slot 2, giving [C, B, A]. Nothing
     * is written when the match is already first or when no entry matches. A missing or malformed
     * preference throws inside the try and is only printed.
     */
    private void setPreferCallEngineType(int engineType)
    {
        try
        {
            SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("RongNavigation", Context.MODE_PRIVATE);
            String voipCallerInfo = sharedPreferences.getString("voipCallInfo", null);

            JSONObject voipConfig = new JSONObject(voipCallerInfo);
            JSONArray callEngine = voipConfig.getJSONArray("callEngine");

            // The loop visits i == 0 first, so defaultEngine is always set before any later index
            // can use it in the swap.
            JSONObject defaultEngine = null;
            for (int i = 0; i < callEngine.length(); i++)
            {
                JSONObject engineJsonObj = callEngine.getJSONObject(i);
                if (i == 0)
                {
                    defaultEngine = engineJsonObj;
                }

                if (engineJsonObj.optInt("engineType") == engineType)
                {
                    if (i == 0)
                    {
                        return;
                    }

                    // JSONArray.put(index, value) replaces the entry at that index, so these two
                    // calls swap the entries in place.
                    callEngine.put(0, engineJsonObj);
                    callEngine.put(i, defaultEngine);

                    voipConfig.put("callEngine", callEngine);
                    SharedPreferences.Editor edit = getApplicationContext().getSharedPreferences("RongNavigation", Context.MODE_PRIVATE).edit();
                    edit.putString("voipCallInfo", voipConfig.toString());
                    // commit writes the preference synchronously before the method returns.
                    edit.commit();
                    return;
                }
            }
        }
        catch (Exception exp)
        {
            exp.printStackTrace();
        }
    }

    private void backUpDB()
    {
        // Copies the app and SDK databases into the cache folder and passes both copies to
        // LogManager, which exports them as one file. It then shows the output path and offers the
        // file for sending. The kit user cache is not part of this export.
        File outFile = LogManager.getInstance().exportDBFile(new File[] {
                backupDbFile(DB_NAME_APP),
                backupDbFile(DB_NAME_Lib)
        });
        ToastUtil.showToast(String.format(getResources().getString(R.string.rce_about_debug_export_database), outFile.getAbsolutePath()));
        sendDebugFile(outFile.getPath());
    }

    /**
     * 备份DB
     * 由于 AppDB 每次登陆 userId 拼接了当前 id 故动态获取
     */
    private File backupDbFile(String dbName)
    {
        try
        {
            FileChannel inChannel = null, outChannel = null;
            // The app database sits in the platform databases folder under a user-prefixed name,
            // while the SDK and kit files sit under filesDir. The two getOrigin methods build
            // those paths.
            switch (dbName)
            {
                case DB_NAME_APP:
                    inChannel = new FileInputStream(getOriginAppDBFile(dbName)).getChannel();
                    break;
                case DB_NAME_Lib:
                case DB_NAME_Kit:
                    inChannel = new FileInputStream(getOriginSdkDBFile(dbName)).getChannel();
                    break;
            }

            // The copy goes through FileChannel.transferFrom from offset 0 for the full source
            // size. An IOException is printed and becomes a null return. The RuntimeException
            // thrown by createDstDBFile passes through, because only IOException is caught here.
            File outFle = createDstDBFile(dbName);
            outChannel = new FileOutputStream(outFle).getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());

            inChannel.close();
            outChannel.close();
            return outFle;
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    private File getOriginAppDBFile(String dbName)
    {
        // Builds the app database path for the signed-in user as userId + "_" + dbName; user u1
        // gives getDatabasePath("u1_rce_db"). No check is made that the file exists.
        String currentUserId = RongIMClient.getInstance().getCurrentUserId();

        File currentAppDBPath = getApplicationContext().getDatabasePath(currentUserId + "_" + dbName);

        SLog.i("Teams-Log", TAG, "currentAppDBPath: " + currentAppDBPath.getPath());
        return currentAppDBPath;
    }

    // {filesDir}/{appkey}/{uid}/{dbName}
    private File getOriginSdkDBFile(String dbName)
    {

        String absolutePath = getApplicationContext().getFilesDir().getAbsolutePath();
        // The key is fetched only while the field is empty. Once it holds a value, that value is
        // kept for the activity's lifetime.
        if (TextUtils.isEmpty(appKey))
        {
            appKey = getAppEnvironment();
        }
        String currentUserId = RongIMClient.getInstance().getCurrentUserId();
        // For filesDir /data/x/files, key k and user u, this gives /data/x/files/k/u/storage.db.
        // The FTS actions place fts_storage.db in that same k/u folder.
        String currentSdkDBPath = absolutePath + File.separator + appKey + File.separator + currentUserId + File.separator + dbName;
        SLog.i("Teams-Log", TAG, "currentSdkDBPath: " + currentSdkDBPath);
        return new File(currentSdkDBPath);
    }

    private String getAppEnvironment()
    {
        // Returns the app key cached by CacheTask. The value is used as the key folder of SDK
        // paths and as the first argument to FTSManager.initWithConfig.
        return CacheTask.getInstance().getCacheAppkey();
    }

    private File createDstDBFile(String dbName)
    {
        // Builds the target path as the cache path for "database" plus the database name. An
        // existing file is reused, and opening it with FileOutputStream truncates it before the
        // copy. A creation failure is rethrown as an unchecked exception.
        String dbPath = FileUtils.getCachePath(getApplicationContext(), "database")
                + File.separator + dbName;
        SLog.i("Teams-Log", TAG, dbName + " DBPath: " + dbPath);
        File file = new File(dbPath);
        if (!file.exists())
        {
            try
            {
                file.createNewFile();
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
        }
        return file;
    }

    private void closeDebugModule()
    {
        // Clears the cached debug-mode flag and tells the user developer mode is off. It does not
        // finish this screen.
        CacheTask.getInstance().cacheDebugMode(false);
        ToastUtil.showToast("您已退出开发者模式");
    }

    private void showServerVersion()
    {
        // The three info methods open InformationDialog with selectors 0, 1 and 2. What each
        // selector displays is decided inside the dialog.
        new InformationDialog(this, 0).show();
    }

    private void showAppKeyInfo()
    {
        new InformationDialog(this, 1).show();
    }

    private void showAppVersionInfo()
    {
        new InformationDialog(this, 2).show();

    }

    /**
     * 初始化数据
     */
    private void initData()
    {
        // Row order here is display order. With allowEnvSwitch() false, only the eight unguarded
        // rows appear: logs, database, all files, three info rows, disconnect and connect. With it
        // true there are sixteen rows, led by the environment switch.
        if (EnvResolver.allowEnvSwitch())
        {
            mData.add(new ItemUI(R.string.rce_about_debug_change_env, TYPE_SINGLE_TITLE, new Action()
            {
                @Override public void action()
                {
                    DebugUtils.getInstance().changeEnv(DebugActivity.this);
                }
            }));
        }

        mData.add(new ItemUI(R.string.rce_about_debug_logcat, TYPE_SINGLE_TITLE, new Action()
        {
            @Override public void action()
            {
                // Exports the current log and offers it for sending straight from the main thread.
                // sendDebugFile still posts its UI work to the UI thread.
                File logFile = LogManager.getInstance().exportCurrentLogInfoFile();
                sendDebugFile(logFile.getPath());
                ToastUtil.showToast("");
            }
        }));

        mData.add(new ItemUI(R.string.rce_about_debug_database, TYPE_SINGLE_TITLE, new Action()
        {
            @Override public void action()
            {
                backUpDB();
            }
        }));

        mData.add(new ItemUI(R.string.rce_about_debug_send_files, TYPE_SINGLE_TITLE, new Action()
        {
            @Override public void action()
            {
                // The loading indicator shown here is cancelled in sendDebugFile's UI-thread
                // runnable after the export finishes, so the slow export of all log files stays
                // off the main thread.
                showLoading();
                ThreadManager.getInstance().runOnWorkThread(new Runnable()
                {
                    @Override public void run()
                    {
                        File file = LogManager.getInstance().exportAllLogFile();
                        sendDebugFile(file.getAbsolutePath());
                    }
                });
            }
        }));

        mData.add(new ItemUI(R.string.rce_about_debug_app_version, TYPE_SINGLE_TITLE, new Action()
        {
            @Override public void action()
            {
                showAppVersionInfo();
            }
        }));

        mData.add(new ItemUI(R.string.rce_about_debug_server_version, TYPE_SINGLE_TITLE, new Action()
        {
            @Override public void action()
            {
                showServerVersion();
            }
        }));

        mData.add(new ItemUI(R.string.rce_about_debug_app_key, TYPE_SINGLE_TITLE, new Action()
        {
            @Override public void action()
            {
                showAppKeyInfo();
            }
        }));

        if (EnvResolver.allowEnvSwitch())
        {
            // Kept in a field because the listener writes the new state back into this same
            // ItemUI. That keeps the switch correct when the row is rebound after scrolling.
            mDebugTerminalUI =
                    new ItemUI(R.string.rce_about_debug_terminal, TYPE_SWITCH, new CompoundButton.OnCheckedChangeListener()
                    {
                        @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                        {
                            // Makes the switch clickable again, applies the terminal setting, then
                            // records the new checked state for later binds.
                            buttonView.setClickable(true);
                            setGlobalDebugTerminal(isChecked);
                            mDebugTerminalUI.setState(isChecked);
                        }
                    });
            // Turns on listener binding and seeds the state from SLog, so the switch opens showing
            // the terminal's current setting.
            mDebugTerminalUI.setEnableOnCheckedChange(true);
            mDebugTerminalUI.setState(SLog.isOpenDebugTerminal());
            mData.add(mDebugTerminalUI);

        }

        if (EnvResolver.allowEnvSwitch())
        {
            mData.add(new ItemUI(R.string.rce_about_debug_clear_safety_pwd, TYPE_SINGLE_TITLE, new Action()
            {
                @Override
                public void action()
                {
                    PwdUtils.clear();
                }
            }));
        }

        if (EnvResolver.allowEnvSwitch())
        {
            mData.add(new ItemUI(R.string.rce_about_debug_send_markdown_message, TYPE_SINGLE_TITLE, new Action()
            {
                @Override public void action()
                {
                    MarkdownUtil.sendTestMessage();
                }
            }));
        }

        // FTS特性调试入口
        if (EnvResolver.allowEnvSwitch()) {
            mData.add(new ItemUI(R.string.rce_about_debug_fts_test, TYPE_SINGLE_TITLE, new Action() {
                @Override
                public void action() {
                    showFTSTestDialog();
                }
            }));
        }

        if (EnvResolver.allowEnvSwitch()) {
            mData.add(new ItemUI(R.string.rce_about_debug_contact, TYPE_SINGLE_TITLE, new Action() {
                @Override
                public void action() {

                    // Menu positions 0 to 3 map to the four picker screens, in the same order the
                    // buttons are added below.
                    List<BottomMenuDialogNew.ButtonInfo> buttonInfoList = new ArrayList<>();
                    BottomMenuDialogNew.ButtonInfo buttonInfo1 = new BottomMenuDialogNew.ButtonInfo(0, "仅选人");
                    BottomMenuDialogNew.ButtonInfo buttonInfo2 = new BottomMenuDialogNew.ButtonInfo(0, "组织架构选人-单选");
                    BottomMenuDialogNew.ButtonInfo buttonInfo3 = new BottomMenuDialogNew.ButtonInfo(0, "组织架构选人-多选");
                    BottomMenuDialogNew.ButtonInfo buttonInfo4 = new BottomMenuDialogNew.ButtonInfo(0, "最近联系人选人");

                    buttonInfoList.add(buttonInfo1);
                    buttonInfoList.add(buttonInfo2);
                    buttonInfoList.add(buttonInfo3);
                    buttonInfoList.add(buttonInfo4);
                    new BottomMenuDialogNew(DebugActivity.this, buttonInfoList, new BottomMenuDialogNew.BottomDialogListener() {
                        @Override
                        public void onItemClick(BottomMenuDialogNew.ButtonInfo item, int position) {
                            Intent pickIntent = new Intent();
                            // Only the first picker receives this list, under the "ids" extra; it
                            // holds the current user's ID from CacheManager.
                            ArrayList<String> lists=new ArrayList<>();
                            lists.add(CacheManager.getInstance().getUserId());
                            if (position == 0){
                                pickIntent.setClass(DebugActivity.this, PickedStaffListActivity.class);
                                pickIntent.putStringArrayListExtra("ids", lists);
                            }else if (position == 1){
                                pickIntent.setClass(DebugActivity.this, ContactSinglePickActivity.class);
                            }else if (position == 2){
                                pickIntent.setClass(DebugActivity.this, ContactMultiPickActivity.class);
                            }else if (position == 3){
                                pickIntent.setClass(DebugActivity.this, SelectConversationActivity.class);
                            }
                            // The intent is started for every tapped position, so the class set in
                            // the matching branch decides which picker opens.
                            DebugActivity.this.startActivity(pickIntent);
                        }

                        @Override
                        public void dismiss() {

                        }
                    }).show();
                }
            }));
        }

        mData.add(new ItemUI(R.string.rce_about_disconnect_im, TYPE_SINGLE_TITLE, new Action()
        {
            @Override
            public void action()
            {
                // isDebug is public and static. This class only writes it: true after a manual
                // disconnect, and false just before reconnecting.
                RongIM.getInstance().disconnect();
                DebugActivity.isDebug = true;
                ToastUtil.showToast("IM " + getString(R.string.qf_txt_disconnect));
            }
        }));
        mData.add(new ItemUI(R.string.rce_about_connect_im, TYPE_SINGLE_TITLE, new Action()
        {
            @Override
            public void action()
            {
                DebugActivity.isDebug = false;
                // Reconnects with the token cached in CacheTask. The toast shows either the
                // success text or the name of the error code's enum constant.
                RongIM.connect(CacheTask.getInstance().getToken(), new RongIMClient.ConnectCallback() {
                    @Override
                    public void onSuccess(String s) {
                        ToastUtil.showToast("IM " + getString(R.string.rce_connect_success));
                    }

                    @Override
                    public void onError(RongIMClient.ConnectionErrorCode e) {
                        ToastUtil.showToast(e.name());
                    }

                    @Override
                    public void onDatabaseOpened(RongIMClient.DatabaseOpenStatus databaseOpenStatus) {

                    }
                });
            }
        }));
        if (EnvResolver.allowEnvSwitch()) {
            Activity activity = this;
            mData.add(new ItemUI(R.string.rce_about_debug_bind_alipay, TYPE_SINGLE_TITLE, new Action() {
                @Override
                public void action() {
                    // Calls PayManager.bindAlipay for this activity. The result callback ignores
                    // all three of its arguments.
                    new PayManager(activity).bindAlipay(new Function3<Boolean, Integer, String, Unit>() {
                        @Override
                        public Unit invoke(Boolean aBoolean, Integer integer, String s) {
                            return null;
                        }
                    });
                }
            }));
            mData.add(new ItemUI(R.string.rce_about_debug_clean_guide_cache, TYPE_SINGLE_TITLE, new Action() {
                @Override
                public void action() {
                    // Clears the guide cache kept by TeamsCacheUtil, with no confirmation toast.
                    TeamsCacheUtil.getInstance().clearGuideCache();
                }
            }));
        }

    }

    /**
     * Switch row for the debug terminal. It stays null when allowEnvSwitch() was false during
     * initData, and is then never touched.
     */
    private ItemUI mDebugTerminalUI;

    /**
     * 是否打开terminal调试工具 全局生效
     */
    private void setGlobalDebugTerminal(boolean isOpen)
    {
        // The SLog flag is set first; DebugUtils then opens the terminal against this activity or
        // closes it.
        SLog.setDebugTerminal(isOpen);
        if (isOpen)
        {
            DebugUtils.getInstance().setDebugTerminal(this);
        }
        else
        {
            DebugUtils.getInstance().closeDebugTerminal();
        }
    }

    private interface Action
    {
        void action();
    }

    /**
     * 发送日志文件，日志已打包为 zip
     *
     * @param zipFilePath zip
     */
    private void sendDebugFile(String zipFilePath)
    {
        Log.d(TAG, "sendDebugFile: zipFilePath：" + zipFilePath);
        fileMessage = FileMessage.obtain(Uri.parse("file://" + zipFilePath));
        if (fileMessage != null)
        {
            fileMessage.setType("zip");
            // The selector opens only when FileMessage.obtain returned a message. The work is
            // posted to the UI thread because one caller runs on a worker thread. It cancels the
            // loading indicator and opens the multi-select conversation picker with empty
            // preselected lists.
            ThreadManager.getInstance().runOnUIThread(new Runnable()
            {
                @Override public void run()
                {
                    cancelLoading();
                    SelectConversationActivity.startSelectActivity(
                            DebugActivity.this,
                            new ArrayList<>(),
                            new ArrayList<>(),
                            false,
                            CommonConstant.PickConst.SelectMode.MULTI);
                }
            });
        }

    }

    private FileMessage fileMessage;

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only RESULT_OK with request code 102. IDs from the SELECTED_STAFF_BACK list
        // become PRIVATE messages and IDs from SELECTED_GROUP_BACK become GROUP messages, all
        // carrying the one stored fileMessage.
        if (resultCode == RESULT_OK && requestCode == 102)
        {
            ArrayList<String> selectedGroupId =
                    data.getStringArrayListExtra(CommonConstant.ContactConst.SELECTED_STAFF_BACK);
            ArrayList<String> selectedChatId =
                    data.getStringArrayListExtra(CommonConstant.ContactConst.SELECTED_GROUP_BACK);
            List<String> selectedChoice =
                    new ArrayList<>();
            // The two lists are merged as they are, so an ID present in both is visited twice.
            // Each time it matches the private branch first and is sent twice as a private
            // message.
            selectedChoice.addAll(selectedGroupId);
            selectedChoice.addAll(selectedChatId);

            for (String targetId : (ArrayList<String>) selectedChoice)
            {
                Message message = null;
                if (selectedGroupId.contains(targetId))
                {
                    message = Message.obtain(targetId, Conversation.ConversationType.PRIVATE,
                            fileMessage);
                }
                else if (selectedChatId.contains(targetId))
                {
                    message = Message.obtain(targetId, Conversation.ConversationType.GROUP,
                            fileMessage);
                }
                // Every ID came from one of the two lists, so one branch matches. A null message
                // would end the loop for all remaining targets.
                if (message == null)
                {
                    return;
                }
                // Each target gets its own send and its own result toast, so picking three chats
                // shows three toasts.
                RongIM.getInstance().sendMediaMessage(message, "", "", new IRongCallback.ISendMediaMessageCallback()
                {
                    @Override public void onSuccess(Message imMessage)
                    {
                        ToastUtil.showToast(R.string.rce_debug_log_file_sent_success);
                    }

                    @Override public void onError(Message imMessage, RongIMClient.ErrorCode code)
                    {
                        ToastUtil.showToast(R.string.rce_debug_log_file_sent_fail);
                    }

                    @Override public void onAttached(Message message)
                    {
                    }

                    @Override public void onProgress(Message message, int i)
                    {
                    }

                    @Override public void onCanceled(Message message)
                    {
                    }
                });
            }
        }
    }

    private static final String TAG = "DebugActivity";
    public static boolean isDebug = false;

    /**
     * 显示FTS测试对话框
     */
    private void showFTSTestDialog() {
        // Menu positions 0 to 3 run create, update, search and sync, in the order the buttons are
        // added. Each action builds a fresh FTSManager, so no state carries over between taps.
        List<BottomMenuDialogNew.ButtonInfo> buttonInfoList = new ArrayList<>();
        BottomMenuDialogNew.ButtonInfo buttonInfo1 = new BottomMenuDialogNew.ButtonInfo(0, "初始化FTS");
        BottomMenuDialogNew.ButtonInfo buttonInfo2 = new BottomMenuDialogNew.ButtonInfo(0, "更新FTS消息");
        BottomMenuDialogNew.ButtonInfo buttonInfo3 = new BottomMenuDialogNew.ButtonInfo(0, "搜索FTS消息");
        BottomMenuDialogNew.ButtonInfo buttonInfo4 = new BottomMenuDialogNew.ButtonInfo(0, "同步FTS消息");
        buttonInfoList.add(buttonInfo1);
        buttonInfoList.add(buttonInfo2);
        buttonInfoList.add(buttonInfo3);
        buttonInfoList.add(buttonInfo4);
        new BottomMenuDialogNew(this, buttonInfoList, new BottomMenuDialogNew.BottomDialogListener() {
            @Override
            public void onItemClick(BottomMenuDialogNew.ButtonInfo buttonInfo, int position) {
                switch(position) {
                    case 0:
                        createMessageFTS();
                        break;
                    case 1:
                        updateFTSMessage();
                        break;
                    case 2:
                        searchFTSMessage();
                        break;
                    case 3:
                        alignmentMessageFTS();
                        break;
                }
            }
            @Override
            public void dismiss() {

            }
        }).show();
    }

    /**
     * 创建FTS消息
     */
    private void createMessageFTS(){
        // Starts building the full-text index in fts_storage.db, next to the SDK storage.db of the
        // current app key and user. initWithConfig's boolean only reports whether the task
        // started; progress and errors arrive through the callback.
        try {
            FTSManager ftsManager = new FTSManager();
            String appEnvironment = getAppEnvironment();
            String currentUserId = RongIMClient.getInstance().getCurrentUserId();
            
            // Both the app key and the user ID are needed because they form the key and user
            // folders of the SDK path.
            if (TextUtils.isEmpty(appEnvironment) || TextUtils.isEmpty(currentUserId)) {
                ToastUtil.showToast("appkey或userId为空，无法创建FTS表");
                SLog.e(TAG, "", "appkey或userId为空，无法创建FTS表");
                return;
            }
            
            // 获取数据库路径
            String dbPath = getOriginSdkDBFile(DB_NAME_Lib).getAbsolutePath();
            // 从原数据库路径推导FTS数据库路径
            String ftsPath = new File(getOriginSdkDBFile(DB_NAME_Lib).getParent(), "fts_storage.db").getAbsolutePath();
            
            // 创建进度回调
            ProgressCallback progressCallback = new ProgressCallback() {
                @Override
                public void onProgress(int percentage, String message) {
                    // Progress is moved to the UI thread before any toast. A negative percentage
                    // carries an error message. Otherwise a toast appears at each multiple of 20:
                    // 40 shows a toast, while 45 is only logged.
                    runOnUiThread(() -> {
                        if (percentage >= 0) {
                            SLog.d(TAG, "", "FTS创建进度: " + percentage + "% - " + message);
                            // 每处理20%更新一次UI
                            if (percentage % 20 == 0 || percentage == 100) {
                                ToastUtil.showToast("创建进度: " + percentage + "%");
                            }
                        } else {
                            // 错误信息
                            ToastUtil.showToast("创建出错: " + message);
                            SLog.e(TAG, "", "FTS创建错误: " + message);
                        }
                    });
                }
            };
            
            // 初始化FTS管理器
            boolean initResult = ftsManager.initWithConfig(
                    appEnvironment,
                    currentUserId,
                    dbPath,
                    ftsPath,
                    MigrationPerformanceMode.BALANCED,
                    progressCallback
            );
            
            if (initResult) {
                ToastUtil.showToast("FTS表创建任务已启动，请查看进度提示");
                SLog.i(TAG, "", "FTS表创建任务已启动 - fromPath: " + dbPath + ", ftsPath: " + ftsPath);
            } else {
                ToastUtil.showToast("FTS表创建任务启动失败");
                SLog.e(TAG, "", "FTS表创建任务启动失败");
            }
        } catch (Exception e) {
            SLog.e(TAG, "", "创建FTS表异常: " + e.getMessage(), e);
            ToastUtil.showToast("创建FTS表失败: " + e.getMessage());
        }
    }

    /**
     * 更新FTS消息
     */
    private void updateFTSMessage(){
        try {
            // Initializes the manager exactly as createMessageFTS does. Only if that succeeds, it
            // inserts three sample messages in one batch and reports the batch result in a single
            // toast.
            FTSManager ftsManager = new FTSManager();
            String appEnvironment = getAppEnvironment();
            String currentUserId = RongIMClient.getInstance().getCurrentUserId();
            
            if (TextUtils.isEmpty(appEnvironment) || TextUtils.isEmpty(currentUserId)) {
                ToastUtil.showToast("appkey或userId为空，无法更新FTS消息");
                SLog.e(TAG, "", "appkey或userId为空，无法更新FTS消息");
                return;
            }
            
            // 获取数据库路径
            String dbPath = getOriginSdkDBFile(DB_NAME_Lib).getAbsolutePath();
            // FTS数据库与原数据库位于同一目录
            File ftsDbFile = new File(getOriginSdkDBFile(DB_NAME_Lib).getParent(), "fts_storage.db");
            String ftsPath = ftsDbFile.getAbsolutePath();
            
            // 创建进度回调
            ProgressCallback progressCallback = new ProgressCallback() {
                @Override
                public void onProgress(int percentage, String message) {
                    // Same pattern as the creation callback, but with toasts at multiples of 25,
                    // that is at 0, 25, 50, 75 and 100.
                    runOnUiThread(() -> {
                        if (percentage >= 0) {
                            SLog.i(TAG, "", "FTS消息更新进度: " + percentage + "% - " + message);
                            // 每处理25%更新一次UI
                            if (percentage % 25 == 0 || percentage == 100) {
                                ToastUtil.showToast("更新进度: " + percentage + "%");
                            }
                        } else {
                            // 错误信息
                            ToastUtil.showToast("更新出错: " + message);
                            SLog.e(TAG, "", "FTS消息更新错误: " + message);
                        }
                    });
                }
            };
            
            // 初始化FTS管理器
            boolean initResult = ftsManager.initWithConfig(
                    appEnvironment,
                    currentUserId,
                    dbPath,
                    ftsPath,
                    MigrationPerformanceMode.BALANCED,
                    progressCallback
            );
            
            if (!initResult) {
                ToastUtil.showToast("FTS管理器初始化失败，无法更新消息");
                SLog.e(TAG, "", "FTS管理器初始化失败");
                return;
            }
            
            // 批量插入消息示例
            FTSMessage[] messages = new FTSMessage[3];
            
            FTSMessage msg1 = new FTSMessage();
            msg1.setMessageId(1L);
            msg1.setContent("测试消息内容1");
            msg1.setClazzName("TextMessage");
            msg1.setTargetId("test_target_1");
            msg1.setCategoryId(1);
            msg1.setSendTime(System.currentTimeMillis());
            messages[0] = msg1;
            
            FTSMessage msg2 = new FTSMessage();
            msg2.setMessageId(2L);
            msg2.setContent("测试消息内容2");
            msg2.setClazzName("TextMessage");
            msg2.setTargetId("test_target_2");
            msg2.setCategoryId(1);
            msg2.setSendTime(System.currentTimeMillis());
            messages[1] = msg2;
            
            FTSMessage msg3 = new FTSMessage();
            msg3.setMessageId(3L);
            msg3.setContent("测试消息内容3");
            msg3.setClazzName("TextMessage");
            msg3.setTargetId("test_target_3");
            msg3.setCategoryId(1);
            msg3.setSendTime(System.currentTimeMillis());
            messages[2] = msg3;
            
            boolean insertResult = ftsManager.batchInsertMessages(messages);
            String resultMessage = insertResult ? "批量更新FTS消息成功" : "批量更新FTS消息失败";
            ToastUtil.showToast(resultMessage);
            SLog.i(TAG, "", resultMessage);
        } catch (Exception e) {
            SLog.e(TAG, "", "更新FTS消息异常: " + e.getMessage(), e);
            ToastUtil.showToast("更新FTS消息失败: " + e.getMessage());
        }
    }

    /**
     * 搜索FTS消息
     */
    private void searchFTSMessage() {
        try {
            // The manager is initialized below with the same storage.db and fts_storage.db pair
            // that the other FTS actions use.
            String dbPath = getOriginSdkDBFile(DB_NAME_Lib).getAbsolutePath();
            String ftsPath = dbPath.replace(".db", "_fts.db");
            FTSManager ftsManager = new FTSManager();
            
            String appEnvironment = getAppEnvironment();
            String currentUserId = RongIMClient.getInstance().getCurrentUserId();
            
            if (TextUtils.isEmpty(appEnvironment) || TextUtils.isEmpty(currentUserId)) {
                ToastUtil.showToast("appkey或userId为空，无法搜索FTS消息");
                return;
            }
            
            // 创建进度回调
            ProgressCallback progressCallback = new ProgressCallback() {
                // This callback only logs. It does not post to the UI thread, so it runs on
                // whatever thread the library calls it from.
                @Override
                public void onProgress(int percentage, String message) {
                    SLog.d(TAG, "", "FTS搜索进度: " + percentage + "%, " + message);
                }
            };
            
            // 需要初始化FTS管理器
            boolean initResult = ftsManager.initWithConfig(
                    appEnvironment,
                    currentUserId,
                    getOriginSdkDBFile(DB_NAME_Lib).getAbsolutePath(),
                    new File(getOriginSdkDBFile(DB_NAME_Lib).getParent(), "fts_storage.db").getAbsolutePath(),
                    MigrationPerformanceMode.BALANCED,
                    progressCallback
            );
            
            if (!initResult) {
                ToastUtil.showToast("FTS管理器初始化失败，无法搜索消息");
                SLog.e(TAG, "", "FTS管理器初始化失败");
                return;
            }
            
            String[] searchKeywords = {"测试", "消息", "内容"};
        } catch (Exception e) {
            SLog.e(TAG, "", "搜索FTS消息异常: " + e.getMessage(), e);
            ToastUtil.showToast("搜索FTS消息失败: " + e.getMessage());
        }
    }

    /**
     * 同步FTS消息
     */
    private void alignmentMessageFTS(){
        try {
            // Runs the same checks and initialization as createMessageFTS, with the same path
            // pair.
            FTSManager ftsManager = new FTSManager();
            String appEnvironment = getAppEnvironment();
            String currentUserId = RongIMClient.getInstance().getCurrentUserId();
            
            if (TextUtils.isEmpty(appEnvironment) || TextUtils.isEmpty(currentUserId)) {
                ToastUtil.showToast("appkey或userId为空，无法同步FTS消息");
                SLog.e(TAG, "", "appkey或userId为空，无法同步FTS消息");
                return;
            }
            
            String dbPath = getOriginSdkDBFile(DB_NAME_Lib).getAbsolutePath();
            String ftsPath = new File(getOriginSdkDBFile(DB_NAME_Lib).getParent(), "fts_storage.db").getAbsolutePath();
            
            ProgressCallback progressCallback = new ProgressCallback() {
                @Override
                public void onProgress(int percentage, String message) {
                    // Progress is again posted to the UI thread, here with toasts at every
                    // multiple of 10, so 30 shows a toast while 35 is only logged.
                    runOnUiThread(() -> {
                        if (percentage >= 0) {
                            SLog.i(TAG, "", "FTS同步进度: " + percentage + "% - " + message);
                            // 每处理10%更新一次UI
                            if (percentage % 10 == 0 || percentage == 100) {
                                ToastUtil.showToast("同步进度: " + percentage + "%");
                            }
                        } else {
                            // 错误信息
                            ToastUtil.showToast("同步出错: " + message);
                            SLog.e(TAG, "", "FTS同步错误: " + message);
                        }
                    });
                }
            };
            
            boolean initResult = ftsManager.initWithConfig(
                    appEnvironment,
                    currentUserId,
                    dbPath,
                    ftsPath,
                    MigrationPerformanceMode.BALANCED,
                    progressCallback
            );
            
            // A failed start is only reported. This is the last step, so the method simply ends
            // afterwards.
            if (!initResult) {
                ToastUtil.showToast("FTS管理器初始化失败，无法同步消息");
                SLog.e(TAG, "", "FTS管理器初始化失败");
            }
        } catch (Exception e) {
            SLog.e(TAG, "", "同步FTS消息异常: " + e.getMessage(), e);
            ToastUtil.showToast("同步FTS消息失败: " + e.getMessage());
        }
    }
}
