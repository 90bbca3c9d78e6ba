/*
 * Lets the user write or rewrite a group notice, starting from the optional GROUP_NOTICE extra,
 * with the cursor placed at the end. The action bar's next-step button is enabled only while the
 * trimmed text is non-empty, and it opens a bottom-sheet fragment carrying the group id and text.
 * Leaving with text typed asks for confirmation first, and an OK result for
 * CREATE_GROUP_NOTICE_SET closes the editor.
 */
package cn.rongcloud.group;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Scroller;
import android.widget.TextView;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.IconBackgroundView;
import cn.rongcloud.common.IntentRequestCode;
import cn.rongcloud.common.util.DialogUtils;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.contact.R;
import cn.rongcloud.widget.NoDoubleClickListener;
import cn.rongcloud.widget.PromptDialog;

import com.gyf.immersionbar.ImmersionBar;

/**
 * 群公告编辑
 */

public class GroupNoticeEditActivity extends BaseActivity {

    private EditText etNotice;
    /**
     * groupLastNotice is null when opened from the create button, so the editor starts empty in
     * that case.
     */
    private String groupId, groupLastNotice;
    /**
     * Assigned in onCreateActionBar, which therefore has to run before initView, since initView
     * enables or disables it.
     */
    private TextView rightText;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        setContentView(R.layout.rce_activity_group_notice_edit);
        groupId = getIntent().getStringExtra(CommonConstant.ContactConst.GROUP_ID);
        groupLastNotice = getIntent().getStringExtra(CommonConstant.ContactConst.GROUP_NOTICE);
        initView();
    }

    private void initView() {
        etNotice = findViewById(R.id.editText_notice);
        // A scroller, a vertical scrollbar and ScrollingMovementMethod together let long text
        // scroll inside the edit box.
        etNotice.setScroller(new Scroller(this));
        etNotice.setVerticalScrollBarEnabled(true);
        etNotice.setMovementMethod(new ScrollingMovementMethod());
        if (groupLastNotice != null) {
            etNotice.setText(groupLastNotice);
            etNotice.setSelection(groupLastNotice.length());//将光标移至文字尾
            etNotice.requestFocus();
        }
        // Sets the initial state from preloaded text: whitespace-only text such as "  " trims to
        // "" and keeps the button disabled.
        rightText.setEnabled(!TextUtils.isEmpty(etNotice.getText().toString().trim()));
        etNotice.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Updated on every edit with the same trimmed-empty rule as the initial state.
                rightText.setEnabled(!TextUtils.isEmpty(s.toString().trim()));
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }


    @Override
    protected void initStatusBarStyle() {
        // Colors the status and navigation bars and, through titleBar, adjusts for the action bar
        // view so it is not drawn under the status bar.
        ImmersionBar.with(this)
                .statusBarColor(R.color.rce_qr_color_f2f2f7)
                .navigationBarColor(R.color.color_actionbar_bg)
                .autoDarkModeEnable(true)
                .titleBar(findViewById(R.id.lly_actionbar))
                .init();
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        View actionBarView = actionBar.setActionBar(R.layout.common_actionbar_option_text);
        IconBackgroundView ibBack = actionBarView.findViewById(R.id.ibtn_back);
        TextView tvTitle = actionBarView.findViewById(R.id.tv_title);
        tvTitle.setText(R.string.rce_group_notice_edit);
        ViewGroup.LayoutParams params = tvTitle.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) params;
            // The title's end margin is the sum of three dimension resources, keeping the title
            // clear of the next-step button; it is applied only when the layout params support
            // margins.
            int rightMargin = this.getResources().getDimensionPixelSize(R.dimen.comm_dimen_size_71)
                    + this.getResources().getDimensionPixelSize(R.dimen.comm_dimen_size_10)
                    + this.getResources().getDimensionPixelSize(R.dimen.comm_dimen_size_8);
            marginLayoutParams.setMarginEnd(rightMargin);
            tvTitle.setLayoutParams(params);
        }
        ibBack.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // This back button confirms only when the trimmed text is non-empty, while
                // onBackPressed checks the untrimmed length, so whitespace-only text prompts on
                // system back but not here.
                if (etNotice.getText() != null && etNotice.getText().toString() != null && etNotice.getText().toString().trim().length() > 0) {
                    DialogUtils.confirm(GroupNoticeEditActivity.this, "", getString(R.string.rce_group_confirm_exit_edit_group_notice), getString(R.string.rce_group_notice_edit_confirm_exit), getString(R.string.rce_group_notice_continue_edit), new PromptDialog.OnPromptButtonClickedListener() {
                        @Override
                        public void onPositiveButtonClicked() {
                            finish();
                        }

                        @Override
                        public void onNegativeButtonClicked() {

                        }
                    }).show();
                } else {
                    finish();
                }
            }
        });
        rightText = actionBarView.findViewById(R.id.ibtn_oval_action);
        rightText.setVisibility(View.VISIBLE);
        rightText.setText(getString(R.string.rce_group_notice_next_step));
        ColorStateList colorStateList = getResources().getColorStateList(R.color.action_next_step_text_color);
        rightText.setTextColor(colorStateList);
        // Starts disabled; initView then sets the real state from any preloaded text.
        rightText.setEnabled(false);
        rightText.setBackgroundResource(R.drawable.bg_action_next_step);
        rightText.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                String notice = etNotice.getText().toString();
                // The button is enabled only for non-blank text, and this untrimmed emptiness
                // check adds a guard that shows a toast.
                if (TextUtils.isEmpty(notice)){
                    ToastUtil.showToast(R.string.qf_txt_set_announcement_content);
                    return;
                }
                // The text goes to the publish-settings bottom sheet under a fixed fragment tag.
                GroupNoticePublishSetBottomSheetFragment.show(GroupNoticeEditActivity.this, groupId, notice, "GroupNoticePublishSetBottomSheetFragment");
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (etNotice.getText().length() > 0) {
            PromptDialog dialog = PromptDialog.newInstance(this, "", getString(R.string.rce_group_confirm_exit_edit_group_notice),
                    getString(R.string.rce_group_notice_edit_confirm_exit), getString(R.string.rce_group_notice_continue_edit));
            // The dialog cannot be dismissed by tapping outside, so the user has to choose to exit
            // or keep editing.
            dialog.setCancelable(false);
            dialog.setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
                @Override
                public void onPositiveButtonClicked() {
                    finish();
                }

                @Override
                public void onNegativeButtonClicked() {
                }
            });
            dialog.show();
        } else {
            finish();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from request CREATE_GROUP_NOTICE_SET closes the editor.
        if (requestCode == IntentRequestCode.CREATE_GROUP_NOTICE_SET && resultCode == RESULT_OK) {
            finish();
        }
    }
}
