/*
 * Builds a debug dialog that shows a short list of text rows chosen by a type code: the stored app
 * key, the installed package's version details, or the server's version, branch and build time.
 * The constructor places a ListView and a placeholder TextView in one FrameLayout and builds the
 * adapter over mData. The matching init method then fills mData and refreshes the adapter. App key
 * and version rows are added at once. Server rows arrive later through a callback on the UI
 * thread, and on failure the placeholder switches to an error text. An unknown type adds no rows,
 * so the waiting text stays shown.
 */
package cn.rongcloud.rce.kit.debug;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.model.ServerInfo;
import io.rong.imkit.rcelib.AuthTask;
import io.rong.imkit.rcelib.SimpleResultCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class InformationDialog extends AlertDialog {
    private static final String TAG = "InformationDialog";

    /**
     * Type codes for the constructor's switch; any other value matches no case.
     */
    public static final int TYPE_SERVER_INFO = 0;
    public static final int TYPE_APPKEY_INFO = 1;
    public static final int TYPE_APPVERSION_INFO = 2;

    private ListView mListView;
    private TextView mEmptyView;
    /**
     * Backing list read by the adapter and appended to by the init methods; nothing clears it, so
     * each dialog fills it once.
     */
    private ArrayList<String> mData = new ArrayList<>();

    private LayoutInflater mInflater;

    public InformationDialog(Context context, int type) {
        super(context);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mEmptyView = new TextView(context);
        mEmptyView.setText(R.string.rce_about_debug_wait);
        mListView = new ListView(context);
        mListView.setDividerHeight(0);
        // mAdapter is a field initializer, and those run before this constructor body, so it is
        // already non-null here.
        mListView.setAdapter(mAdapter);

        FrameLayout mFrameLayout = new FrameLayout(context);
        mFrameLayout.addView(mEmptyView);
        mFrameLayout.addView(mListView);

        // While the adapter count is 0 the ListView hides itself and shows mEmptyView in its
        // place.
        mListView.setEmptyView(mEmptyView);

        setView(mFrameLayout);
        setButton(DialogInterface.BUTTON_POSITIVE, context.getResources().getString(R.string.rce_OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });

        // Runs last, after the views and adapter are wired, so each init method's
        // notifyDataSetChanged refreshes a live list.
        switch (type) {
            case TYPE_SERVER_INFO:
                initServerInfo();
                break;

            case TYPE_APPKEY_INFO:
                initAppKeyInfo();
                break;

            case TYPE_APPVERSION_INFO:
                initAppVersionInfo();
                break;
        }

    }

    /**
     * One row per string in mData; the row position doubles as the item id.
     */
    private BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHoder mViewHoder;
            // Inflates only when there is no recycled row; otherwise it reuses the holder stored
            // in the view's tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.rc_item_debug_text, parent, false);
                mViewHoder = new ViewHoder(convertView);
                convertView.setTag(mViewHoder);
            } else {
                mViewHoder = (ViewHoder) convertView.getTag();
            }
            mViewHoder.getTextView().setText(mData.get(position));
            return convertView;
        }

        class ViewHoder {
            private View v;
            private TextView textView;

            public TextView getTextView() {
                return textView;
            }

            ViewHoder(View v) {
                this.v = v;
                // The row layout must contain rce_divider_2 and title; this holder hides the
                // divider and caches the title view.
                View divider = v.findViewById(R.id.rce_divider_2);
                divider.setVisibility(View.GONE);
                textView = (TextView) v.findViewById(R.id.title);
            }
        }
    };

    private void initAppKeyInfo() {
        setTitle(R.string.rce_about_debug_app_key);

        SharedPreferences mPreferences = getContext().getSharedPreferences("RceSp", Context.MODE_PRIVATE);
        // A missing key yields an empty string, which still adds one row, so the placeholder is
        // hidden anyway.
        String mAppKey = mPreferences.getString("appkey", "");

        mData.add(mAppKey);

        mAdapter.notifyDataSetChanged();
    }

    private void initAppVersionInfo() {
        setTitle(R.string.rce_about_debug_app_version);
        PackageManager mPackageManager = getContext().getPackageManager();
        PackageInfo mPackageInfo = null;
        try {
            // Flag 0 asks for no extra package data; versionCode, versionName and lastUpdateTime
            // are filled regardless.
            mPackageInfo = mPackageManager.getPackageInfo(getContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        int mVersionCode = mPackageInfo.versionCode;
        String mVersionName = mPackageInfo.versionName;
        long mLastUpdateTime = mPackageInfo.lastUpdateTime;
        SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date mDate = new Date();
        // lastUpdateTime is epoch milliseconds passed as a Long, which format(Object) accepts; it
        // prints year-month-day in the device's default time zone.
        String mDateTime = mSimpleDateFormat.format(mLastUpdateTime);

        // One builder is reused: replace(0, length, prefix) clears it and writes the next label,
        // giving three rows in a fixed order.
        StringBuilder buffer = new StringBuilder();
        buffer.append("VersionCode: ").append(mVersionCode);
        mData.add(buffer.toString());
        buffer.replace(0, buffer.length(), "VersionName: ").append(mVersionName);
        mData.add(buffer.toString());
        buffer.replace(0, buffer.length(), "LastUpdateTime: ").append(mDateTime);
        mData.add(buffer.toString());
        mAdapter.notifyDataSetChanged();

    }

    private void initServerInfo() {
        setTitle(R.string.rce_about_debug_server_version);
        // The result arrives asynchronously via serverInfoCallback; until then mData is empty and
        // the waiting text shows.
        AuthTask.getInstance().getServerInfo(serverInfoCallback);
    }

    /**
     * Initialized as a field before the constructor body, so it is non-null when initServerInfo
     * passes it along.
     */
    private SimpleResultCallback<ServerInfo> serverInfoCallback = new SimpleResultCallback<ServerInfo>() {
        @Override
        public void onSuccessOnUiThread(ServerInfo serverInfo) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("Version: ").append(serverInfo.getVersion());
            mData.add(buffer.toString());
            buffer.replace(0, buffer.length(), "Branch: ").append(serverInfo.getBranch());
            mData.add(buffer.toString());
            buffer.replace(0, buffer.length(), "BuildTime: ").append(serverInfo.getBuildTime());
            mData.add(buffer.toString());
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onFailOnUiThread(RceErrorCode errCode) {
            super.onFailOnUiThread(errCode);
            if (mEmptyView != null) {
                // The list is still empty on failure, so the placeholder is what the user sees,
                // and it now carries the error text.
                mEmptyView.setText(R.string.rce_about_debug_error);
            }
        }
    };

    @Override
    public void show() {
        super.show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // initServerInfo reads this field only during construction, so clearing it after closing
        // does not affect the rows already shown.
        serverInfoCallback = null;
    }
}
