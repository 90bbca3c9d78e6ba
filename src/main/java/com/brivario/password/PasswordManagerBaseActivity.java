/*
 * Shows a password entry page with optional find-password, fingerprint and confirm buttons, and
 * leaves the outcome to subclasses through the onInputComplete and onStartFinger hooks. createApp
 * inflates the layout and wires the views. When the input reports completion, the keyboard closes
 * and focus is dropped. The entry is then either submitted at once or held until confirm is
 * pressed, depending on whether the confirm button is visible. Subclasses pick which buttons
 * appear after super.createApp has run. They reach the server and other pages through the shared
 * passwordViewModel.
 */
package com.brivario.password;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.lifecycle.ViewModelProvider;

import cn.rongcloud.BaseActivity;

import com.brivario.biometric.R;
import com.brivario.teamsui.password.PasswordInput;

/**
 * 密码管理基类页面：设置密码和验证密码的基类页面。
 *
 */
public class PasswordManagerBaseActivity extends BaseActivity {

    private PasswordInput passwordInput;

    /**
     * Protected so subclasses can send verification requests and open pages through the same
     * ViewModel instance.
     */
    protected PasswordViewModel passwordViewModel;

    private Button btnStartFinger;

    private Button btnFind;

    private Button btnConfirm;

    @Override
    protected void createApp(Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        setContentView(R.layout.pwd_base_activity);
        initView();
    }

    @Override
    protected void initViewModel() {
        super.initViewModel();
        passwordViewModel = new ViewModelProvider(this).get(PasswordViewModel.class);
    }

    @Override
    public void onBackClick() {
        // Reports RESULT_CANCELED and closes the keyboard before the base back handling finishes
        // the page, so a caller's result handler sees an explicit cancel.
        setResult(RESULT_CANCELED);
        if (passwordInput != null) {
            passwordInput.forceCloseKeyboard();
        }
        super.onBackClick();
    }

    private void initView() {
        passwordInput = findViewById(R.id.passwordInput);
        btnStartFinger = findViewById(R.id.btn_start_finger);
        btnFind = findViewById(R.id.btn_find);

        btnFind.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        passwordViewModel.toFindPassword(PasswordManagerBaseActivity.this);
                    }
                });

        btnStartFinger.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onStartFinger();
                    }
                });

        requestFocus();
        passwordInput.addInputCompleteListener(
                new PasswordInput.InputCompleteListener() {
                    @Override
                    public void complete(String content) {
                        // On completion the keyboard closes and the input loses focus before the
                        // entry is used.
                        if (passwordInput != null) {
                            passwordInput.forceCloseKeyboard();
                        }
                        clearFocus();
                        btnConfirm.setEnabled(true);
                        // With confirm shown, each completion replaces the button's listener with
                        // one bound to the newest content, so a press always submits the latest
                        // entry. With confirm hidden, the entry is submitted immediately.
                        if (getConfirmButtonVisibility() == View.VISIBLE) {
                            btnConfirm.setOnClickListener(
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            onInputComplete(content);
                                        }
                                    });
                        } else {
                            onInputComplete(content);
                        }
                    }

                    @Override
                    public void inputing() {
                        // Typing again disables confirm, so the older entry bound to its listener
                        // cannot be submitted until the next completion re-enables the button.
                        if (btnConfirm.isEnabled()) {
                            btnConfirm.setEnabled(false);
                        }
                    }
                });

        // The callbacks above read btnConfirm only when they fire, so looking it up after
        // registering them still gives them the button.
        btnConfirm = findViewById(R.id.btn_confirm);
    }

    protected void setCanStartFinger(boolean canStartFinger) {
        // GONE rather than INVISIBLE, so a hidden button also gives up its space in the layout.
        btnStartFinger.setVisibility(canStartFinger ? View.VISIBLE : View.GONE);
    }

    protected void setCanFind(boolean canFind) {
        btnFind.setVisibility(canFind ? View.VISIBLE : View.GONE);
    }

    /**
     * 设置确认按钮是否可见
     */
    protected void setConfirmButtonVisibility(int visibility) {
        if (btnConfirm != null) {

            btnConfirm.setVisibility(visibility);
        }
    }

    protected int getConfirmButtonVisibility() {
        if (btnConfirm != null) {
            return btnConfirm.getVisibility();
        }
        // -1 matches none of VISIBLE, INVISIBLE or GONE, so a check against VISIBLE treats a
        // missing button as not shown.
        return -1;
    }

    /**
     * Empty hooks that the fingerprint button and input completion call; subclasses override them
     * to act.
     */
    protected void onStartFinger() {

    }

    protected void onInputComplete(String content) {

    }

    protected void resetInput() {
        if (passwordInput != null) {
            // Empties the entry, then simulates a tap on the input so the user can start over.
            passwordInput.clearContent();
            passwordInput.performClick();
        }
    }

    protected void requestFocus() {
        if (passwordInput != null) {
            passwordInput.focus();
        }
    }

    protected void clearFocus() {
        if (passwordInput != null) {
            passwordInput.unfocus();
        }
    }
}
