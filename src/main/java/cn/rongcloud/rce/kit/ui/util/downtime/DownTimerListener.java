package cn.rongcloud.rce.kit.ui.util.downtime;

/**
 * Events of a DownTimer.
 */
public interface DownTimerListener {
    /**
     * Once a second while the time runs, with the milliseconds left.
     */
    void onTick(long millisUntilFinished);

    /**
     * The time is up.
     */
    void onFinish();
}
