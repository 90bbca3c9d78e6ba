/*
 * Collects a free-text comment in a dialog and hands it to a listener. onCreate inflates the
 * layout, sizes the window and calls setListener. setListener wires both buttons, opens the
 * keyboard after a short delay and keeps the trimmed text and its length counter current. A click
 * on either button reports to the listener if one is set, then closes the keyboard and dismisses
 * the dialog. Because the dialog is not cancelable, those two buttons are the only way out.
 */
package cn.rongcloud.rce.kit.ui.rtc.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.rongcloud.ScreenUtil;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.utils.KeyboardUtils;

/**
 * 语音转文字评价弹窗
 */
public class SpeechToTextEvaluateDialog extends Dialog implements View.OnClickListener {
    // 提交按钮
    private TextView tvRoastCommit;
    // 取消按钮
    private TextView tvRoastCancle;
    // 吐槽描述文本
    private EditText etRoastDesc;
    // 吐槽文本长度
    private TextView tvRoastDescLength;

    private Context mContext;
    /**
     * Trimmed input, refreshed on every text change. It stays null until the text first changes,
     * and commit then passes that null on.
     */
    private String mRoastContent;
    /**
     * Optional. When it is null, button clicks still close the dialog but report nothing.
     */
    private SpeechToTextEvaluateDialog.OnSpeechToTextClickedListener mOnSpeechToTextClickedListener;

    public SpeechToTextEvaluateDialog(Context context) {
        super(context, R.style.rce_alertdialog_window);
        mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.rc_voice_speech_to_text_evaluate_dialog, null);
        etRoastDesc = (EditText) view.findViewById(R.id.et_roast_describe);
        tvRoastDescLength = (TextView) view.findViewById(R.id.tv_roast_describe_length);
        tvRoastCancle = (TextView) view.findViewById(R.id.tv_roast_cancle);
        tvRoastCommit = (TextView) view.findViewById(R.id.tv_roast_commit);
        this.setContentView(view);
        WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();
        int dialogWidth = geBoxDialogWidth();
        layoutParams.width = dialogWidth;
        // -2 is WRAP_CONTENT, so the height follows the content while the width is fixed above.
        layoutParams.height = -2;
        this.getWindow().setAttributes(layoutParams);
        // Back presses and outside touches do not dismiss the dialog, so only the two buttons
        // close it.
        this.setCancelable(false);
        setListener();
    }

    private void setListener() {
        tvRoastCancle.setOnClickListener(this);
        tvRoastCommit.setOnClickListener(this);

        // 键盘弹出
        new Handler().postDelayed(new Runnable() {
            public void run() {
                etRoastDesc.requestFocus();
                KeyboardUtils.showSoftInput(etRoastDesc);
            }
        }, 300);

        etRoastDesc.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // 当前输入文字长度
                mRoastContent = etRoastDesc.getText().toString().trim();
                if (!TextUtils.isEmpty(mRoastContent)) {
                    // Counts the trimmed text, so leading and trailing spaces are not counted; for
                    // example, "  ok " shows 2/100.
                    tvRoastDescLength.setText(mRoastContent.length() + "/100");
                } else {
                    tvRoastDescLength.setText("0/100");
                }
            }
        });
    }

    private int geBoxDialogWidth() {
        final int space = (int) mContext.getResources().getDimension(cn.rongcloud.common.R.dimen.comm_dimen_size_20);
        // For example, a 1080 px screen with the dimension resolving to 60 px gives 1080 - 120 =
        // 960 px.
        return ScreenUtil.getScreenWidth(mContext) - space * 2;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.tv_roast_commit) {
            if (mOnSpeechToTextClickedListener != null) {
                mOnSpeechToTextClickedListener.onCommitButtonClicked(mRoastContent);
            }
        } else if (id == R.id.tv_roast_cancle) {
            if (mOnSpeechToTextClickedListener != null) {
                mOnSpeechToTextClickedListener.onCancelButtonClicked();
            }
        }
        // Runs for either button, after the listener, so the keyboard is closed before the window
        // goes away.
        KeyboardUtils.forceCloseKeyboard(etRoastDesc);
        dismiss();
    }

    public void setOnFeedbackClickedListener(OnSpeechToTextClickedListener clickedListener) {
        mOnSpeechToTextClickedListener = clickedListener;
    }

    public interface OnSpeechToTextClickedListener {
        void onCommitButtonClicked(String content);

        void onCancelButtonClicked();
    }

}
