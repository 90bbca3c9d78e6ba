/*
 * Holds a login result as public fields: a token plus a nested UserInfoDTO with the account's
 * profile strings, each class with a toString that prints every field for logging.
 */
package io.rong.imkit.model;

public class GetWayLoginInfo {
    public String token;
    public UserInfoDTO userInfoDTO;

    @Override
    public String toString() {
        return "GetWayLoginInfo{" +
                "token='" + token + '\'' +
                ", userInfoDTO=" + userInfoDTO +
                '}';
    }

    /**
     * Static, so it can be created and deserialized without an enclosing GetWayLoginInfo instance;
     * its toString prints null for unset fields.
     */
    public static class UserInfoDTO {
        public String mdmCode;
        public String domainAccount;
        public String accountName;
        public String nickname;
        public String email;
        public String emCode;

        @Override
        public String toString() {
            return "UserInfoDTO{" +
                    "mdmCode='" + mdmCode + '\'' +
                    ", domainAccount='" + domainAccount + '\'' +
                    ", accountName='" + accountName + '\'' +
                    ", nickname='" + nickname + '\'' +
                    ", email='" + email + '\'' +
                    ", emCode='" + emCode + '\'' +
                    '}';
        }
    }
}
