/*
 * Represents one platform's presence status together with the time it changed. Equality and
 * hashing use only the platform name and ignore case, so a hash set holds one entry per platform.
 * compareTo orders by updateDt alone, so an ascending sort puts the newest status last.
 */
package io.rong.imkit.model;

public class LoginStatus implements Comparable<LoginStatus>{

    public static final String LOGIN_PLATFORM_MOBILE = "Login_Status_Mobile";
    public static final String LOGIN_PLATFORM_PC = "Login_Status_PC";
    public static final String LOGIN_PLATFORM_WEB = "Login_Status_Web";
    public static final String LOGIN_STATUS_ONLINE = "online";
    public static final String LOGIN_STATUS_OFFLINE = "offline";
    public static final String LOGIN_STATUS_BUSY = "busy";
    public static final String LOGIN_STATUS_LEFT = "left";
    private String platform;
    private LOGIN_STATUS status = LOGIN_STATUS.offline;
    private long updateDt;

    public enum LOGIN_STATUS {
        online("online"),
        offline("offline"),
        busy("busy"),
        left("leave");

        private String status;

        LOGIN_STATUS(String status) {
            this.status = status;
        }

        /**
         * Compares each constant's stored text ignoring case, so "LEAVE" gives left; null or
         * unmatched text returns null.
         */
        public static LOGIN_STATUS fromString(String status) {
            for (LOGIN_STATUS loginStatus : LOGIN_STATUS.values()) {
                if (loginStatus.status.equalsIgnoreCase(status)) {
                    return loginStatus;
                }
            }
            return null;
        }

    }

    public LoginStatus(String platform, LOGIN_STATUS status, long updateDt) {
        this.platform = platform;
        this.status = status;
        this.updateDt = updateDt;
    }

    public String getPlatform() {
        return platform;
    }

    public LOGIN_STATUS getStatus() {
        return status;
    }

    public long getUpdateDt() {
        return updateDt;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof LoginStatus) {
            if (platform != null && platform.equalsIgnoreCase(((LoginStatus) obj).getPlatform())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        int h = 0;
        if (platform != null) {
            for (int i = 0; i < platform.length(); i++) {
                // Folding each char through upper case and then lower case keeps the hash equal
                // for platforms that equalsIgnoreCase treats as equal; for example, "Pc" and "pC"
                // both give 31*112+99 = 3571.
                h = 31 * h + Character.toLowerCase(Character.toUpperCase(platform.charAt(i)));
            }
        }
        return h;
    }

    @Override
    public int compareTo(LoginStatus another) {
        // Compares the values instead of subtracting them, so large updateDt gaps cannot overflow
        // an int result; for example, 5 against 9 gives -1.
        if (updateDt > another.updateDt) {
            return 1;
        } else if(updateDt < another.updateDt) {
            return -1;
        } else {
            return 0;
        }
    }
}
