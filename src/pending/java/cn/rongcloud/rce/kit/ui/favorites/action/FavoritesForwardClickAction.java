/*
 * Forwards the favorites checked in a FavoritesListFragment from a multi-select action entry.
 * onClick runs each checked item through allowForward and then takes one of three paths. If every
 * message may be forwarded, it opens ForwardActivity at once. If only some may, it asks through a
 * TextPromptDialog and then forwards just the allowed subset. If none may, it shows a notice.
 * gotoForwardActivity builds the forward intent for both forwarding paths, so the extras are set
 * in one place.
 */
package cn.rongcloud.rce.kit.ui.favorites.action;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.favorites.UIFavoritesInfo;
import cn.rongcloud.rce.kit.ui.favorites.fragment.FavoritesListFragment;
import cn.rongcloud.rce.kit.ui.favorites.widget.TextPromptDialog;
import cn.rongcloud.rce.kit.ui.forward.ForwardActivity;
import cn.rongcloud.rce.kit.ui.forward.ForwardConst;
import cn.rongcloud.widget.PromptDialog;

import io.rong.imkit.actions.IClickActions;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.VoiceMessage;

import java.util.ArrayList;
import java.util.List;

public class FavoritesForwardClickAction implements IClickActions {

    @Override
    public Drawable obtainDrawable(Context context) {
        return context.getResources().getDrawable(R.drawable.rce_selector_multi_forward);
    }

    @Override
    public String obtainDrawableText(Context context) {
        return context.getResources().getString(R.string.rce_more_click_forward);
    }

    @Override
    public void onClick(final Fragment curFragment) {
        // The cast assumes this action is only attached to a FavoritesListFragment; any other
        // fragment type throws ClassCastException here.
        final List<UIFavoritesInfo> uiMessageInfos = ((FavoritesListFragment) curFragment).getCheckedFavorites();
        final List<Message> allowMessagesList = new ArrayList<>();
        boolean isAllAllowForward = true;//判断多条转发中是否包含语音等不允许转发的类型
        // Example: three checked items where one is a voice message give a two-message list and
        // isAllAllowForward false, so the confirm dialog appears and a positive click forwards
        // those two. With nothing checked, both branches below are skipped and the click does
        // nothing.
        for (UIFavoritesInfo info : uiMessageInfos) {
            if (allowForward(info.getMessage())) {
                allowMessagesList.add(info.getMessage());
            } else {
                isAllAllowForward = false;
            }
        }
        if (allowMessagesList.size() > 0) {
            if (isAllAllowForward) {
                gotoForwardActivity(curFragment, allowMessagesList);
            } else {
                //部分消息不允许转发，提示后只转发允许的消息
                final TextPromptDialog promptDialog = TextPromptDialog.newInstance(curFragment.getContext(),curFragment.getString(R.string.favorite_list_vc_forward_alert_message));
                promptDialog.setPromptButtonClickedListener(new TextPromptDialog.OnPromptButtonClickedListener() {
                    @Override
                    public void onPositiveButtonClicked() {
                        gotoForwardActivity(curFragment, allowMessagesList);
                    }

                    @Override
                    public void onNegativeButtonClicked() {

                    }
                });
                promptDialog.show();
            }
        } else if(!isAllAllowForward){
            PromptDialog pDialog = PromptDialog.newInstance(curFragment.getContext(), curFragment.getString(R.string.rce_favorites_voice_forbid_hint));
            pDialog.disableCancel();
            pDialog.show();
        }
    }

    /**
     * 跳转到转发框
     */
    private void gotoForwardActivity(Fragment curFragment, List<Message> allowMessagesList) {
        Intent intent = new Intent(curFragment.getActivity(), ForwardActivity.class);
        // The cast succeeds because both callers pass the ArrayList created in onClick.
        intent.putParcelableArrayListExtra(ForwardConst.FORWARD_MESSAGE_LIST, (ArrayList<? extends Parcelable>) allowMessagesList);
        // False pairs with the list extra above, while the preview activities pair SINGLE_FORWARD
        // true with a single FORWARD_MESSAGE.
        intent.putExtra(ForwardConst.SINGLE_FORWARD, false);
        // Started for a result with the fixed request code 53, so the outcome is delivered to the
        // fragment's own onActivityResult.
        curFragment.startActivityForResult(intent, 53);
    }


    /**
     * 是否允许转发
     * ①：语音消息不能转发
     * ②：发送失败、已取消的消息不能转发
     *
     * @param message
     * @return true:允许转发；false：不允许转发
     */
    private boolean allowForward(Message message) {
        // Starts permissive: a null message or null content counts as forwardable, and the
        // sent-status check runs only when content is present.
        boolean allowForward = true;
        if (message != null) {
            MessageContent messageContent = message.getContent();
            if (messageContent != null) {
                if (messageContent instanceof VoiceMessage) {
                    allowForward = false;
                }
                if (message.getSentStatus() == Message.SentStatus.FAILED
                        || message.getSentStatus() == Message.SentStatus.CANCELED) {
                    allowForward = false;
                }
            }
        }
        return allowForward;
    }
}
