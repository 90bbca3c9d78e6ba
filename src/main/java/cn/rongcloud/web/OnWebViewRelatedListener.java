/*
 * Defines the callbacks a web page host receives: changes to the navigation title and buttons,
 * action menus, closing, full screen, file choosing, image saving and meeting joins.
 */
package cn.rongcloud.web;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.tencent.smtt.sdk.WebView;

import java.util.List;

public interface OnWebViewRelatedListener {

    void onJoinMeeting(String meetingId);

    void updateNavTitle(WebView webView, String title);

    void addButtonsDynamicallyWithNaviActions(
            @NonNull List<BaseWebNaviAction> buttonActionlist);

    void addButtonsDynamicallyWithNaviActionsConfig(
            @NonNull List<WebNaviActionConfig.ActionConfig> leftButtonActionlist, @NonNull List<WebNaviActionConfig.ActionConfig> rightButtonActionlist);

    void removeLeftActionButtonViews();

    void removeRightActionButtonViews();

    void showActionMenu(String jsonString);

    void closeWindow();

    void finishActivity();

    void openAppVpnTips();

    void fullScreen();

    void fileChooserDeal(String type);

    void saveImageDataToAlbum(Activity activity, String pic);

    /**
     * Both default to doing nothing, so implementers override them only when they react to page
     * completion or link metadata.
     */
    default void onWebPageFinished(){
    }

    default void parseUrlWithLinkMetaInfo(LinkMetaInfo info) {
    }
}
