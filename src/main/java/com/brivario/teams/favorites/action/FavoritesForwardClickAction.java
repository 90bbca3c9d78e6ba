/*
 * Multi-select toolbar action that forwards the checked favorites. Each checked item's message is
 * tested by allowForward, which splits the selection into forwardable messages and a flag
 * recording that something was rejected. If every message passes, the forward screen opens at
 * once. A mixed selection asks for confirmation first, and a selection where nothing passes only
 * shows a notice. An empty selection leaves the list empty and the flag true, so nothing happens.
 */
package com.brivario.teams.favorites.action;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.fragment.app.Fragment;

import cn.rongcloud.common.util.DialogUtils;
import cn.rongcloud.common.util.TimeUtil;
import cn.rongcloud.widget.PromptDialog;

import com.brivario.teams.R;
import com.brivario.teams.favorites.UIFavoritesInfo;
import com.brivario.teams.favorites.fragment.FavoritesListFragment;

import io.rong.imkit.conversation.extension.component.moreaction.IClickActions;
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imkit.utils.WebUrlUtils;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.FileMessage;
import io.rong.message.GIFMessage;
import io.rong.message.ImageMessage;
import io.rong.message.MediaMessageContent;
import io.rong.message.VoiceMessage;

import java.util.ArrayList;
import java.util.List;

public class FavoritesForwardClickAction implements IClickActions {
    @Override
    public Drawable obtainDrawable(Context context) {
        return context.getResources().getDrawable(R.drawable.favorites_ic_multi_combine_forward);
    }

    @Override
    public String obtainDrawableText(Context context) {
        return context.getResources().getString(R.string.favorites_forward);
    }

    @Override
    public void onClick(final Fragment curFragment) {
        final List<UIFavoritesInfo> checkedFavoritesList =
                ((FavoritesListFragment) curFragment).getCheckedFavorites();
        final List<Message> allowMessagesList = new ArrayList<>();
        boolean isAllowForward = true;

        for (UIFavoritesInfo uiFavoritesInfo : checkedFavoritesList) {
            Message message = uiFavoritesInfo.getMessage();
            // For example, with 3 items checked and one of them a voice message, the list ends
            // with 2 messages and isAllowForward becomes false, which leads to the confirm dialog.
            if (allowForward(message)) {
                allowMessagesList.add(message);
            } else {
                isAllowForward = false;
            }
        }

        if (allowMessagesList.size() > 0) {
            if (isAllowForward) {
                // 全部消息都可以转发
                gotoForwardActivity(curFragment, allowMessagesList);
            } else {
                // After the user confirms, only the messages that passed are forwarded, and the
                // rejected ones are dropped silently.
                DialogUtils.confirm(curFragment.getContext(), "", curFragment.getString(R.string.rc_favorite_list_vc_forward_alert_message), new PromptDialog.OnPromptButtonClickedListener() {
                    @Override
                    public void onPositiveButtonClicked() {
                        gotoForwardActivity(curFragment, allowMessagesList);
                    }

                    @Override
                    public void onNegativeButtonClicked() {

                    }
                }).show();
            }
        } else {
            // Reached only when every checked message was rejected. The list is empty here, so the
            // positive button's call to gotoForwardActivity returns without routing.
            if (!isAllowForward) {
                DialogUtils.alert(curFragment.getContext(), "", curFragment.getString(R.string.favorites_transfer_forbid_hint), new PromptDialog.OnPromptButtonClickedListener() {
                    @Override
                    public void onPositiveButtonClicked() {
                        gotoForwardActivity(curFragment, allowMessagesList);
                    }

                    @Override
                    public void onNegativeButtonClicked() {

                    }
                }).show();
            }
        }
    }

    private void gotoForwardActivity(Fragment curFragment, List<Message> allowMessages) {
        if (allowMessages.size() > 0) {
            // Opens the forward screen for a result from curFragment with request code 53, so the
            // result is delivered back to that fragment.
            RouteUtils.routeToForwardActivityForResult(curFragment, allowMessages, false, 53);
        }
    }

    private boolean allowForward(Message message) {
        // A null message, or one with no content, counts as forwardable and is added to the list
        // as it is.
        if(message==null){
            return true;
        }
        MessageContent content = message.getContent();

        if (content == null) {
            return true;
        }

        // File, image and GIF messages are rejected when their media URL is on the outer IM host
        // and TimeUtil reports the sent time as past its duration. The cast to MediaMessageContent
        // depends on all three types being media contents.
        if ((content instanceof FileMessage || content instanceof ImageMessage || content instanceof GIFMessage)
                && WebUrlUtils.getInstance().isOuterIMHostUrl(((MediaMessageContent) content).getMediaUrl())
                && TimeUtil.isBeforeTimeDuration(message.getSentTime())) {
            // 过期的 outerImHost 中的文件不能转发
            return false;
        }

        // Voice messages are never forwardable, and neither are messages whose send status is
        // FAILED or CANCELED.
        if (content instanceof VoiceMessage
                || message.getSentStatus() == Message.SentStatus.FAILED
                || message.getSentStatus() == Message.SentStatus.CANCELED) {
            return false;
        }
        return true;
    }

    @Override
    public boolean filter(UiMessage message) {
        return false;
    }
}
