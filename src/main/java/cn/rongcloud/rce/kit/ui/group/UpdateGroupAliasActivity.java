/*
 * Edits the current user's alias in one group, given by id in the launching intent. The save
 * option is enabled only while the field has text. Saving an unchanged alias just closes the
 * screen, a blank alias is cleared on the server, and any other value is sent as the new alias.
 * Success returns the resulting alias, empty after a clear, with RESULT_OK. On failure the screen
 * stays open with a toast.
 */
package cn.rongcloud.rce.kit.ui.group;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.widget.ClearWriteEditText;
import cn.rongcloud.widget.NoDoubleClickListener;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.rcelib.BooleanResultCallback;
import io.rong.imkit.rcelib.GroupTask;

public class UpdateGroupAliasActivity extends BaseActivity {

    private ClearWriteEditText aliasText;
    /**
     * The alias passed in by the caller, compared with the edited text to decide whether any
     * server call is needed.
     */
    private String alias;
    private String groupId;
    private String name;
    private TextView optionsTextView;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        setContentView(R.layout.rce_activity_update_group_alias);
        alias = getIntent().getStringExtra(CommonConstant.ConversationConst.GROUP_ALIAS);
        groupId = getIntent().getStringExtra(CommonConstant.ConversationConst.TARGET_ID);
        name = getIntent().getStringExtra(CommonConstant.ContactConst.USER_NAME);

        aliasText = findViewById(R.id.updateGroupAlias);
        // The clear button is hidden, so the alias can only be emptied by deleting its text.
        aliasText.setClearButtonVisibility(View.GONE);
        aliasText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // This uses optionsTextView, which is set in onCreateActionBar, so that view must
                // exist before any text change, including the setText below.
                optionsTextView.setEnabled(s.length() > 0);
            }
        });
        // Prefilling fires the watcher, which enables save as soon as an existing alias is shown.
        if (!TextUtils.isEmpty(alias)) {
            aliasText.setText(alias);
        }
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        final View customActionBarView = actionBar.setActionBar(R.layout.rce_actionbar_option_text);
        ImageButton backButton = customActionBarView.findViewById(R.id.imgbtn_custom_nav_back);
        backButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                finish();
                overridePendingTransition(cn.rongcloud.common.R.anim.dialog_right_in, cn.rongcloud.common.R.anim.dialog_right_out);
            }
        });
        TextView titleTextView = customActionBarView.findViewById(R.id.tv_custom_nav_title);
        titleTextView.setText(R.string.rce_change_my_group_alias);
        optionsTextView = customActionBarView.findViewById(R.id.tv_custom_nav_option);
        optionsTextView.setBackgroundResource(R.drawable.rce_selector_option_save);
        optionsTextView.setTextColor(ContextCompat.getColor(optionsTextView.getContext(), R.color.color_white));
        optionsTextView.setText(R.string.rce_save);
        optionsTextView.setEnabled(false);
        optionsTextView.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Save is enabled by untrimmed length, so text of spaces only can be saved. It
                // trims to empty and takes the clear path.
                String newAlias = aliasText.getText().toString().trim();
                // An unchanged alias closes the screen without setting a result. A null alias from
                // the intent never equals the text, so any text then goes to the server.
                if (newAlias.equals(alias)) {
                    finish();
                    overridePendingTransition(cn.rongcloud.common.R.anim.dialog_right_in, cn.rongcloud.common.R.anim.dialog_right_out);
                } else {
                    if (TextUtils.isEmpty(newAlias)) {
                        clearGroupAlias();
                    } else {
                        updateGroupAlias(newAlias);
                    }
                }
            }
        });
    }

    private void updateGroupAlias(final String newAlias) {
        // The screen closes only after the server accepts the change, and it returns the trimmed
        // alias to the caller.
        GroupTask.getInstance().updateGroupAliasToServer(newAlias, groupId, new BooleanResultCallback() {
            @Override
            public void onTrueOnUiThread() {
                Intent intent = new Intent();
                intent.putExtra(CommonConstant.ConversationConst.GROUP_ALIAS, newAlias);
                setResult(RESULT_OK, intent);
                UpdateGroupAliasActivity.this.finish();
                overridePendingTransition(cn.rongcloud.common.R.anim.dialog_right_in, cn.rongcloud.common.R.anim.dialog_right_out);
            }

            @Override
            public void onFalseOnUiThread(RceErrorCode rceErrorCode) {
                super.onFalseOnUiThread(rceErrorCode);
                Toast.makeText(UpdateGroupAliasActivity.this, getString(R.string.rce_group_network_error), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void clearGroupAlias() {
        GroupTask.getInstance().clearGroupAlias(groupId, new BooleanResultCallback() {
            @Override
            public void onTrueOnUiThread() {
                Intent intent = new Intent();
                // An empty alias in the result tells the caller the alias was removed rather than
                // changed.
                intent.putExtra(CommonConstant.ConversationConst.GROUP_ALIAS, "");
                setResult(RESULT_OK, intent);
                UpdateGroupAliasActivity.this.finish();
                overridePendingTransition(cn.rongcloud.common.R.anim.dialog_right_in, cn.rongcloud.common.R.anim.dialog_right_out);
            }

            @Override
            public void onFalseOnUiThread(RceErrorCode rceErrorCode) {
                super.onFalseOnUiThread(rceErrorCode);
                Toast.makeText(UpdateGroupAliasActivity.this, getString(R.string.rce_group_network_error), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
