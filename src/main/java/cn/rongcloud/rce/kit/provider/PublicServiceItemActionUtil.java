/*
 * Holds static handlers for public-service article messages. A click fetches the service info
 * asynchronously and opens the article detail page. If that fetch fails, it opens the article URL
 * in a web page instead, and either path reports the read to the server. A long press shows a
 * three-option menu for forwarding, deleting, or posting an event for further handling. It also
 * converts a RichContentItem into the PublicArticleItem that these handlers take.
 */
package cn.rongcloud.rce.kit.provider;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import cn.rongcloud.rce.kit.R;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.RongIM;
import io.rong.imkit.model.PublicArticleItem;
import io.rong.imkit.model.PublicServiceAppInfo;
import io.rong.imkit.model.RouterEvent;
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.rcelib.PublicServiceTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imkit.widget.dialog.OptionsPopupDialog;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.RichContentItem;

import org.greenrobot.eventbus.EventBus;

public class PublicServiceItemActionUtil {

    //公众号消息点击跳转
    public static void startPublicServiceMessageItemView(final View view, final Message message, final PublicArticleItem paItem) {
        // Only app and regular public-service conversations react; a click in any other
        // conversation type does nothing.
        if (message.getConversationType().equals(Conversation.ConversationType.APP_PUBLIC_SERVICE) ||
                message.getConversationType().equals(Conversation.ConversationType.PUBLIC_SERVICE)) {
            // The service info is looked up by the conversation's target id, and routing happens
            // only inside the callbacks, so navigation waits for this request.
            PublicServiceTask.getInstance().getPublicServiceInfo(message.getTargetId(), new SimpleResultCallback<PublicServiceAppInfo>() {
                @Override
                public void onSuccessOnUiThread(PublicServiceAppInfo appInfo) {
                    // The article URL is what gets passed as the title argument to the detail page
                    // and to the read report below.
                    String title = paItem.getUrl();
                    String serviceName = appInfo.getName();
                    // Opens the detail page keyed by the message UId, with the fetched service
                    // name.
                    RouteUtils.routeToPSArticleDetailsActivity(view.getContext(), message.getUId(), serviceName, title);
                    PublicServiceTask.getInstance().requestAppArticleReadToServer("", message.getUId(), message.getSentTime(), message.getUId(), message.getObjectName(), title, null);
                }

                @Override
                public void onFailOnUiThread(RceErrorCode errCode) {
                    super.onFailOnUiThread(errCode);
                    // The web fallback runs only when an article item with a non-empty URL exists;
                    // otherwise a failed lookup leaves the click with no effect.
                    if (paItem != null && !TextUtils.isEmpty(paItem.getUrl())) {
                        RouteUtils.routeToWebActivity(view.getContext(), paItem.getUrl());
                        PublicServiceTask.getInstance().requestAppArticleReadToServer("", message.getUId(), message.getSentTime(), message.getUId(), message.getObjectName(), paItem.getUrl(), null);
                    }
                }


            });


        }
    }

    //转换为PublicArticleItem类
    public static PublicArticleItem getPublicArticleItem(RichContentItem rcItem) {
        // Copies only title, digest, image URL and URL; no other fields of the rich content item
        // are carried over.
        PublicArticleItem paItem = new PublicArticleItem();
        paItem.setTitle(rcItem.getTitle());
        paItem.setDigest(rcItem.getDigest());
        paItem.setImageURL(rcItem.getImageUrl());
        paItem.setUrl(rcItem.getUrl());
        return paItem;
    }

    //公众号长按
    public static void onPublicServiceMessageItemLongClick(final View view, final UiMessage message, final PublicArticleItem paItem) {
        String[] items;
        items = new String[]{
                view.getContext().getResources().getString(R.string.rce_forward_message),
                view.getContext().getResources().getString(R.string.rce_delete_message),
                view.getContext().getResources().getString(R.string.rce_more_operation)
        };

        OptionsPopupDialog.newInstance(view.getContext(), items).setOptionsPopupDialogListener(new OptionsPopupDialog.OnOptionsItemClickedListener() {
            @Override
            public void onOptionsItemClicked(int which) {
                // The index matches the order of the items array above: 0 forward, 1 delete, 2
                // more operations.
                if (which == 0) {
                    onPublicServiceMessageItemForward(view.getContext(), paItem);
                } else if (which == 1) {
                    // Deletes just this one message by its id in its own conversation, passing no
                    // callback.
                    RongIM.getInstance().deleteMessages(message.getConversationType(), message.getTargetId(),
                            new int[]{message.getMessageId()}, null);
                } else if (which == 2) {
                    // Hands the message to whatever subscribes to OnCustomLongClickEvent on the
                    // default EventBus, so the extra options are handled elsewhere.
                    EventBus.getDefault().post(new RouterEvent.OnCustomLongClickEvent(message));
                }
            }
        }).show();
    }

    //转发公众号文章
    public static void onPublicServiceMessageItemForward(Context context, PublicArticleItem paItem) {
        String title = paItem.getTitle();
        String imageUrl = paItem.getImageURL();
        String url = paItem.getUrl();
        String digest = paItem.getDigest();
        // Forwarding shares the article by its URL together with its title, image and digest.
        RouteUtils.routeToShareArticleByUrl(context, url, title, imageUrl, digest);
    }

}
