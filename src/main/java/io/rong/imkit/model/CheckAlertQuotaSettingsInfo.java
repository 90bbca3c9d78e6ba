/*
 * Holds three limits for prompt frequency: an alert interval and an alert count for one call mode,
 * and a toast interval for the other, with intervals in seconds. Accessors store and return values
 * without range checks.
 */
package io.rong.imkit.model;

import java.io.Serializable;

/**
 * 提示频率限制设置
 */
public class CheckAlertQuotaSettingsInfo implements Serializable {
    /**
     * 双工通话(授权)，提示间隔，单位：秒
     */
    private double alertIntervalLimit;
    /**
     * 双工通话(授权)，累计提示次数
     */
    private double alertCountLimit;
    /**
     * 单工通话(未授权)，toast提示间隔，必填项，单位：秒
     */
    private double toastIntervalLimit;

    public double getAlertIntervalLimit() {
        return alertIntervalLimit;
    }

    public void setAlertIntervalLimit(double alertIntervalLimit) {
        this.alertIntervalLimit = alertIntervalLimit;
    }

    /**
     * The count is kept as a double, so comparing it with an integer counter needs a cast or a
     * numeric comparison.
     */
    public double getAlertCountLimit() {
        return alertCountLimit;
    }

    public void setAlertCountLimit(double alertCountLimit) {
        this.alertCountLimit = alertCountLimit;
    }

    public double getToastIntervalLimit() {
        return toastIntervalLimit;
    }

    public void setToastIntervalLimit(double toastIntervalLimit) {
        this.toastIntervalLimit = toastIntervalLimit;
    }

    /**
     * Renders all three limits in one line.
     */
    @Override
    public String toString() {
        return "CheckAlertQuotaSettingsInfo{" +
                "alertIntervalLimit=" + alertIntervalLimit +
                ", alertCountLimit=" + alertCountLimit +
                ", toastIntervalLimit=" + toastIntervalLimit +
                '}';
    }
}
