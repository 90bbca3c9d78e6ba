package io.rong.imkit.model;



import java.util.List;

/**
 * The app entries a user may see on a chat or profile (/rce-app/appSystem/getAppEntryPermission).
 */
public class AppEntryPermission {

    private String userName;
    private List<AppEntry> apps;

    public String getUserName() {
        return userName;
    }

    public List<AppEntry> getApps() {
        return apps;
    }

    public static class AppEntry {
        private String appSign;
        private String appName;
        /**
         * True when the app has news for the user (the entry shows a red dot).
         */
        private boolean updateSign;
        private List<AppEntryAction> action;

        public String getAppSign() {
            return appSign;
        }

        public String getAppName() {
            return appName;
        }

        public boolean isUpdateSign() {
            return updateSign;
        }

        public List<AppEntryAction> getAction() {
            return action;
        }
    }

    public static class AppEntryAction {
        private String androidLink;

        public String getAndroidLink() {
            return androidLink;
        }
    }
}
