/*
 * Holds extra staff details in public fields; sex is an int that defaults to 0.
 */
package cn.rongcloud.rce.lib.model;

public class StaffExtraInfo {
    public String userName;  //vpn用户登录的域账号用户名，不是staff.name，手机号或邮箱

    public String workPlaceName; //用户所属规则的描述，如C区07座21层

    public String addressBookAuth;  //零信任通讯录权限

    public int sex;
}
