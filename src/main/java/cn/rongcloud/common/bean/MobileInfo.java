package cn.rongcloud.common.bean;

/**
 * 登录页记住的账号：手机号或邮箱、区号（邮箱为空串），以及账号类型 "mobile" / "email"。
 */
public class MobileInfo {
    private static final String ACCOUNT_TYPE_EMAIL = "email";

    private String mobile;
    private String areaCode;
    private String accountType;

    public MobileInfo(String mobile, String areaCode, String accountType) {
        this.mobile = mobile;
        this.areaCode = areaCode;
        this.accountType = accountType;
    }

    public String getMobile() {
        return mobile;
    }

    public String getAreaCode() {
        return areaCode;
    }

    /**
     * 未记录类型的旧数据按手机号登录处理。
     */
    public boolean isMobileLoginWay() {
        return !ACCOUNT_TYPE_EMAIL.equals(accountType);
    }
}
