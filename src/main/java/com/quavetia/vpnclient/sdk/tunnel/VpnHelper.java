/*
 * Keeps running traffic totals, current speeds, the connection duration and a connected flag in
 * one shared enum instance. Tunnel.setStatus resets these through connectSuccess on CONNECTED and
 * clears the flag on DISCONNECTED. Tunnel's receiver feeds each traffic update into
 * updateConnectionStatus, which adds the parsed amounts to the totals and, while connected, pushes
 * raw and formatted figures to the callback. updateTime seeds a seconds counter from the last
 * duration string, and each getConnectTime call formats that counter and then advances it by one
 * second.
 */
package com.quavetia.vpnclient.sdk.tunnel;

import android.text.TextUtils;

import com.quavetia.vpnclient.sdk.tunnelsdk.TunnelStateCallback;
import com.quavetia.vpnclient.sdk.xlog.SnowXLog;

import de.blinkt.openvpn.core.OpenVPNThread;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

public enum VpnHelper {

    INSTANCE;

    private String duration;

    /**
     * Running total of the amounts parsed from each update; the formatting methods treat its unit
     * as kb.
     */
    private BigDecimal inByte = BigDecimal.ZERO;

    private BigDecimal outByte = BigDecimal.ZERO;

    private String inSpeed;

    private String outSpeed;

    /**
     * Set true by connectSuccess and changed through setStatus; updateConnectionStatus only
     * notifies the callback while it is true.
     */
    private Boolean status = false;

    private static final BigDecimal BIG_DECIMAL_MB = new BigDecimal(1024);
    private static final BigDecimal BIG_DECIMAL_GB = BIG_DECIMAL_MB.multiply(BIG_DECIMAL_MB);

    private long connectTime;

    public String getDuration() {
        return duration;
    }

    public String getInSpeed() {
        return inSpeed;
    }

    public String getOutSpeed() {
        return outSpeed;
    }

    public Boolean getStatus() {
        return status;
    }

    public void connectSuccess() {
        status = true;
        duration = "00:00:00";
        inByte = BigDecimal.ZERO;
        outByte = BigDecimal.ZERO;
        inSpeed = "0 kb/s";
        outSpeed = "0 kb/s";
    }

    public String getConnectTime() {
        // Post-increment: with connectTime at 3725 this returns "01:02:05" and leaves 3726 for the
        // next call.
        return getFormatTime(connectTime++);
    }

    /**
     * Does nothing unless status is true; any exception while stopping is rethrown wrapped in a
     * RuntimeException.
     */
    public void stopVpn() {
        try {
            if (status) {
                OpenVPNThread.stop();
                Tunnel.INSTANCE.stopVpn();
                status = false;
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void updateConnectionStatus(String duration, String lastPacketReceive, String byteIn, String byteOut,TunnelStateCallback tunnelStateCallback) {

        VpnHelper.INSTANCE.duration = duration;

        // Both strings must be non-null. The text before the first '-' is trimmed, cut at the
        // first space and stripped of its first character. For "x42 kb - 5 KB/s" that gives the
        // amount 42 and the speed "5 kb/s". A non-numeric amount, or a string with no '-', throws,
        // and Tunnel's receiver catches the exception.
        if (!TextUtils.isEmpty(byteOut.trim())) {
            String[] byteArrays = byteOut.split("-");
            String oByte = byteArrays[0].trim().split(" ")[0].trim().substring(1);
            String oSpeed = byteArrays[1].trim();

            outByte = outByte.add(new BigDecimal(oByte));
            outSpeed = oSpeed.toLowerCase();
        }

        if (!TextUtils.isEmpty(byteIn.trim())) {
            String[] byteArrays = byteIn.split("-");
            String inByte = byteArrays[0].trim().split(" ")[0].trim().substring(1);
            String iSpeed = byteArrays[1].trim();

            this.inByte = this.inByte.add(new BigDecimal(inByte));
            inSpeed = iSpeed.toLowerCase();
        }

        if (tunnelStateCallback != null && status) {
            tunnelStateCallback.onBytesCounter(inByte.longValue(), outByte.longValue());
            tunnelStateCallback.onSpeedCounter(inSpeed, outSpeed);
            tunnelStateCallback.onPrettyBytesCounter(VpnHelper.INSTANCE.getInByte(), VpnHelper.INSTANCE.getOutByte());
        }
    }


    public String getOutByte() {

        // The comparison is strict: 1048576 gives "1024.00 mb", 2048 gives "2.00 mb", and 1024
        // itself prints as "1024 kb".
        if (outByte.compareTo(BIG_DECIMAL_GB) > 0) {
            return outByte.divide(BIG_DECIMAL_GB, 2, RoundingMode.HALF_UP) + " gb";
        }else if (outByte.compareTo(BIG_DECIMAL_MB) > 0) {
            return outByte.divide(BIG_DECIMAL_MB, 2, RoundingMode.HALF_UP) + " mb";
        }else {
            return outByte.toString() + " kb";

        }
    }

    public String getInByte() {
        if (inByte.compareTo(BIG_DECIMAL_GB) > 0) {
            return inByte.divide(BIG_DECIMAL_GB, 2, RoundingMode.HALF_UP) + " gb";
        }else if (inByte.compareTo(BIG_DECIMAL_MB) > 0) {
            return inByte.divide(BIG_DECIMAL_MB, 2, RoundingMode.HALF_UP) + " mb";
        }else {
            return inByte.toString() + " kb";
        }
    }

    //region some util functions for Vpn Helper
    public void setStatus(Boolean status) {
        this.status = status;
    }

    /**
     * Parses "HH:MM:SS" into seconds, so "01:02:05" gives 3725. A null or malformed duration is
     * logged, and connectTime is left unchanged.
     */
    public void updateTime() {
        try {
            String[] times = duration.split(":");
            connectTime = Integer.parseInt(times[0]) * 3600 + Integer.parseInt(times[1]) * 60 + Integer.parseInt(times[2]);
        } catch (Exception e) {
            SnowXLog.writeFileLog(this.getClass(), "updateTime:更新连接时长异常");
        }

    }

    /**
     * Hours do not wrap at 24, so 90000 seconds prints as "25:00:00".
     */
    private String getFormatTime(long time) {
        return String.format(Locale.CHINA, "%02d", time / 3600) + ":" + String.format(Locale.CHINA, "%02d", (time % 3600) / 60) + ":" + String.format(Locale.CHINA, "%02d", time % 60);
    }
    //endregion
}
