/*
 * Holds a login token and a nested record of the user's account names, nickname, email and code,
 * all in public fields.
 */
package cn.rongcloud.rce.lib.model;

public class GetWayLoginInfo {

    public String token;
    public UserInfoDTO userInfoDTO;

    public static class UserInfoDTO {
        public String domainAccount;
        public String accountName;
        public String nickname;

        public String email;
        public String mdmCode;
    }
}
