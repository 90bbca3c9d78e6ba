/*
 * Edits a group's text and saves it through GroupTask.updateGroupName. createApp fills the input
 * from the GROUP_DESCRIBE extra and turns the save option on only when the text is not empty. Both
 * the save option and the back key trim the text, check its length and compare it with the
 * starting value before an update starts. The update callback finishes the activity; only on
 * success does it return the new text, under the GROUP_NAME key, with RESULT_OK.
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
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import cn.rongcloud.BaseActivity;
import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.contact.R;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.brivario.teamslib.filter.BlankInputFilter;
import com.brivario.teamslib.filter.CodeInputFilter;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.rcelib.BooleanResultCallback;
import io.rong.imkit.rcelib.GroupTask;

/**
 * @類描述：更改群名稱
 */
public class ChangeGroupDescribeActivity extends BaseActivity {
    /**
     * Input whose trimmed text is checked and sent on save or back; input filters are set on it in
     * createApp.
     */
    private EditText groupDescribeText;
    /**
     * Save option in the action bar, assigned in onCreateActionBar; the text watcher enables it
     * only while the input is not empty.
     */
    private TextView optionsTextView;
    /**
     * Starting value from the intent, possibly null; trimmed input equal to it counts as
     * unchanged.
     */
    private String groupDescribe;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        setContentView(R.layout.rce_contact_activity_change_group_describe);
        groupDescribeText = findViewById(R.id.changeGroupDescribe);
        groupDescribeText.setFilters(new InputFilter[]{new CodeInputFilter(), new BlankInputFilter()});
        groupDescribe = getIntent().getStringExtra(CommonConstant.ConversationConst.GROUP_DESCRIBE);
        groupDescribeText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reads optionsTextView, so onCreateActionBar must have assigned it before any
                // text change, including the prefill below.
                optionsTextView.setEnabled(s.length() > 0);
            }
        });
        if (!TextUtils.isEmpty(groupDescribe)) {
            groupDescribeText.setText(groupDescribe);
        }
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        View view = actionBar.setActionBar(R.layout.rce_actionbar_option_text);
        ImageButton backImgeButton = view.findViewById(R.id.imgbtn_custom_nav_back);
        backImgeButton.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                finish();
            }
        });

        TextView titleTextView = view.findViewById(R.id.tv_custom_nav_title);
        titleTextView.setText(R.string.rce_group_name);

        optionsTextView = view.findViewById(R.id.tv_custom_nav_option);
        optionsTextView.setBackgroundResource(R.drawable.rce_selector_option_save);
        optionsTextView.setTextColor(ContextCompat.getColor(optionsTextView.getContext(), R.color.color_white));
        optionsTextView.setText(R.string.rce_save);
        // Starts disabled; the watcher enables it once the input holds at least one character.
        optionsTextView.setEnabled(false);
        optionsTextView.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                String newDescribe = groupDescribeText.getText().toString().trim();
                // An empty trimmed value skips this check and, unless it equals the starting
                // value, is sent as the update; "a" shows the length toast, "ab" goes on.
                if (!TextUtils.isEmpty(newDescribe) && newDescribe.length() < 2) {
                    Toast.makeText(ChangeGroupDescribeActivity.this, R.string.rce_group_name_length_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                // Unchanged text closes the screen without a request; a null starting value never
                // matches.
                if (newDescribe.equals(groupDescribe)) {
                    finish();
                    return;
                }
                updateGroupDescribe(newDescribe);
            }
        });
    }

    /**
     * Both branches of the callback finish the activity, so callers must not finish it themselves.
     * On failure, the base callback gets the error code and no result is set, which Android
     * reports to the caller as RESULT_CANCELED.
     */
    private void updateGroupDescribe(final String name) {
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
        // True means an update has started and its callback will finish the screen, so the default
        // back handling is skipped.
        if (!(checkPromptSave())) {
            super.onBackPressed();
        }
    }

    private boolean checkPromptSave() {
        String newDescribe = groupDescribeText.getText().toString().trim();
        // Empty or unchanged text lets back leave at once, unlike the save option, which sends an
        // empty value.
        if (TextUtils.isEmpty(newDescribe) || newDescribe.equals(groupDescribe)) {
            return false;
        }
        if (newDescribe.length() < 2) {
            Toast.makeText(this, R.string.rce_group_name_length_error, Toast.LENGTH_SHORT).show();
            // Returning false after the toast means back still leaves and the too-short text is
            // dropped.
            return false;
        }
        updateGroupDescribe(newDescribe);
        return true;
    }
}
