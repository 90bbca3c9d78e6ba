/*
 * Holds a parsed login result: per-platform login status entries, unlock_expired_time,
 * retry_count, session id, token, user type, password_security and the staff profile. Gson fills
 * most fields by name and maps staff to staffInfo. Only getters are exposed, although
 * LoginStatusEntity entries can have their value and update time changed afterwards.
 */
package io.rong.imkit.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LoginInfo {
    /**
     * token   String   IM用户token
     * staffInfo   StaffInfo   员工个人信息
     */
    private List<LoginStatusEntity> login_status;
    private long unlock_expired_time;
    private long retry_count;
    private String session_id;
    private String token;
    private int user_type;
    /**
     * Starts at -1. Gson runs this initializer through the implicit no-argument constructor, so -1
     * remains when the key is absent.
     */
    private int password_security = -1;
    @SerializedName("staff")
    private StaffInfo staffInfo;

    public List<LoginStatusEntity> getLoginStatus() {
        return login_status;
    }

    public long getUnlockExpiredTime(){
        return unlock_expired_time;
    }

    public long getRetryCount(){
        return retry_count;
    }

    public String getToken() {
        return token;
    }

    public StaffInfo getStaffInfo() {
        return staffInfo;
    }

    /**
     * Converts user_type through UserType.valueOf on every call.
     */
    public UserType getUserType() {
        return UserType.valueOf(user_type);
    }

    public int getPwdSecurity() {
        return password_security;
    }

    /**
     * Requires staffInfo to be non-null; returns true only when StaffInfo.getMobileAccess()
     * returns exactly 1.
     */
    public boolean getMobileAccess() {
        return staffInfo.getMobileAccess() == 1;
    }

    /**
     * One status row with type, target, title, value and update time; only value and updateDt can
     * change after construction.
     */
    public static class LoginStatusEntity {
         private int type;
        private String targetId;
        private String title;
        private String value;
        private long updateDt;

        public LoginStatusEntity(int type, String targetId, String title, String value, long updateDt) {
            this.type = type;
            this.targetId = targetId;
            this.title = title;
            this.value = value;
            this.updateDt = updateDt;
        }

        public String getTitle() {
            return title;
        }

        public String getValue() {
            return value;
        }

        public long getUpdateDt() {
            return updateDt;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public void setUpdateDt(long updateDt) {
            this.updateDt = updateDt;
        }
    }

    public String getSession_id() {
        return session_id;
    }

    @Override
    public String toString() {
        return "LoginInfo{" +
                "session_id='" + session_id + '\'' +
                ", login_status=" + login_status +
                ", staffInfo=" + staffInfo +
                ", token='" + token + '\'' +
                ", user_type=" + user_type +
                ", password_security=" + password_security +
                ", unlock_expired_time=" + unlock_expired_time +
                ", retry_count=" + retry_count +
                '}';
    }
}
