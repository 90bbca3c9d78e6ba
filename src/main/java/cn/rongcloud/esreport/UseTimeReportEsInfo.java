/*
 * Serializable value bean for one day of usage data: a date string with its zone, a plain date, a
 * launch count and a 24-slot array of per-hour active time. Equality and hashing compare the array
 * by content, so two beans with equal hourly values match even when they hold distinct arrays.
 */
package cn.rongcloud.esreport;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

public class UseTimeReportEsInfo implements Serializable {
    // 日期，带上时区
    private String pD;
    // 每小时的活跃时间
    private long[] jsonA = new long[24];
    // 启动次数
    private int launch;
    // 日期
    private String date;

    public String getpD() {
        return pD;
    }

    public void setpD(String pD) {
        this.pD = pD;
    }

    public int getLaunch() {
        return launch;
    }

    public void setLaunch(int launch) {
        this.launch = launch;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Returns the stored array itself, so writes through it change this bean, its equality and its
     * hash.
     */
    public long[] getJsonA() {
        return jsonA;
    }

    /**
     * The length is not checked, so a replacement array need not keep 24 slots.
     */
    public void setJsonA(long[] jsonA) {
        this.jsonA = jsonA;
    }

    @Override
    public String toString() {
        return "UseTimeReportEsInfo{" +
                "pD='" + pD + '\'' +
                ", jsonA=" + Arrays.toString(jsonA) +
                ", launch=" + launch +
                ", date='" + date + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UseTimeReportEsInfo that = (UseTimeReportEsInfo) o;
        return launch == that.launch && Objects.equals(pD, that.pD) && Arrays.equals(jsonA, that.jsonA) && Objects.equals(date, that.date);
    }

    @Override
    public int hashCode() {
        int result = Objects.hash(pD, launch, date);
        result = 31 * result + Arrays.hashCode(jsonA);
        return result;
    }
}
