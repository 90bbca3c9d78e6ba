/*
 * A non-cancelable feedback dialog in which the user ticks problem checkboxes and types a
 * description, then commits or cancels. onCreate inflates the layout, sizes the window to the
 * screen width minus two margins, and wires the listeners. The checkbox listener keeps errorList
 * in step with the ticked labels, and the text watcher keeps mDescContent and the length counter
 * current. setTag chooses which checkboxes are visible and needs the views that onCreate assigns.
 * Both buttons close the keyboard and dismiss the dialog, but only commit passes errorList and the
 * description to the listener.
 */
package io.rong.callkit.zj.widget;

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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import cn.rongcloud.ScreenUtil;
import cn.rongcloud.utils.KeyboardUtils;

import io.rong.callkit.R;

import java.util.ArrayList;
import java.util.List;

/** 音视频反馈框 */
public class VideoCallQualityFeedBackFloatBoxDialog extends Dialog
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private final String TAG = "VideoQualityFeedBackFloatBoxDialog";
    private View mView;
    private TextView tvCancle;
    private TextView tvCommit;
    private EditText etQuestiomDesc;
    private CheckBox crashCheckBox;
    private CheckBox notSeeCheckBox;
    private CheckBox notHearCheckBox;
    private CheckBox noiseDeafCheckBox;
    /**
     * Holds the labels of the ticked checkboxes in the order they were ticked. It is the same list
     * instance that is handed to onCommitButtonClicked.
     */
    private List<String> errorList;
    private Context mContext;
    private WindowManager wm;
    private boolean isShown = false;
    private TextView tvDescLength;
    /**
     * Stays null until the description text first changes, so a commit without typing passes null
     * as descContent.
     */
    private String mDescContent;
    private static final String AUDIO_ERROR = "audioError";
    private static final String VIDEO_ERROR = "videoError";
    private static final String VIDEO_AUDIO_ERROR = "videoAndAudioError";
    /**
     * Picks the checkbox set in initDataShow. Only the three constant values above have an effect.
     */
    private String mTag;

    public VideoCallQualityFeedBackFloatBoxDialog(Context context) {
        super(context, R.style.rce_alertdialog_window);
        mContext = context;
        errorList = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater =
                (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.rc_voip_video_quality_feedback_float_dialog, null);
        crashCheckBox = view.findViewById(R.id.av_exception_crash_btn);
        notSeeCheckBox = view.findViewById(R.id.av_exception_not_see_btn);
        notHearCheckBox = view.findViewById(R.id.av_exception_not_hear_btn);
        noiseDeafCheckBox = view.findViewById(R.id.av_exception_noise_deafness_btn);
        etQuestiomDesc = view.findViewById(R.id.et_question_describe);
        tvDescLength = view.findViewById(R.id.tv_describe_length);

        tvCancle = view.findViewById(R.id.tv_cancle);
        tvCommit = view.findViewById(R.id.tv_commit);

        setContentView(view);
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        int popupWidth = geBoxDialogWidth();
        attributes.width = popupWidth;
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;

        getWindow().setAttributes(attributes);

        // Disables the back key, so the commit and cancel buttons are the only way out.
        setCancelable(false);

        setListener();
    }

    public void setTag(String tag) {
        mTag = tag;
        // initDataShow uses the checkbox fields assigned in onCreate, so call setTag after the
        // dialog has been shown.
        initDataShow();
    }

    private void initDataShow() {
        // Any other tag, including null, matches no branch and leaves all four checkboxes as the
        // layout defines them.
        if (VIDEO_ERROR.equals(mTag)) {
            // 对方视频卡顿  我看不到对方
            crashCheckBox.setVisibility(View.VISIBLE);
            notSeeCheckBox.setVisibility(View.VISIBLE);
            notHearCheckBox.setVisibility(View.GONE);
            noiseDeafCheckBox.setVisibility(View.GONE);
        } else if (VIDEO_AUDIO_ERROR.equals(mTag)) {
            // 对方视频卡顿  我看不到对方 对方声音卡顿  听不到对方
            crashCheckBox.setVisibility(View.VISIBLE);
            notSeeCheckBox.setVisibility(View.VISIBLE);
            notHearCheckBox.setVisibility(View.VISIBLE);
            noiseDeafCheckBox.setVisibility(View.VISIBLE);
        } else if (AUDIO_ERROR.equals(mTag)) {
            // 对方声音卡顿  听不到对方
            crashCheckBox.setVisibility(View.GONE);
            notSeeCheckBox.setVisibility(View.GONE);
            notHearCheckBox.setVisibility(View.VISIBLE);
            noiseDeafCheckBox.setVisibility(View.VISIBLE);
        }
    }

    private void setListener() {
        tvCancle.setOnClickListener(this);
        tvCommit.setOnClickListener(this);
        crashCheckBox.setOnCheckedChangeListener(this);
        notSeeCheckBox.setOnCheckedChangeListener(this);
        noiseDeafCheckBox.setOnCheckedChangeListener(this);
        notHearCheckBox.setOnCheckedChangeListener(this);

        // Handler() binds to the looper of the thread running onCreate. The focus and keyboard
        // request run 300 ms later, after onCreate has returned.
        new Handler()
                .postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                etQuestiomDesc.requestFocus();
                                KeyboardUtils.showSoftInput(etQuestiomDesc);
                            }
                        },
                        300);

        etQuestiomDesc.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(
                            CharSequence charSequence, int i, int i1, int i2) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // The text is trimmed first. Clearing the field shows a count of zero.
                        // The 200 is only displayed and is not enforced here.
                        mDescContent = etQuestiomDesc.getText().toString().trim();
                        if (!TextUtils.isEmpty(mDescContent)) {
                            tvDescLength.setText(mDescContent.length() + "/" + 200);
                        } else {
                            tvDescLength.setText("0/" + 200);
                        }
                    }
                });
    }

    private void checkedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView != null) {
            // The checkbox label is the entry stored in errorList, so label text is what the
            // listener receives.
            String desc = (String) buttonView.getText();

            if (isChecked) {
                if (!TextUtils.isEmpty(desc)) {
                    // Ticking appends to the list, and unticking removes the first equal label.
                    // For example, ticking A, ticking B, then unticking A leaves [B].
                    errorList.add(desc);
                }
            } else {
                if (!TextUtils.isEmpty(desc)) {
                    errorList.remove(desc);
                }
            }
        }
    }

    private int geBoxDialogWidth() {
        // The margin is subtracted once per side. For example, a 1080 px screen with a 60 px
        // margin gives a dialog width of 960.
        int padding = (int) mContext.getResources().getDimension(cn.rongcloud.common.R.dimen.comm_dimen_size_20);
        int screenWidth = ScreenUtil.getScreenWidth(mContext);
        return screenWidth - padding * 2;
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        // The commit branch is the only one that notifies the listener. The cancel branch falls
        // through to the shared close steps, and onCancelButtonClicked is never called from here.
        if (i == R.id.tv_commit) {
            if (onFeedbackClickedListener != null) {
                onFeedbackClickedListener.onCommitButtonClicked(errorList, mDescContent);
            }
        } else if (i == R.id.tv_cancle) {
        }
        // The keyboard is closed before dismiss for either button.
        KeyboardUtils.forceCloseKeyboard(etQuestiomDesc);
        dismiss();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        checkedChanged(buttonView, isChecked);
    }

    /** 确定/取消 按钮监听回调 */
    public interface OnFeedbackClickedListener {
        void onCommitButtonClicked(List<String> errorList, String descContent);

        void onCancelButtonClicked();
    }

    /**
     * May stay null, and in that case commit just closes the dialog.
     */
    private OnFeedbackClickedListener onFeedbackClickedListener;

    // 按钮关闭回调
    public void setOnFeedbackClickedListener(
            OnFeedbackClickedListener onFeedbackClickedListener) {
        this.onFeedbackClickedListener = onFeedbackClickedListener;
    }
}
