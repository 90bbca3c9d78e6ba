package cn.rongcloud.rce.kit.ui.util.downtime;

/**
 * Hears a DownTimer: each second left, and the end.
 */
public interface DownTimerListener {
    void onTick(long millisUntilFinished);

    void onFinish();
}
