/*
 * Builds and starts Android intents for the app's screens from one shared registry, so callers
 * name a screen type instead of its class. Most routes look the class up in sActivityMap through
 * intent(), conversationIntent() or webIntent(), add their extras and hand the intent to start().
 * start() drops a null intent or context, adds FLAG_ACTIVITY_NEW_TASK for a non-Activity context
 * and counts in sRouted. registerActivity has to run before routing: an unregistered type is
 * logged and nothing opens, except file preview, which throws, and the combine view, which falls
 * back to the kit's class. For-result, login and file-preview routes start their screens
 * themselves, and the login route is gated by sLoginPagePresented.
 */
package io.rong.imkit.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.bean.RemindableMeeting;

import io.rong.common.RLog;
import io.rong.imkit.activity.CombineWebViewActivity;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.FileMessage;
import io.rong.message.RichContentMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The app's router. Screens are registered by type at start ({@link #registerActivity}); each routeToX builds
 * the intent with the extras its screen reads and starts it. Web pages all open in the registered web bridge
 * screen, which reads the page type, name, URL and the VPN and ticket flags.
 */
public class RouteUtils {

    /**
     * Log tag for screens that cannot be found or opened.
     */
    private static final String TAG = "RouteUtils";
    /** Screens routed so far: a caller tells by it whether a listener it asked has routed one itself. */
    private static int sRouted;

    /** Sent time of the message a conversation screen opens on (long, 0: the newest). */
    public static final String INDEX_MESSAGE_TIME = "indexTime";
    /** Whether a conversation is opened in the floating window over another screen. */
    public static final String IS_MORE_WINDOW = "isMoreWindow";
    /** Combine screen: the message whose record is shown, its page URL and type. */
    public static final String MESSAGE = "message";
    public static final String COMBINE_URL = "combineUrl";
    public static final String COMBINE_TYPE = "combineType";

    /**
     * Keys the web screens read. webIntent fills the URL, type, name, VPN and ticket keys for
     * every web route; the page id and message uid keys are added only by the weekly and article
     * routes.
     */
    private static final String WEB_URL = "web_url";
    private static final String WEB_PAGE_NAME = "web_page_name";
    private static final String WEB_PAGE_TYPE = "web_page_type";
    private static final String WEB_PAGE_ID = "web_page_id";
    private static final String NEED_VPN = "need_vpn";
    private static final String NEED_TICKET = "need_ticket";
    /**
     * MESSAGE_UID names the query parameter that routeToActionView appends to custom-scheme links.
     * APP_LINK is matched as a plain substring anywhere in a web URL.
     */
    private static final String WEB_MESSAGE_UID = "web_message_uid";
    private static final String MESSAGE_UID = "messageUID";
    private static final String APP_LINK = "applink";
    /**
     * Login token and platform extras used only by the computer-login confirmation route.
     */
    private static final String LOGIN_TOKEN = "login_token";
    private static final String LOGIN_PLATFORM = "login_platform";
    /**
     * Key of the member id list passed to the group-creation screen.
     */
    private static final String GROUP_MEMBERS = "groupMembers";

    /** The screens the app registers. */
    public enum RongActivityType {
        ConversationListActivity,
        ConversationActivity,
        MoreWindowChatActivity,
        ForwardActivity,
        ForwardSelectConversationActivity,
        /**
         * The only type with a built-in fallback: routeToCombineWebViewActivity uses the kit's own
         * CombineWebViewActivity class when nothing is registered here.
         */
        CombineWebViewActivity,
        WebBridgeViewActivity,
        AiRecordWebBridgeViewActivity,
        PublicServiceChatActivity,
        UserDetailActivity,
        ReadReceiptDetailActivity,
        MessageZoomActivity,
        FileListActivity,
        HistoryOrgUrlListActivity,
        /**
         * Unlike the others, a missing registration for this type throws ActivityNotFoundException
         * from filePreviewIntent instead of being logged and skipped.
         */
        FilePreviewActivity,
        WebFilePreviewActivity,
        PSSinglePicturePreviewActivity,
        MultiPicturePreviewActivity,
        SinglePicturePreviewActivity,
        MultiPicturesPreviewByDateActivity,
        JoinGroupStatusActivity,
        SetGroupInfoActivity,
        /**
         * Started with NEW_TASK and CLEAR_TASK and gated by sLoginPagePresented, not through
         * start().
         */
        LoginActivity,
        LoginToComputerActivity,
        VpnVerifyTokenToComputerActivity,
        VpnInstallTipsActivity,
        OAInnerActivity,
        RobotChatDetailActivity,
        JobTagApplyActivity,
        CallActivity,
        MeetingActivity,
        SettingActivity,
        QRCodeResultActivity,
        ConversationMessageCloudSearchActivity,
        SelectStaffActivity,
        GroupMemberListEditActivity,
        BitmapPreviewActivity,
        JoinMeetingActivity
    }

    /**
     * Maps type to screen class and is filled by registerActivity. A later registration for the
     * same type replaces the earlier one. Every lookup reads this plain HashMap, so routing before
     * registration finds nothing.
     */
    private static final Map<RongActivityType, Class<? extends Activity>> sActivityMap = new HashMap<>();
    /**
     * Read by routeToLoginActivity but never set there. Only markLoginPagePresented and
     * clearLoginPagePresented change it, and volatile lets a write on one thread be seen by a
     * route call on another.
     */
    private static volatile boolean sLoginPagePresented;

    private RouteUtils() {
    }

    /**
     * Registering a null class leaves get() returning null, so intent() then treats the type as
     * unregistered.
     */
    public static void registerActivity(RongActivityType type, Class<? extends Activity> activityClass) {
        sActivityMap.put(type, activityClass);
    }

    /** The screen registered for the type, or null. */
    public static Class<? extends Activity> getRouteToActivity(RongActivityType type) {
        return sActivityMap.get(type);
    }

    // ---------------------------------------------------------------- conversations

    public static void routeToConversationActivity(Context context, Conversation.ConversationType type,
                                                   String targetId) {
        // Delegates with sent time 0 (open on the newest message) and no extra bundle.
        routeToConversationActivity(context, type, targetId, 0, null);
    }

    public static void routeToConversationActivity(Context context, Conversation.ConversationType type,
                                                   String targetId, Bundle bundle) {
        routeToConversationActivity(context, type, targetId, 0, bundle);
    }

    /** Opens the conversation on the message sent at fixedMsgSentTime (0: on the newest). */
    public static void routeToConversationActivity(Context context, Conversation.ConversationType type,
                                                   String targetId, long fixedMsgSentTime, Bundle bundle) {
        // Returns null for a null context or an unregistered ConversationActivity, and then
        // nothing opens.
        Intent intent = conversationIntent(context, RongActivityType.ConversationActivity, type, targetId);
        if (intent == null) {
            return;
        }
        // Caller extras go in first, so the INDEX_MESSAGE_TIME put after them overrides any same
        // key in the bundle.
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        intent.putExtra(INDEX_MESSAGE_TIME, fixedMsgSentTime);
        start(context, intent);
    }

    /** Opens the conversation in the floating window shown over the current screen. */
    public static void routeToMoreWindowConversationActivity(Context context, Conversation.ConversationType type,
                                                             String targetId, boolean isMoreWindow,
                                                             long fixedMsgSentTime, Bundle bundle) {
        // Same build as the normal conversation, but resolved against the MoreWindowChatActivity
        // registration.
        Intent intent = conversationIntent(context, RongActivityType.MoreWindowChatActivity, type, targetId);
        if (intent == null) {
            return;
        }
        // Bundle first, then IS_MORE_WINDOW and the sent time, so those two keys always win over
        // the bundle's.
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        intent.putExtra(IS_MORE_WINDOW, isMoreWindow);
        intent.putExtra(INDEX_MESSAGE_TIME, fixedMsgSentTime);
        start(context, intent);
    }

    /** Opens the list of a gathered conversation type (the public-service accounts). */
    public static void routeToPSConversationActivity(Context context, Conversation.ConversationType type,
                                                     String title) {
        // Uses intent() rather than conversationIntent(): there is no target id or cached user
        // type, only the lower-cased type name and the title.
        Intent intent = intent(context, RongActivityType.PublicServiceChatActivity);
        if (intent == null) {
            return;
        }
        // typeName gives, for example, "private" for PRIVATE, and null when the type is null.
        intent.putExtra(CommonConstant.ConversationConst.CONVERSATION_TYPE, typeName(type));
        intent.putExtra(CommonConstant.ConversationConst.TITLE, title);
        start(context, intent);
    }

    public static void routeToFileListActivity(Context context, String targetId,
                                               Conversation.ConversationType type) {
        // start() ignores a null intent, so an unregistered screen or null context opens nothing
        // without a separate check here.
        start(context, conversationIntent(context, RongActivityType.FileListActivity, type, targetId));
    }

    public static void routeToHistoryOrgUrlListActivity(Context context, String targetId,
                                                        Conversation.ConversationType type) {
        // Same conversation extras as the file list: type name, target id and, for a cached
        // private peer, the user type.
        start(context, conversationIntent(context, RongActivityType.HistoryOrgUrlListActivity, type, targetId));
    }

    public static void routeToMultiPicturesPreviewByDateActivity(Context context, String targetId,
                                                                 Conversation.ConversationType type) {
        // Shares the conversation extras with the other per-conversation lists.
        start(context, conversationIntent(context, RongActivityType.MultiPicturesPreviewByDateActivity, type,
                targetId));
    }

    /** Searches a conversation's messages on the server; the bundle names the conversation. */
    public static void routeToCloudMessageSearchActivity(Context context, Bundle bundle) {
        // The screen gets only the bundle's extras; a null bundle starts it with none.
        Intent intent = intent(context, RongActivityType.ConversationMessageCloudSearchActivity);
        if (intent == null) {
            return;
        }
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        start(context, intent);
    }

    // ---------------------------------------------------------------- messages

    public static void routeToMessageZoomActivity(Context context, Message message) {
        Intent intent = intent(context, RongActivityType.MessageZoomActivity);
        if (intent == null) {
            return;
        }
        // The whole message goes under the shared MESSAGE key read by the zoom screen.
        intent.putExtra(CommonConstant.ConversationConst.MESSAGE, message);
        start(context, intent);
    }

    /** Who has read the message. */
    public static void routeToReadReceiptDetailActivity(Context context, Message message) {
        Intent intent = intent(context, RongActivityType.ReadReceiptDetailActivity);
        if (intent == null) {
            return;
        }
        intent.putExtra(CommonConstant.ConversationConst.MESSAGE, message);
        start(context, intent);
    }

    /** Shows the picture, GIF or video of the message (or of the message it quotes). */
    public static void routeToSinglePicturePreviewActivity(Context context, Message message, boolean canCheckMore,
                                                           boolean canDownload) {
        // Uses the SinglePicturePreviewActivity registration; the URL-only variant below resolves
        // a different type.
        Intent intent = intent(context, RongActivityType.SinglePicturePreviewActivity);
        if (intent == null) {
            return;
        }
        intent.putExtra(CommonConstant.ConversationConst.MESSAGE, message);
        // Both booleans are always written, so the preview screen finds them even when false.
        intent.putExtra(CommonConstant.ConversationConst.CAN_CHECK_MORE, canCheckMore);
        intent.putExtra(CommonConstant.ConversationConst.CAN_DOWNLOAD, canDownload);
        start(context, intent);
    }

    /** Shows one picture by its URL (an image in a public-service article). */
    public static void routeToSinglePicturePreviewActivity(Context context, String imageUrl) {
        // The separate PSSinglePicturePreviewActivity type takes only a URL, not a Message.
        Intent intent = intent(context, RongActivityType.PSSinglePicturePreviewActivity);
        if (intent == null) {
            return;
        }
        intent.putExtra(CommonConstant.ConversationConst.URL, imageUrl);
        start(context, intent);
    }

    /** Opens the file of a file message; throws ActivityNotFoundException when no preview screen is there. */
    public static void routeToFilePreviewActivity(Context context, Message message, FileMessage fileMessage,
                                                  int progress) {
        // filePreviewIntent throws when the screen is unregistered, so this route raises instead
        // of returning quietly. It bypasses start(), so routedCount does not count it.
        Intent intent = filePreviewIntent(context, message, fileMessage, progress);
        // Starting an activity from a non-Activity context without FLAG_ACTIVITY_NEW_TASK makes
        // Android throw, so the flag is added here as start() would.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void routeToFilePreviewActivityForResult(Fragment fragment, Message message,
                                                           FileMessage fileMessage, int progress, int requestCode) {
        // A fragment that is not attached has no context, and then nothing starts. The result
        // comes back to the fragment with requestCode.
        Context context = fragment.getContext();
        if (context == null) {
            return;
        }
        fragment.startActivityForResult(filePreviewIntent(context, message, fileMessage, progress), requestCode);
    }

    private static Intent filePreviewIntent(Context context, Message message, FileMessage fileMessage, int progress) {
        // Reads the map directly instead of calling intent(), so a missing screen becomes an
        // exception for both preview routes rather than a null intent.
        Class<? extends Activity> activity = sActivityMap.get(RongActivityType.FilePreviewActivity);
        if (activity == null) {
            throw new ActivityNotFoundException("no file preview screen registered");
        }
        Intent intent = new Intent(context, activity);
        intent.putExtra(CommonConstant.ConversationConst.MESSAGE, message);
        intent.putExtra(CommonConstant.ConversationConst.FILE_MESSAGE, fileMessage);
        // The download progress passes as an int next to the message and its file content.
        intent.putExtra(CommonConstant.ConversationConst.PROGRESS, progress);
        return intent;
    }

    /** Shows a combined chat record (a merged-forward message, or a page of one). */
    public static void routeToCombineWebViewActivity(Context context, Message message, String url, String type,
                                                     String title) {
        // Falls back to the kit's CombineWebViewActivity class, so this route still builds an
        // intent when the app registered no combine screen.
        Intent intent = intent(context, RongActivityType.CombineWebViewActivity);
        if (intent == null) {
            intent = new Intent(context, CombineWebViewActivity.class);
        }
        intent.putExtra(MESSAGE, message);
        intent.putExtra(COMBINE_URL, url);
        intent.putExtra(COMBINE_TYPE, type);
        // The title uses the shared TITLE key, while the other three use this class's public
        // constants.
        intent.putExtra(CommonConstant.ConversationConst.TITLE, title);
        start(context, intent);
    }

    // ---------------------------------------------------------------- forwarding

    /** Picks where to forward one message. isFromQRCodeGroup: it is a group's QR code picture. */
    public static void routeToForwardActivity(Context context, Message message, boolean isSingleForward,
                                              boolean isFromQRCodeGroup) {
        // forwardIntent returns null when ForwardActivity is unregistered or the context is null.
        Intent intent = forwardIntent(context, isSingleForward, isFromQRCodeGroup);
        if (intent == null) {
            return;
        }
        // A single message goes under FORWARD_MESSAGE; the list variant uses FORWARD_MESSAGE_LIST
        // instead.
        intent.putExtra(CommonConstant.ForwardConst.FORWARD_MESSAGE, message);
        start(context, intent);
    }

    public static void routeToForwardActivityForResult(Activity activity, Message message, boolean isSingleForward,
                                                       int requestCode) {
        // Defaults isFromQRCodeGroup to false.
        routeToForwardActivityForResult(activity, message, isSingleForward, false, requestCode);
    }

    public static void routeToForwardActivityForResult(Activity activity, Message message, boolean isSingleForward,
                                                       boolean isFromQRCodeGroup, int requestCode) {
        Intent intent = forwardIntent(activity, isSingleForward, isFromQRCodeGroup);
        if (intent == null) {
            return;
        }
        intent.putExtra(CommonConstant.ForwardConst.FORWARD_MESSAGE, message);
        // Started directly for a result, so no NEW_TASK flag is added and routedCount does not
        // count it.
        activity.startActivityForResult(intent, requestCode);
    }

    /** Picks where to forward several messages, one by one or (isSingleForward false) as one record. */
    public static void routeToForwardActivityForResult(Fragment fragment, List<Message> messages,
                                                       boolean isSingleForward, int requestCode) {
        Context context = fragment.getContext();
        // A detached fragment yields no intent. The QR-group flag is always false for a list.
        Intent intent = context == null ? null : forwardIntent(context, isSingleForward, false);
        if (intent == null) {
            return;
        }
        // The list is copied into an ArrayList because the extra takes one; a null list makes the
        // ArrayList constructor throw NullPointerException.
        intent.putParcelableArrayListExtra(CommonConstant.ForwardConst.FORWARD_MESSAGE_LIST,
                new ArrayList<>(messages));
        fragment.startActivityForResult(intent, requestCode);
    }

    private static Intent forwardIntent(Context context, boolean isSingleForward, boolean isFromQRCodeGroup) {
        Intent intent = intent(context, RongActivityType.ForwardActivity);
        if (intent != null) {
            // Both flags are written even when false, so the forward screen always finds them.
            intent.putExtra(CommonConstant.ForwardConst.SINGLE_FORWARD, isSingleForward);
            intent.putExtra(CommonConstant.ForwardConst.IS_FROM_QRCODE_GROUP, isFromQRCodeGroup);
        }
        return intent;
    }

    /** Shares a web article to a chat, as a link card. */
    public static void routeToShareArticleByUrl(Context context, String url, String title, String imageUrl,
                                                String digest) {
        // RichContentMessage.obtain takes title, digest, image URL and URL in that order, unlike
        // this method's parameter order.
        RichContentMessage content = RichContentMessage.obtain(title, digest, imageUrl, url);
        // The Message carries an empty target id and the PRIVATE type; the real destination is
        // picked on the forward screen, started as a single forward that is not from a group QR
        // code.
        Message message = Message.obtain("", Conversation.ConversationType.PRIVATE, content);
        routeToForwardActivity(context, message, true, false);
    }

    // ---------------------------------------------------------------- people and groups

    public static void routeToUserDetailActivity(Context context, String userId) {
        Intent intent = intent(context, RongActivityType.UserDetailActivity);
        if (intent == null) {
            return;
        }
        // The user id is the only extra the detail screen gets.
        intent.putExtra(CommonConstant.ContactConst.USER_ID, userId);
        start(context, intent);
    }

    /** The web home page of a member. */
    public static void routeToHomePage(Context context, String mdmCode) {
        // The URL and name are empty, so the web screen knows the page only by its home-page type
        // and the member code added below. The page is opened without VPN but with the sign-on
        // ticket.
        Intent intent = webIntent(context, RongActivityType.WebBridgeViewActivity, "",
                CommonConstant.WebPageType.WEB_PAGE_TYPE_USER_HOME_PAGE, "", false, true);
        if (intent == null) {
            return;
        }
        intent.putExtra(CommonConstant.ContactConst.USER_MDMCODE, mdmCode);
        start(context, intent);
    }

    /** Joins a group the user was invited to; inviter: who shared it. */
    public static void routeToJoinGroupsActivity(Context context, String groupId, String inviter) {
        // Same screen as the scanned-code route, but given a group id and inviter instead of the
        // QR code's text.
        Intent intent = intent(context, RongActivityType.JoinGroupStatusActivity);
        if (intent == null) {
            return;
        }
        intent.putExtra(CommonConstant.ContactConst.GROUP_ID, groupId);
        intent.putExtra(CommonConstant.ContactConst.INVITE_PEOPLE_ID, inviter);
        start(context, intent);
    }

    /** Joins the group of a scanned group QR code (its encoded text). */
    public static void routeToJoinGroupStatusActivityForResult(Activity activity, String joinResult,
                                                               int requestCode) {
        Intent intent = intent(activity, RongActivityType.JoinGroupStatusActivity);
        if (intent == null) {
            return;
        }
        // The scanned text is passed as is; the join screen parses it, and the result returns with
        // requestCode.
        intent.putExtra(CommonConstant.INTENT_JOIN_RESULT, joinResult);
        activity.startActivityForResult(intent, requestCode);
    }

    /** Names and pictures the group to be created with these members. */
    public static void routeToSetGroupInfoActivity(Activity activity, ArrayList<String> memberIds,
                                                   int requestCode) {
        Intent intent = intent(activity, RongActivityType.SetGroupInfoActivity);
        if (intent == null) {
            return;
        }
        // Member ids go under GROUP_MEMBERS, and the result returns to the activity with
        // requestCode.
        intent.putStringArrayListExtra(GROUP_MEMBERS, memberIds);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void routeToJobTagApplyActivity(Context context) {
        // start() ignores the null intent of an unregistered screen.
        start(context, intent(context, RongActivityType.JobTagApplyActivity));
    }

    // ---------------------------------------------------------------- login and work

    /** The login page, once: while one is shown another is not opened. */
    public static void routeToLoginActivity(Context context, Bundle bundle) {
        // Checked before the lookup, so a marked flag blocks the route even when the login screen
        // is registered.
        if (sLoginPagePresented) {
            return;
        }
        Intent intent = intent(context, RongActivityType.LoginActivity);
        if (intent == null) {
            return;
        }
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        // NEW_TASK with CLEAR_TASK removes every screen of the task, leaving the login page alone.
        // A null context has already stopped at intent(), and this start bypasses start(), so
        // routedCount does not count it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public static void markLoginPagePresented() {
        // Blocks every later routeToLoginActivity call until clearLoginPagePresented runs.
        sLoginPagePresented = true;
    }

    public static void clearLoginPagePresented() {
        // Lets the next routeToLoginActivity call open the page again.
        sLoginPagePresented = false;
    }

    /** Confirms logging in on a computer with the token its QR code carried. */
    public static void routeToVpnVerifyTokenToComputerActivity(Context context, String token, String platform) {
        Intent intent = intent(context, RongActivityType.VpnVerifyTokenToComputerActivity);
        if (intent == null) {
            return;
        }
        // The token and platform go under this class's private keys, read by the confirmation
        // screen.
        intent.putExtra(LOGIN_TOKEN, token);
        intent.putExtra(LOGIN_PLATFORM, platform);
        start(context, intent);
    }

    public static void routeToVpnInstallTipsActivity(Context context) {
        // No extras; start() skips an unregistered screen.
        start(context, intent(context, RongActivityType.VpnInstallTipsActivity));
    }

    public static void routeToOAInnerActivity(Context context) {
        // No extras; start() skips an unregistered screen.
        start(context, intent(context, RongActivityType.OAInnerActivity));
    }

    // ---------------------------------------------------------------- web pages

    /**
     * Opens a link from a message or a page: web addresses in the web screen, the app's own links and other
     * schemes through the app's link entry (a custom-scheme link carries the message's uid).
     */
    public static void routeToActionView(Context context, String url, String messageUid) {
        // A null context or an empty URL opens nothing.
        if (context == null || TextUtils.isEmpty(url)) {
            return;
        }
        Uri uri = Uri.parse(url.trim());
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.US);
        boolean isWeb = scheme.equals("http") || scheme.equals("https");
        if (isWeb && !url.contains(APP_LINK)) {
            routeToWebActivity(context, uri.toString());
            return;
        }
        if (!isWeb && !TextUtils.isEmpty(messageUid) && uri.isHierarchical()
                && uri.getQueryParameter(MESSAGE_UID) == null) {
            uri = uri.buildUpon().appendQueryParameter(MESSAGE_UID, messageUid).build();
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // setPackage limits resolution to this app's own screens, so a link no screen of the app
        // handles ends in ActivityNotFoundException.
        intent.setPackage(context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            // Counted only after startActivity returns normally, unlike start(), which counts
            // before starting.
            sRouted++;
        } catch (ActivityNotFoundException e) {
            RLog.e(TAG, "no screen opens " + uri);
            // Only a web URL (one that contained "applink") falls back to the web screen; other
            // schemes are just logged.
            if (isWeb) {
                routeToWebActivity(context, uri.toString());
            }
        }
    }

    public static void routeToWebActivity(Context context, String url) {
        // Empty title, with no VPN and no ticket.
        routeToWebActivity(context, url, "", false, false);
    }

    public static void routeToWebActivity(Context context, String url, String title, boolean needVpn) {
        routeToWebActivity(context, url, title, needVpn, false);
    }

    /** needTicket: the page needs the sign-on ticket of the user; needVpn: it is reached over the VPN. */
    public static void routeToWebActivity(Context context, String url, String title, boolean needVpn,
                                          boolean needTicket) {
        // The page type is null here; start() skips an unregistered web screen.
        start(context, webIntent(context, RongActivityType.WebBridgeViewActivity, url, null, title, needVpn,
                needTicket));
    }

    /** As above with extra intent values (page type, page id, where the link came from …). */
    public static void routeToWebActivity(Context context, String url, String title, boolean needVpn,
                                          boolean needTicket, Map<String, String> extras) {
        Intent intent = webIntent(context, RongActivityType.WebBridgeViewActivity, url, null, title, needVpn,
                needTicket);
        // The extras go in after the standard keys, so a map key such as "web_url" overrides the
        // URL webIntent set.
        putAll(intent, extras);
        start(context, intent);
    }

    /** A page opened from a link with its own title (shown before the page's) and open type. */
    public static void routeToWebActivity(Context context, String url, String title, String openType,
                                          boolean needVpn, boolean needTicket, Map<String, String> extras) {
        // openType becomes the page type and the page name is empty; the caller's title goes under
        // the TITLE key instead.
        Intent intent = webIntent(context, RongActivityType.WebBridgeViewActivity, url, openType, "", needVpn,
                needTicket);
        if (intent == null) {
            return;
        }
        // Written only after the null check, because putExtra on a null intent would throw.
        intent.putExtra(CommonConstant.ConversationConst.TITLE, title);
        putAll(intent, extras);
        start(context, intent);
    }

    /** A workspace app's page: its code names the page type (CommonConstant.sAppCodeMap). */
    public static void routeToWebActivityByAppCode(Context context, String url, String appName, String appCode,
                                                   boolean needVpn, boolean needTicket) {
        // A code with no entry in sAppCodeMap is sent as the page type itself, so the web screen
        // still receives something to tell the app by.
        String pageType = CommonConstant.sAppCodeMap.get(appCode);
        start(context, webIntent(context, RongActivityType.WebBridgeViewActivity, url,
                pageType == null ? appCode : pageType, appName, needVpn, needTicket));
    }

    /** A cloud document (pageType "cloud_doc"): the web screen first asks for the document's entry URL. */
    public static void routeToCloudDocWebActivity(Context context, String url, String title, String pageType,
                                                  boolean needVpn, boolean needTicket) {
        // Same as the full variant with no extra values.
        routeToCloudDocWebActivity(context, url, title, pageType, needVpn, needTicket, null);
    }

    public static void routeToCloudDocWebActivity(Context context, String url, String title, String pageType,
                                                  boolean needVpn, boolean needTicket, Map<String, String> extras) {
        // The caller's pageType is passed through unchanged; putAll then adds any extras over the
        // standard keys.
        Intent intent = webIntent(context, RongActivityType.WebBridgeViewActivity, url, pageType, title, needVpn,
                needTicket);
        putAll(intent, extras);
        start(context, intent);
    }

    /** The weekly report with this id. */
    public static void routeToWeeklyDetailsActivity(Context context, long weeklyId) {
        // The URL and name are empty; the page type and the id added below identify the report,
        // and both VPN and ticket are required.
        Intent intent = webIntent(context, RongActivityType.WebBridgeViewActivity, "",
                CommonConstant.WebPageType.WEB_PAGE_TYPE_WEEKLY, "", true, true);
        if (intent == null) {
            return;
        }
        // The id is sent as a String, for example 42 becomes "42", not as a long extra.
        intent.putExtra(WEB_PAGE_ID, String.valueOf(weeklyId));
        start(context, intent);
    }

    /** A public-service article; articleId is the message uid its comments and favourites are kept by. */
    public static void routeToPSArticleDetailsActivity(Context context, String articleId, String pageName,
                                                       String url) {
        // The page type is an empty string here, not null as in the plain web routes.
        Intent intent = webIntent(context, RongActivityType.WebBridgeViewActivity, url, "", pageName, false, false);
        if (intent == null) {
            return;
        }
        intent.putExtra(WEB_MESSAGE_UID, articleId);
        start(context, intent);
    }

    public static void routeToAiRecordWebActivity(Context context, String url, String title, boolean needVpn,
                                                  boolean needTicket) {
        // Delegates with no meeting.
        routeToAiRecordWebActivity(context, url, title, null, needVpn, needTicket);
    }

    /** The AI meeting-notes page; meeting: the meeting it was opened for, or null. */
    public static void routeToAiRecordWebActivity(Context context, String url, String title,
                                                  RemindableMeeting meeting, boolean needVpn, boolean needTicket) {
        // Resolves its own AiRecordWebBridgeViewActivity registration but carries the same web
        // extras as the other pages.
        Intent intent = webIntent(context, RongActivityType.AiRecordWebBridgeViewActivity, url, null, title,
                needVpn, needTicket);
        if (intent == null) {
            return;
        }
        if (meeting != null) {
            // Added only when given, so without a meeting the screen sees no WEB_AI_TAG extra at
            // all.
            intent.putExtra(CommonConstant.WEB_AI_TAG, meeting);
        }
        start(context, intent);
    }

    /**
     * Shared by every web route. Returns null when the screen is unregistered; routes that add
     * more extras check for that, the others rely on putAll and start() ignoring null. Null type
     * or name are stored as null extras.
     */
    private static Intent webIntent(Context context, RongActivityType type, String url, String pageType,
                                    String pageName, boolean needVpn, boolean needTicket) {
        Intent intent = intent(context, type);
        if (intent == null) {
            return null;
        }
        intent.putExtra(WEB_URL, url);
        intent.putExtra(WEB_PAGE_TYPE, pageType);
        intent.putExtra(WEB_PAGE_NAME, pageName);
        intent.putExtra(NEED_VPN, needVpn);
        intent.putExtra(NEED_TICKET, needTicket);
        return intent;
    }

    // ---------------------------------------------------------------- helpers

    private static void putAll(Intent intent, Map<String, String> extras) {
        // A null intent or map is skipped; each entry is put as a String extra, replacing any
        // existing value under the same key.
        if (intent != null && extras != null) {
            for (Map.Entry<String, String> entry : extras.entrySet()) {
                intent.putExtra(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Lookup point for most routes. A null context and an unregistered type both log and return
     * null, and callers then open nothing.
     */
    private static Intent intent(Context context, RongActivityType type) {
        Class<? extends Activity> activity = sActivityMap.get(type);
        if (context == null || activity == null) {
            RLog.e(TAG, "no screen registered for " + type);
            return null;
        }
        return new Intent(context, activity);
    }

    private static Intent conversationIntent(Context context, RongActivityType activityType,
                                             Conversation.ConversationType type, String targetId) {
        // Resolves the screen first; when it is missing, the type, target and user extras are
        // skipped and null is returned.
        Intent intent = intent(context, activityType);
        if (intent != null) {
            intent.putExtra(CommonConstant.ConversationConst.CONVERSATION_TYPE, typeName(type));
            intent.putExtra(CommonConstant.ConversationConst.TARGET_ID, targetId);
            // Chat screens tell a robot's chat from a person's by the cached user's type.
            StaffInfo staff = type == Conversation.ConversationType.PRIVATE
                    ? UserDataCacheManager.getInstance().getStaffInfoOnlyCache(targetId, false) : null;
            // Only a PRIVATE conversation whose peer is already cached gets USER_TYPE_NAME;
            // otherwise the extra is absent.
            if (staff != null) {
                intent.putExtra(CommonConstant.ConversationConst.USER_TYPE_NAME, staff.getUserType().name());
            }
        }
        return intent;
    }

    /** Conversation screens read the type by its name, in any case. */
    private static String typeName(Conversation.ConversationType type) {
        // For example, PRIVATE becomes "private". Locale.US keeps the lower-casing the same
        // whatever the device language, and a null type yields a null extra.
        return type == null ? null : type.name().toLowerCase(Locale.US);
    }

    /**
     * A null context or intent (an unregistered screen) opens nothing and is not counted.
     */
    private static void start(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        // Non-Activity contexts need FLAG_ACTIVITY_NEW_TASK or Android refuses to start the
        // screen.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Counted before startActivity, so a start that throws is still counted.
        sRouted++;
        context.startActivity(intent);
    }

    /**
     * Counts start() calls with a non-null intent and successful in-app ACTION_VIEW links, not the
     * for-result, login or file-preview starts, which call startActivity directly.
     */
    public static int routedCount() {
        return sRouted;
    }
}
