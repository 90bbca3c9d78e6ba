package cn.rongcloud.rce.kit.ui.widget;

import android.content.Context;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import cn.rongcloud.rce.kit.R;

/**
 * The "get verification code" button. startCountDown disables it for 60 seconds, showing the
 * seconds left; when the time is up, or on cancelCountDown, it reads "get code" again and can be
 * tapped.
 */
public class RceCountDownButton extends AppCompatButton {

    private static final long COUNT_DOWN_MS = 60_000L;
    private static final long TICK_MS = 1_000L;

    private CountDownTimer timer;

    public RceCountDownButton(Context context) {
        super(context);
        init();
    }

    public RceCountDownButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RceCountDownButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        if (TextUtils.isEmpty(getText())) {
            setText(R.string.rce_get_msg_code);
        }
    }

    public void startCountDown() {
        cancelTimer();
        setEnabled(false);
        timer = new CountDownTimer(COUNT_DOWN_MS, TICK_MS) {
            @Override
            public void onTick(long millisUntilFinished) {
                int seconds = (int) ((millisUntilFinished + TICK_MS - 1) / TICK_MS);
                setText(getContext().getString(R.string.rce_count_down_resend, seconds));
            }

            @Override
            public void onFinish() {
                timer = null;
                reset();
            }
        };
        timer.start();
    }

    public void cancelCountDown() {
        cancelTimer();
        reset();
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void reset() {
        setText(R.string.rce_get_msg_code);
        setEnabled(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        cancelTimer();
        super.onDetachedFromWindow();
    }
}
