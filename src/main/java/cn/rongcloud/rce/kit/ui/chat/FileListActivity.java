/*
 * Hosts the file list screen: it inflates a layout holding a FileFragment and asks that fragment
 * to load the conversation's files. It also sets an action bar titled with the file tab label,
 * whose back button closes the screen.
 */
package cn.rongcloud.rce.kit.ui.chat;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.common.IconBackgroundView;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.widget.NoDoubleClickListener;

/**
 * 文件页面
 */
public class FileListActivity extends BaseActivity {

    private FileFragment fileFragment;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        setContentView(R.layout.activity_preview_file_list);
        // The fragment is declared in the layout, so it is looked up by id after setContentView.
        // getFileList ignores the call if the fragment's view model has not been created yet.
        fileFragment = (FileFragment) getSupportFragmentManager().findFragmentById(R.id.fileFragment);
        if (fileFragment != null) {
            fileFragment.getFileList();
        }
    }

    /* ****************************************************************************************************************
     ******************************************************** ActionBar *********************************************
     ****************************************************************************************************************/

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        /* 设置标题栏样式*/
        View rootView = actionBar.setActionBar(R.layout.common_actionbar_option_text);
        /* 返回按钮*/
        IconBackgroundView backButton = rootView.findViewById(R.id.ibtn_back);
        /* 标题*/
        TextView titleTv = rootView.findViewById(R.id.tv_title);
        titleTv.setText(R.string.qf_chat_tab_file);
        /* 设置监听事件*/
        backButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                finish();
            }
        });
    }
}
