/*
 * Holds the result of a workbench route check; browseAuth is false when no value is set.
 */
package cn.rongcloud.rce.lib.model;

public class HomePageInfo {

    /**
     * 工作台路由设置
     */

    public String viewer;         // 请求人姓名

    public String respondent;   // 应答人姓名

    public boolean browseAuth;      //   是否有浏览权限
}
