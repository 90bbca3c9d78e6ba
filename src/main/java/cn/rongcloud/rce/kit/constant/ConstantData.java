/*
 * Holds shared string constants: page paths and URLs, AI entry target ids and addresses, home grid
 * item ids, message expiry option keys and lk_meta parameters for opening pages as full windows.
 * ANNUAL_REPORT_URL is not a compile-time constant. It is computed once, when the class is first
 * initialized, from the host of the base server address. So the server address must already be
 * available at that moment, and a later change to it is not picked up.
 */
package cn.rongcloud.rce.kit.constant;

import android.net.Uri;

import cn.rongcloud.common.manager.ServerAddressManager;

/**
 * 常量类
 */
public class ConstantData {
    /**
     * 年度报告地址
     */
    public static final String ANNUAL_REPORT_URL = "https://" + Uri.parse(ServerAddressManager.getInstance().getServerAddress().getBaseServer()).getHost()
            + "/discover/yearEndReport?lk_meta=%7B%22hideNav%22%3A1%2C%22loadingType%22%3A%22top%22%2C%22navTitle%22%3A%22%22%2C%22full%22%3A1%7D&app_oplatform=360teams&win_id=yearly_report&teams_title=%E5%B9%B4%E5%BA%A6%E6%8A%A5%E5%91%8A&win_config=%7B%22width%22%3A375%2C%22height%22%3A816%2C%22resizable%22%3Afalse%2C%22maximizable%22%3Afalse%7D&navigation_to=win";

    /**
     * 会议反馈url
     */
    public static final String MEETING_FEEDBACK_URL_PATH = "/discover/meeting/feedback";

    /**
     * A relative path with no host, unlike the annual report URL.
     */
    public static final String MEETING_FEEDBACK_URL_PATH_FAULT = "/discover/meeting/fault";

    // AI和插件
    public static final String HOME_GPT_RELEASE_TARGET_ID = "obku2adlSAgoj5OxnmEHgk";
    /**
     * Opaque identifiers; each release value has a debug counterpart.
     */
    public static final String HOME_GPT_DEBUG_TARGET_ID = "GPW6EsLmSTcp2QXvcfB-5s";
    public static final String HOME_IMAI_RELEASE_TARGET_URL = "https://im.workspace.example/miniapps/ai";
    public static final String HOME_IMAI_DEBUG_TARGET_URL = "https://sit-im.workspace.example/miniapps/ai";


    // 首页宫格id
    public static final String MAIN_CHAT = "chat";
    public static final String MAIN_CONTACT = "contact";
    public static final String MAIN_WORK = "work";
    public static final String MAIN_DOC = "doc";
    public static final String MAIN_MEETING = "meeting";
    public static final String MAIN_TASK = "task";
    public static final String MAIN_TODO = "todo";
    public static final String MAIN_AI_MINUTES = "aiMinutes";
    public static final String MAIN_SCHEDULE = "schedule";
    public static final String MAIN_T5T = "t5t";

    // 个人页
    public static final String AREA_CODE_INFO = "areaCodeInfo";

    // 消息过期设置
    public static final String ALL_DAY_TODAY = "today";
    /**
     * These are keys, not amounts of time, so turning them into a duration happens outside this
     * class.
     */
    public static final String FOUR_HOURS = "fourHours";
    public static final String ONE_HOUR = "oneHour";
    public static final String THIRTY_MINUTES = "thirtyMinutes";
    public static final String OTHER_TIME = "others";

    // lk_meta 参数：以独立窗口（隐藏标题栏）打开页面
    public static final String T5T_LK_META = "%7B%22full%22:1%7D";
    /**
     * Already percent-encoded, so it must be appended to a URL as it is; encoding it again would
     * break the parameter.
     */
    public static final String LK_META = "%7B%22loadingType%22%3A%22top%22%2C%22navTitle%22%3A%22%22%2C%22full%22%3A1%2C%22hideMore%22%3A1%2C%22hideNav%22%3A1%2C%22hideClose%22%3A1%7D";
}
