package io.rong.imkit.conversationlist.model;

import android.content.Context;

import io.rong.imkit.model.AppNotificationInfo;
import io.rong.imkit.model.UserType;
import io.rong.imlib.model.Conversation;

import java.util.List;

/**
 * A one-to-one row (private, robot, app or system chat): also knows what kind of user the other
 * side is, the pendant over their portrait and the app notices (OKR, weekly) waiting from them.
 */
public class SingleConversation extends BaseUiConversation {

    private UserType userType;
    private String pendantUrl;
    private List<AppNotificationInfo> appNotificationInfos;

    public SingleConversation(Context context, Conversation conversation) {
        super(context, conversation);
    }

    public UserType getUserType() {
        return userType;
    }

    public void setUserType(UserType userType) {
        this.userType = userType;
    }

    public String getPendantUrl() {
        return pendantUrl;
    }

    public void setPendantUrl(String pendantUrl) {
        this.pendantUrl = pendantUrl;
    }

    public List<AppNotificationInfo> getAppNotificationInfos() {
        return appNotificationInfos;
    }

    public void updateAppNotificationList(List<AppNotificationInfo> appNotificationInfos) {
        this.appNotificationInfos = appNotificationInfos;
    }
}
