package cn.rongcloud.web;

import java.io.Serializable;

/**
 * Serializable so it can travel in Intent extras. Flag fields hold 0 or 1 and start at 0.
 */
public class LinkMetaInfo implements Serializable {
    public int full; // 0 否1 是，是否全屏页面，隐藏状态栏(默认0)
    public int hideNav; // 0 否1 是，是否隐藏整个导航栏，全屏必须隐藏。(默认0)
    public int hideClose;// 0 否1 是，是否隐藏关闭按钮(默认0)
    public int hideMore;// 0 否1 是，是否隐藏更多功能(默认0)
    public int statusBarStyle;// 状态栏图标颜色，1 黑色，2 白色。
    public int disScroll;// 0 否1 是，是否支持页面滚动(默认0)
    public String titleColor;// #抬头色值，短色值也支持，前面带#
    public String tintColor;
    public String navTitle;// 网页title，覆盖webtitle
    public String navBgColor;
    public String loadingType;
}
