/*
 * Holds a login response that Gson fills, mostly through snake_case field names, with staff mapped
 * to staffInfo. There are no setters, and the getters expose fields directly or convert them, as
 * getUserType does through UserType.valueOf. LoginStatusEntity carries the per-item status entries
 * found in login_status.
 */
package cn.rongcloud.rce.lib.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class LoginInfo {
    private String token;
    @SerializedName("staff")
    private StaffInfo staffInfo;
    private int user_type;
    private List<LoginStatusEntity> login_status;
    private long unlock_expired_time;
    private long retry_count;
    /**
     * Defaults to -1 so that getPwdSecurity can tell a missing password_security key apart from a
     * real 0. The initializer runs because the class keeps an implicit no-arg constructor.
     */
    private int password_security = -1;
    private String session_id;

    /**
     * Returns the stored list itself, so changes made by callers affect this object; it is null if
     * the response had no login_status.
     */
    public List<LoginStatusEntity> getLoginStatus() {
        return this.login_status;
    }

    public long getUnlockExpiredTime() {
        return this.unlock_expired_time;
    }

    public long getRetryCount() {
        return this.retry_count;
    }

    public String getToken() {
        return token;
    }

    public StaffInfo getStaffInfo() {
        return staffInfo;
    }

    public UserType getUserType() {
        return UserType.valueOf(user_type);
    }

    public int getPwdSecurity() {
        return this.password_security;
    }

    /**
     * Returns true only when the staff record's mobile access value equals 1; a response without
     * staff leaves staffInfo null, and this call then throws NullPointerException.
     */
    public boolean getMobileAccess() {
        return this.staffInfo.getMobileAccess() == 1;
    }

    public String getSession_id() {
        return session_id;
    }

    /**
     * Has only a constructor that takes every field, and offers no getters for type or targetId;
     * value and updateDt are the only fields that can change after construction.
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
            return this.title;
        }

        public String getValue() {
            return this.value;
        }

        public long getUpdateDt() {
            return this.updateDt;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public void setUpdateDt(long updateDt) {
            this.updateDt = updateDt;
        }
    }
}
