/*
 * Lets a visitor change their display name. The screen opens pre-filled with the cached name and
 * shows the keyboard. A text watcher enables or disables the action-bar save button depending on
 * whether the field is empty. Pressing save checks the name against a character pattern and sends
 * it through UserTask. On success, the screen updates the local visitor name and the IM user
 * cache, returns the new name to the caller with RESULT_OK, and finishes.
 */
package cn.rongcloud.rce.kit.ui.me;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.BaseActivity;
import cn.rongcloud.rce.kit.ui.util.Const;
import io.rong.imkit.rcelib.BooleanResultCallback;
import io.rong.imkit.rcelib.CacheTask;
import io.rong.imkit.rcelib.UserTask;
import io.rong.imkit.RceErrorCode;
import io.rong.imkit.rcelib.DefaultPortraitGenerate;
import io.rong.imkit.RongIM;
import io.rong.imlib.model.UserInfo;

//访客登录修改昵称
public class VisitorModifyNameActivity extends BaseActivity {
    private EditText etName;
    private ImageView ivClear;
    /**
     * Save button in the custom action bar; it is assigned in onCreateActionBar, not in onCreate,
     * and the text watcher updates it on every edit.
     */
    private TextView tvSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_activity_visitor_modify_name);
        etName = findViewById(R.id.edit_text_content);
        ivClear = findViewById(R.id.iv_clear);
        // The current name comes from the cached staff info, and the cursor is placed after its
        // last character so typing appends to it.
        String name = CacheTask.getInstance().getMyStaffInfo().getName();
        etName.setText(name);
        etName.setSelection(name.length());
        // The keyboard request is posted to the decor view with a 100 ms delay, so it runs on a
        // later message rather than inside onCreate.
        getWindow().getDecorView().postDelayed(new Runnable() {
            @Override
            public void run() {
                showSoftKeyboard(etName);
            }
        }, 100);
        ivClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                etName.setText("");
            }
        });

        // The watcher is added after the initial setText, so it does not fire for the pre-filled
        // name; the clear icon and save button keep their layout state until the first edit.
        etName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any non-empty text shows the clear icon and enables save in the primary color;
                // clearing the field hides the icon and disables save in gray.
                if (s.length() > 0) {
                    ivClear.setVisibility(View.VISIBLE);
                    tvSave.setEnabled(true);
                    tvSave.setTextColor(getResources().getColor(R.color.color_primary));
                } else {
                    ivClear.setVisibility(View.GONE);
                    tvSave.setEnabled(false);
                    tvSave.setTextColor(getResources().getColor(R.color.color_gray_text));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }


    public void showSoftKeyboard(View view) {
        if (view.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        View titleView = actionBar.setActionBar(R.layout.rce_actionbar_option_text);
        final ImageButton imgBtnCustomNavBack = titleView.findViewById(R.id.imgbtn_custom_nav_back);
        imgBtnCustomNavBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        TextView tvTitle = titleView.findViewById(R.id.tv_custom_nav_title);
        tvTitle.setText(R.string.rce_visitor_modify_name);
        tvSave = titleView.findViewById(R.id.tv_custom_nav_option);
        tvSave.setText(R.string.rce_visitor_modify_name_save);
        tvSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String newName = etName.getText().toString();
                // The loading indicator is shown before validation, so both the invalid branch and
                // each request callback must cancel it.
                showLoading();
                if (isValidName(newName)) {
                    UserTask.getInstance().visitorModifyName(CacheTask.getInstance().getUserId(),
                            newName, new BooleanResultCallback() {
                                @Override
                                public void onTrueOnUiThread() {
                                    Toast.makeText(VisitorModifyNameActivity.this, "修改姓名成功", Toast.LENGTH_SHORT).show();
                                    // On success, the name is updated in UserTask and in the IM
                                    // user cache first, then handed back under Const.NAME before
                                    // the screen finishes.
                                    UserTask.getInstance().updateCurrentVisitorName(newName);
                                    refreshUserInfo(newName);

                                    Intent intent=new Intent();
                                    intent.putExtra(Const.NAME,newName);
                                    setResult(Activity.RESULT_OK,intent);

                                    finish();
                                    cancelLoading();
                                }

                                @Override
                                public void onFalseOnUiThread(RceErrorCode errorCode) {
                                    super.onFalseOnUiThread(errorCode);
                                    cancelLoading();
                                    // On failure, the screen stays open and the toast shows the
                                    // returned error code so the user can retry.
                                    Toast.makeText(VisitorModifyNameActivity.this, "errorcode = " + errorCode, Toast.LENGTH_SHORT).show();
                                }
                            });
                } else {
                    Toast.makeText(VisitorModifyNameActivity.this, R.string.rce_visitor_modify_name_valid, Toast.LENGTH_SHORT).show();
                    cancelLoading();
                }
            }
        });
    }


    /**
     * Builds a fresh UserInfo for the current user id, with a default avatar generated from the
     * cached staff info, and pushes it into the RongIM user cache so other screens show the new
     * name.
     */
    private void refreshUserInfo(String newName) {
        String userId = CacheTask.getInstance().getUserId();
        String avatar = DefaultPortraitGenerate.generateDefaultAvatar(CacheTask.getInstance().getMyStaffInfo());
        UserInfo user = new UserInfo(userId, newName, Uri.parse(avatar));
        RongIM.getInstance().refreshUserInfoCache(user);
    }

    /**
     * Accepts only one or more ASCII letters, digits, or CJK ideographs in the range U+4E00 to
     * U+9FA5. An empty string fails because of the "+", and a name like "Ann 1" fails because of
     * the space.
     */
    private boolean isValidName(String name) {
        String regEx = "^[a-z0-9A-Z\u4e00-\u9fa5]+$";
        return name.matches(regEx);
    }
}
