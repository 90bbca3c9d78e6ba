/*
 * Holds one call-quality sample for reporting: record id, meeting type, two time strings, three
 * preformatted JSON strings and the sampling interval. reportVideoQualitySampleData copies these
 * fields into its event map. A helper also renders a string list as bracketed, comma-separated
 * text.
 */
package cn.rongcloud.esreport;

import android.text.TextUtils;

import java.util.List;

public class VideoQualityReportEsInfo {
    // 通话记录Id
    private String recordId;
    private String timeFormatA;
    private String timeFormatB;
    // 通话类型
    private String meetingType;
    private String jsonA;
    private String jsonB;
    private String jsonC;
    // 采样的时间间隔
    private int samplingInterval;

    public String getRecordId() {
        return recordId;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public String getTimeFormatA() {
        return timeFormatA;
    }

    public void setTimeFormatA(String timeFormatA) {
        this.timeFormatA = timeFormatA;
    }

    public String getTimeFormatB() {
        return timeFormatB;
    }

    public void setTimeFormatB(String timeFormatB) {
        this.timeFormatB = timeFormatB;
    }

    public String getJsonA() {
        return jsonA;
    }

    public void setJsonA(String jsonA) {
        this.jsonA = jsonA;
    }

    public String getJsonB() {
        return jsonB;
    }

    public void setJsonB(String jsonB) {
        this.jsonB = jsonB;
    }

    public String getJsonC() {
        return jsonC;
    }

    public void setJsonC(String jsonC) {
        this.jsonC = jsonC;
    }

    public String getMeetingType() {
        return meetingType;
    }

    public void setMeetingType(String meetingType) {
        this.meetingType = meetingType;
    }

    /**
     * Returns the int interval widened to double, so callers see 5.0 for a stored 5.
     */
    public double getSamplingInterval() {
        return samplingInterval;
    }

    public void setSamplingInterval(int samplingInterval) {
        this.samplingInterval = samplingInterval;
    }

    /**
     * 列表转换为字符串
     *
     * @param list 列表
     * @return 字符串
     */
    public String arrayListToString(List<String> list) {
        // Null or empty lists give "[]". Otherwise non-empty elements are joined by commas inside
        // brackets, without quoting, and null or empty ones are skipped: ["a", "", "b"] gives
        // "[a,b]" and [""] gives "[]".
        if (list == null || list.isEmpty()) {
            return "[]";
        }

        StringBuilder sb = new StringBuilder();
        int listSize = list.size();
        for (int i = 0; i < listSize; i++) {
            String one = list.get(i);
            // A leading empty element must still open the bracket, because the non-empty branch
            // below opens it only when the first element is non-empty.
            if (i == 0 && TextUtils.isEmpty(one)) {
                sb.append("[");
            }
            if (!TextUtils.isEmpty(one)) {
                // The last non-empty element closes the list; if it is also the first, the bracket
                // opens here too, so ["a"] gives "[a]".
                if (i == listSize - 1) {
                    if (i == 0) {
                        sb.append("[");
                    }
                    sb.append(one);
                    sb.append("]");
                } else {
                    if (i == 0) {
                        sb.append("[");
                        sb.append(one);
                        sb.append(",");
                    } else {
                        sb.append(one);
                        sb.append(",");
                    }
                }
            } else if (i == listSize - 1) {
                // An empty last element leaves the previous element's trailing comma to trim:
                // ["a", ""] reads "[a," before this step and "[a]" after it.
                if (sb.charAt(sb.length() - 1) == ',') {
                    sb.setLength(sb.length() - 1);
                }
                sb.append("]");
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return "VideoQualityReportEsInfo{" +
                "recordId='" + recordId + '\'' +
                ", timeFormatA='" + timeFormatA + '\'' +
                ", timeFormatB='" + timeFormatB + '\'' +
                ", meetingType='" + meetingType + '\'' +
                ", jsonA='" + jsonA + '\'' +
                ", jsonB='" + jsonB + '\'' +
                ", jsonC='" + jsonC + '\'' +
                ", samplingInterval=" + samplingInterval +
                '}';
    }


}
