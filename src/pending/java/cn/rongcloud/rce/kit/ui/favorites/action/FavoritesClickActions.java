/*
 * Implements the favorite button in a conversation's multi-select bar. It filters the checked
 * messages, asks the user how to proceed when some cannot be collected, and sends the rest in one
 * batch. obtainDrawable must run before onClick because it is the only place that stores the
 * context the dialogs, toasts and conversions use. Public-service rich messages are rebuilt as
 * ordinary rich-content messages before being turned into FavoritesInfo records, and the batch is
 * sent through FavoritesTask. On success the fragment's multi-select state is reset if its
 * activity is still alive.
 */
package cn.rongcloud.rce.kit.ui.favorites.action;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.favorites.FavoritesUtils;
import io.rong.imkit.rcelib.FavoritesTask;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imkit.rcelib.FeatureConfigManager;
import io.rong.imkit.model.FavoritesInfo;
import io.rong.imkit.model.internal.InternalFavoritesListInfo;
import io.rong.imkit.RceErrorCode;
import cn.rongcloud.widget.PromptDialog;

import io.rong.imkit.actions.IClickActions;
import io.rong.imkit.fragment.ConversationFragment;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.FileMessage;
import io.rong.message.ImageMessage;
import io.rong.message.LocationMessage;
import io.rong.message.PublicServiceMultiRichContentMessage;
import io.rong.message.PublicServiceRichContentMessage;
import io.rong.message.RichContentItem;
import io.rong.message.RichContentMessage;
import io.rong.message.SightMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * 收藏多选事件
 */
public class FavoritesClickActions implements IClickActions {

    /**
     * Cap on how many checked messages can be favorited in one batch. It is compared against the
     * message count before multi-item messages are expanded.
     */
    private static final int FAVORITES_SELECT_UP_MAX_COUNT = 100;

    private ConversationFragment fragment;
    private Context context;

    @Override
    public Drawable obtainDrawable(Context context) {
        // Keeps the context for later use in onClick and in the async callbacks.
        this.context = context;
        return context.getResources()
                      .getDrawable(R.drawable.rce_selector_multi_favorites);
    }

    @Override
    public String obtainDrawableText(Context context) {
        return context.getResources()
                      .getString(R.string.rce_more_click_favorite);
    }

    @Override
    public void onClick(Fragment fragment) {
        // The fragment is cast to ConversationFragment and kept so the success callback can reset
        // its multi-select state.
        this.fragment = (ConversationFragment) fragment;

        final List< Message > messages = this.fragment.getCheckedMessages();
        final List< Message > allowMessagesList = new ArrayList<>();
        List< Message > forbidMessagesList = new ArrayList<>();
        for(Message message : messages) {
            if (!allowCollect(message)) {
                forbidMessagesList.add(message);
            } else {
                allowMessagesList.add(message);
            }
        }
        // Some messages are forbidden but not all. The user confirms, and only the allowed ones
        // are favorited; cancelling does nothing.
        if (forbidMessagesList.size() > 0 &&
            forbidMessagesList.size() < messages.size()) {
            PromptDialog dialog = PromptDialog.newInstance(context, "",context.getString(R.string.rce_favorites_forbid_hint),
                                                           context.getString(R.string.rce_favorites_ignore_forbid_hint));
            dialog.setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
                @Override
                public void onPositiveButtonClicked() {
                    startFavoritesMessage(allowMessagesList);
                }

                @Override
                public void onNegativeButtonClicked() {
                }
            });
            dialog.show();
        } else if (forbidMessagesList.size() > 0 &&
                    forbidMessagesList.size() == messages.size()){
            PromptDialog dialog = PromptDialog.newInstance(context, context.getString(R.string.rce_favorites_forbid_hint));
            dialog.setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
                @Override
                public void onNegativeButtonClicked() {

                }

                @Override
                public void onPositiveButtonClicked() {

                }
            });
            dialog.disableCancel();
            dialog.show();
        } else {
            startFavoritesMessage(allowMessagesList);
        }
    }

    private void startFavoritesMessage(List<Message> messages) {
        // For example, 101 checked messages show the beyond-limit dialog and return without any
        // request.
        if (messages.size() > FAVORITES_SELECT_UP_MAX_COUNT) {
            PromptDialog dialog = PromptDialog.newInstance(context, context.getString(R.string.rce_favorites_beyond_hint));
            dialog.setPromptButtonClickedListener(new PromptDialog.OnPromptButtonClickedListener() {
                @Override
                public void onNegativeButtonClicked() {

                }

                @Override
                public void onPositiveButtonClicked() {

                }
            });
            dialog.disableCancel();
            dialog.show();
            return;
        }
        List<FavoritesInfo> list = new ArrayList<>();
        for (Message item : messages) {
            // A single public-service rich message becomes one plain RichContentMessage carrying
            // the item's title, digest, image URL and link. It is given the rich-content object
            // name from its MessageTag, so the favorite is typed and encoded as ordinary rich
            // content.
            if (item.getContent() instanceof PublicServiceRichContentMessage) {
                RichContentItem richContentItem = ((PublicServiceRichContentMessage) item.getContent()).getMessage();
                RichContentMessage richContentMessage = RichContentMessage.obtain(richContentItem.getTitle(),
                                                                                  richContentItem.getDigest(),
                                                                                  richContentItem.getImageUrl(),
                                                                                  richContentItem.getUrl());
                Message message = Message.obtain(item.getTargetId(),
                                                 item.getConversationType(),
                                                 richContentMessage);
                // Appends the index digit to the source UId, matching the multi-item branch. For
                // example, UId u1 becomes u10.
                message.setUId(item.getUId() + 0);
                message.setObjectName(RichContentMessage.class.getAnnotation(MessageTag.class)
                                                              .value());
                message.setSenderUserId(item.getSenderUserId());
                message.setTargetId(item.getTargetId());
                message.setConversationType(item.getConversationType());
                FavoritesInfo favoritesInfo = FavoritesUtils.renderFavoritesInfoFromMessage(context, message);
                list.add(favoritesInfo);
            } else if (item.getContent() instanceof PublicServiceMultiRichContentMessage) {
                ArrayList<RichContentItem> arrayList = ((PublicServiceMultiRichContentMessage) item.getContent()).getMessages();
                // Each item of a multi-item message becomes its own favorite. A message with 3
                // items therefore adds 3 records, with UIds u10, u11 and u12 for source UId u1.
                for (int i = 0;i < arrayList.size(); i++) {
                    RichContentItem richContentItem = arrayList.get(i);
                    RichContentMessage richContentMessage = RichContentMessage.obtain(richContentItem.getTitle(),
                                                                                      richContentItem.getDigest(),
                                                                                      richContentItem.getImageUrl(),
                                                                                      richContentItem.getUrl());
                    Message message = Message.obtain(item.getTargetId(),
                                                     item.getConversationType(),
                                                     richContentMessage);
                    message.setUId(item.getUId() + i);
                    message.setObjectName(RichContentMessage.class.getAnnotation(MessageTag.class)
                                                                  .value());
                    message.setSenderUserId(item.getSenderUserId());
                    message.setTargetId(item.getTargetId());
                    message.setConversationType(item.getConversationType());
                    FavoritesInfo favoritesInfo = FavoritesUtils.renderFavoritesInfoFromMessage(context, message);
                    list.add(favoritesInfo);
                }
            } else {
                FavoritesInfo favoritesInfo = FavoritesUtils.renderFavoritesInfoFromMessage(context, item);
                list.add(favoritesInfo);
            }
        }
        FavoritesTask.getInstance().addBatchFavorite(list, new SimpleResultCallback< InternalFavoritesListInfo >() {

            @Override
            public void onSuccessOnUiThread(InternalFavoritesListInfo result) {
                // The callback can arrive after the user has left. Without this check, resetting
                // state on a detached fragment or finishing activity could fail.
                if(fragment == null || fragment.getActivity()==null||fragment.getActivity().isFinishing())return;
                fragment.resetMoreActionState();
                Toast.makeText(context,context.getString(R.string.rce_favorites_message_success),Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                // On failure the selection is left as it is, so the user can retry.
                Toast.makeText(context,context.getString(R.string.rce_favorites_message_failure),Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * A message can be collected only if all of these hold: it did not fail to send, it is not in
     * the file transfer robot's conversation, its content is one of the listed types, and it is
     * not burn-after-reading. A file message also needs a remote file URL.
     */
    private boolean allowCollect(Message message){
        boolean status = message.getSentStatus() != Message.SentStatus.FAILED;
        boolean isFileTransferRobotMessage = message.getTargetId().equals(FeatureConfigManager.getInstance().getFileTransferRobotId());
        MessageContent messageContent = message.getContent();
        boolean isAllowCollect = (messageContent instanceof TextMessage || messageContent instanceof VoiceMessage ||
                                 messageContent instanceof LocationMessage || messageContent instanceof ImageMessage ||
                                 messageContent instanceof FileMessage || messageContent instanceof SightMessage ||
                                  messageContent instanceof RichContentMessage ||
                                  messageContent instanceof PublicServiceRichContentMessage ||
                                  messageContent instanceof PublicServiceMultiRichContentMessage);
        //阅後即焚不允許收藏
        boolean isDestruct = messageContent.isDestruct();
        boolean result = status && isAllowCollect && !isFileTransferRobotMessage && !isDestruct;
        // A file message whose file URL is null is rejected even when every other condition
        // passes.
        return messageContent instanceof FileMessage && ((FileMessage)messageContent).getFileUrl()==null ?false:result;
    }
}
