package cn.rongcloud.rce.kit.ui.widget;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * The "get code" button: after a code is sent it is disabled for 60 seconds and shows the seconds
 * left ("59s"), then shows its own text again and can be pressed.
 */
public class RceCountDownButton extends AppCompatButton {

    private static final long COUNT_DOWN_MILLIS = 60_000;
    private static final long INTERVAL_MILLIS = 1_000;

    private CharSequence normalText;
    private CountDownTimer timer;

    public RceCountDownButton(Context context) {
        super(context);
    }

    public RceCountDownButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RceCountDownButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void startCountDown() {
        cancelCountDown();
        normalText = getText();
        setEnabled(false);
        timer = new CountDownTimer(COUNT_DOWN_MILLIS, INTERVAL_MILLIS) {
            @Override
            public void onTick(long millisUntilFinished) {
                setText((millisUntilFinished + 999) / 1000 + "s");
            }

            @Override
            public void onFinish() {
                reset();
            }
        };
        timer.start();
    }

    /** Stops a running count and makes the button usable again. */
    public void cancelCountDown() {
        if (timer != null) {
            timer.cancel();
            reset();
        }
    }

    private void reset() {
        timer = null;
        if (normalText != null) {
            setText(normalText);
        }
        setEnabled(true);
    }

    @Override
    protected void onDetachedFromWindow() {
        if (timer != null) {
            timer.cancel();
            reset();
        }
        super.onDetachedFromWindow();
    }
}
