/*
 * Renames a group: the input starts with the GROUP_NAME extra, and the result goes through
 * GroupTask.updateGroupName for the TARGET_ID group. The save icon and the back key both trim the
 * text, check its length and compare it with the starting name before an update starts. A clear
 * button empties the input, and the status bar is styled with ImmersionBar. The update callback
 * always finishes the activity; only on success does it return the new name as the GROUP_NAME
 * extra with RESULT_OK.
 */
package cn.rongcloud.group;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.IconBackgroundView;
import cn.rongcloud.contact.R;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.gyf.immersionbar.ImmersionBar;
import com.brivario.teamslib.filter.BlankInputFilter;
import com.brivario.teamslib.filter.CodeInputFilter;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.rcelib.BooleanResultCallback;
import io.rong.imkit.rcelib.GroupTask;

/**
 * @類描述：更改群名稱
 */
public class ChangeGroupNameActivity extends BaseActivity {
    private EditText groupNameText;
    /**
     * Save icon in the action bar; unlike a text option, it stays clickable even when the input is
     * empty.
     */
    private ImageView optionsTextView;
    /**
     * Name passed in by the caller, possibly null; trimmed input equal to it counts as unchanged.
     */
    private String groupName;
    private ImageView ivDeleteGroupname;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        setContentView(R.layout.rce_contact_activity_change_group_name);
        groupNameText = findViewById(R.id.changeGroupName);
        ivDeleteGroupname = findViewById(R.id.iv_delete_groupname);
        groupNameText.setFilters(new InputFilter[]{new CodeInputFilter(), new BlankInputFilter()});
        groupName = getIntent().getStringExtra(CommonConstant.ConversationConst.GROUP_NAME);
        // All three callbacks are empty, so typing changes no other view state.
        groupNameText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        ivDeleteGroupname.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Clearing leaves the field empty; a save then sends an empty name if the starting
                // name was not empty.
                groupNameText.setText("");
            }
        });
        if (!TextUtils.isEmpty(groupName)) {
            groupNameText.setText(groupName);
        }

    }

    @Override
    protected void initStatusBarStyle() {
        // Colors the status and navigation bars, turns on automatic dark mode and places the
        // action bar under the status bar.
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
        View view = actionBar.setActionBar(R.layout.common_actionbar_option_text);
        IconBackgroundView backImgeButton = view.findViewById(R.id.ibtn_back);
        backImgeButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                finish();
            }
        });

        TextView titleTextView = view.findViewById(R.id.tv_title);
        titleTextView.setText(R.string.rce_change_group_name);

        optionsTextView = view.findViewById(R.id.iv_right_action);
        // Made visible here because the shared action bar layout is also used where this right
        // action is hidden.
        optionsTextView.setVisibility(View.VISIBLE);
        optionsTextView.setBackgroundResource(R.drawable.rce_ic_save);
        optionsTextView.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                String newName = groupNameText.getText().toString().trim();
                // Only non-empty names shorter than two characters are refused here: "x" shows the
                // toast, while "" falls through to the comparison.
                if (!TextUtils.isEmpty(newName) && newName.length() < 2) {
                    Toast.makeText(ChangeGroupNameActivity.this, R.string.rce_group_name_length_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                // An unchanged name finishes without a request; a null starting name never
                // matches, so any text is sent.
                if (newName.equals(groupName)) {
                    finish();
                    return;
                }
                updateGroupName(newName);
            }
        });
    }

    /**
     * The group id is read from the TARGET_ID extra on every call. Success returns the name as
     * GROUP_NAME with RESULT_OK and closes the screen. Failure passes the error code to the base
     * callback and closes with no result set, so the caller sees RESULT_CANCELED.
     */
    private void updateGroupName(final String name) {
        String groupId = getIntent().getStringExtra(CommonConstant.ConversationConst.TARGET_ID);
        GroupTask.getInstance().updateGroupName(groupId, name, new BooleanResultCallback() {
            @Override
            public void onTrueOnUiThread() {
                Intent intent = new Intent();
                intent.putExtra(CommonConstant.ConversationConst.GROUP_NAME, name);
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void onFalseOnUiThread(RceErrorCode errorCode) {
                super.onFalseOnUiThread(errorCode);
                finish();
            }
        });

    }

    @Override
    public void onBackPressed() {
        // When checkPromptSave starts an update, the callback finishes the activity, so the
        // default back handling must not run as well.
        if (!(checkPromptSave())) {
            super.onBackPressed();
        }
    }

    private boolean checkPromptSave() {
        String newName = groupNameText.getText().toString().trim();
        // On back, an empty or unchanged name just leaves; nothing is sent.
        if (TextUtils.isEmpty(newName) || newName.equals(groupName)) {
            return false;
        }
        // A one-character name shows the toast, but false lets back leave anyway, so the edit is
        // lost.
        if (newName.length() < 2) {
            Toast.makeText(this, R.string.rce_group_name_length_error, Toast.LENGTH_SHORT).show();
            return false;
        }
        updateGroupName(newName);
        return true;
    }
}
