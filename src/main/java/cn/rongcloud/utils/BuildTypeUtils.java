/*
 * Picks one of two fixed User-Agent fragments from the brand check on the app-wide context.
 */
package cn.rongcloud.utils;

import cn.rongcloud.common.ContextManager;
import cn.rongcloud.common.util.Brand;

/**
 * WebView User-Agent 中标识本应用品牌的片段，后面紧接版本号。
 */
public class BuildTypeUtils {

    /**
     * 例如 " Teams/"，qteams 品牌为 " QTeams/"。
     */
    public static String getBuildTypeTeams() {
        return Brand.isQteams(ContextManager.getContext()) ? " QTeams/" : " Teams/";
    }
}
