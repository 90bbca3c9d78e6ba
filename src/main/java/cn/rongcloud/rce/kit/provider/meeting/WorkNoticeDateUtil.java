/*
 * Turns a hyphen-separated date string into a month-and-day label when the locale language tag is
 * empty or "zh", and returns every other input unchanged; the single instance is created by a
 * nested holder class on the first getInstance call.
 */
package cn.rongcloud.rce.kit.provider.meeting;

import android.text.TextUtils;

import cn.rongcloud.common.util.LanguageUtil;

public class WorkNoticeDateUtil {
    private WorkNoticeDateUtil (){}
    public static WorkNoticeDateUtil getInstance() {
        return INSTANCE.instance;
    }

    private static class INSTANCE{
        private static WorkNoticeDateUtil instance = new WorkNoticeDateUtil();
    }

    public String getMeetingBeginDate (String originDate){
        if (TextUtils.isEmpty(originDate) || !originDate.contains("-")) {
            return originDate;
        }
        String languageTag = LanguageUtil.getInstance().getLocaleLanguageTagString();
        // Other languages keep the original date string
        String date = originDate;
        if (TextUtils.isEmpty(languageTag)) {
            // Takes split fields 1 and 2, so "Y-M-D" becomes "M月D日"; the input needs at least two
            // hyphens for index 2 to exist.
            date = originDate.split("-")[1] + "月" + originDate.split("-")[2] + "日";
        } else if ("zh".equals(languageTag)) {
            date = originDate.split("-")[1] + "月" + originDate.split("-")[2] + "日";
        } else if ("en-US".equals(languageTag)) {
           
        }

        return date;
    }
}
