/*
 * Multi-select favorite action for a conversation. onClick splits the selected messages with
 * allowCollect into collectable and blocked lists, asks the user when any are blocked, and then
 * startFavoritesMessage turns the collectable ones into FavoritesInfo entries and sends them in
 * one batch through FavoritesTask. The fragment field is set in onClick and read by
 * startFavoritesMessage and its listeners, so onClick must run first. Public-service rich messages
 * are rebuilt as plain RichContentMessage copies before rendering.
 */
package cn.rongcloud.rce.kit.ui.chat.action.more;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.fragment.app.Fragment;

import cn.rongcloud.BaseApplication;
import cn.rongcloud.common.util.DialogUtils;
import cn.rongcloud.common.util.TimeUtil;
import cn.rongcloud.common.util.ToastUtil;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.widget.PromptDialog;

import com.brivario.teams.favorites.FavoritesUtils;

import io.rong.imkit.RceErrorCode;
import io.rong.imkit.conversation.ConversationFragment;
import io.rong.imkit.conversation.extension.component.moreaction.IClickActions;
import io.rong.imkit.message.ContactMessage;
import io.rong.imkit.message.OGUrlParserContentMessage;
import io.rong.imkit.message.QWorkSessionMessage;
import io.rong.imkit.message.ReferenceMessage;
import io.rong.imkit.model.FavoritesInfo;
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.model.internal.InternalFavoritesListInfo;
import io.rong.imkit.rcelib.FavoritesTask;
import io.rong.imkit.rcelib.FeatureConfigManager;
import io.rong.imkit.rcelib.SimpleResultCallback;
import io.rong.imlib.MessageTag;
import io.rong.imlib.location.message.LocationMessage;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.publicservice.message.PublicServiceMultiRichContentMessage;
import io.rong.imlib.publicservice.message.PublicServiceRichContentMessage;
import io.rong.message.FileMessage;
import io.rong.message.GIFMessage;
import io.rong.message.ImageMessage;
import io.rong.message.RichContentItem;
import io.rong.message.RichContentMessage;
import io.rong.message.SightMessage;
import io.rong.message.TextMessage;
import io.rong.message.VoiceMessage;

import java.util.ArrayList;
import java.util.List;

public class MultiSelFavClickActions implements IClickActions {
    /**
     * Limit on collectable messages per batch, checked before public-service messages are
     * expanded.
     */
    private final static int FAVORITES_SELECT_UP_MAX_COUNT = 100;
    /**
     * Set on each onClick and reused by the dialogs and batch callback created from it.
     */
    private ConversationFragment fragment;

    @Override
    public Drawable obtainDrawable(Context context) {
        return context.getResources().getDrawable(R.drawable.qf_ic_multi_favorites);
    }

    @Override
    public boolean filter(UiMessage uiMessage) {
        return false;
    }

    @Override
    public void onClick(final Fragment curFragment) {
        if (!curFragment.isAdded()) {
            return;
        }
        fragment = (ConversationFragment) curFragment;
        final List<Message> messages = fragment.getSelectedUiMessages();
        final List<Message> allowFavMessage = new ArrayList<>();
        final List<Message> notFavMessage = new ArrayList<>();
        for (Message message : messages) {
            if (!allowCollect(message)) {
                notFavMessage.add(message);
            } else {
                allowFavMessage.add(message);
            }
        }
        // Mixed selection: the user may continue with only the collectable part. For example, 5
        // selected with 2 blocked offers to save the other 3.
        if (notFavMessage.size() > 0 && notFavMessage.size() < messages.size()) {
            DialogUtils.confirm(fragment.getActivity(),
                    "",
                    BaseApplication.getContext().getString(R.string.rc_favorites_forbid_hint),
                    BaseApplication.getContext().getString(R.string.rc_favorites_ignore_forbid_hint),
                    BaseApplication.getContext().getString(cn.rongcloud.common.R.string.qf_txt_cancel),
                    new PromptDialog.OnPromptButtonClickedListener() {
                        @Override
                        public void onPositiveButtonClicked() {
                            startFavoritesMessage(allowFavMessage);
                        }

                        @Override
                        public void onNegativeButtonClicked() {

                        }
                    }).show();
        } else if (notFavMessage.size() > 0 && notFavMessage.size() == messages.size()) {
            DialogUtils.alert(fragment.getActivity(), "", BaseApplication.getContext().getString(R.string.rc_favorites_forbid_hint), new PromptDialog.OnPromptButtonClickedListener() {
                @Override
                public void onPositiveButtonClicked() {
                    fragment.quitEditMode();
                }

                @Override
                public void onNegativeButtonClicked() {

                }
            }).show();
        } else {
            // Nothing blocked, including an empty selection, which passes an empty list on.
            startFavoritesMessage(allowFavMessage);
        }
    }

    private void startFavoritesMessage(List<Message> messages) {
        // The fragment may have been detached while a confirm dialog was open.
        if (!fragment.isAdded()) {
            return;
        }
        // The cap counts messages, not rendered entries. For example, 100 messages where one is a
        // multi-item message with 3 items still pass and yield 102 entries.
        if (messages.size() > FAVORITES_SELECT_UP_MAX_COUNT) {
            DialogUtils.alert(fragment.getActivity(), "", BaseApplication.getContext().getString(R.string.rc_favorites_beyond_hint), new PromptDialog.OnPromptButtonClickedListener() {
                @Override
                public void onPositiveButtonClicked() {
                    fragment.quitEditMode();
                }

                @Override
                public void onNegativeButtonClicked() {

                }
            }).show();
            return;
        }
        List<FavoritesInfo> renderList = new ArrayList<>();
        for (Message message : messages) {
            MessageContent content = message.getContent();
            // A single public-service rich item is rebuilt as a RichContentMessage with the same
            // title, digest, image and URL, so it renders like an ordinary rich message.
            if (content instanceof PublicServiceRichContentMessage) {
                RichContentItem item = ((PublicServiceRichContentMessage) content).getMessage();
                RichContentMessage richContentMessage = RichContentMessage.obtain(item.getTitle(), item.getDigest(),
                        item.getImageUrl(), item.getUrl());
                Message newRichMessage = Message.obtain(
                        message.getTargetId(),
                        message.getConversationType(),
                        richContentMessage);
                // The suffix "0" matches the first item of the multi-item scheme below. A uid "u"
                // becomes "u0".
                newRichMessage.setUId(message.getUId() + "0");
                newRichMessage.setObjectName(RichContentMessage.class.getAnnotation(MessageTag.class)
                        .value());
                newRichMessage.setSenderUserId(message.getSenderUserId());
                newRichMessage.setTargetId(message.getTargetId());
                newRichMessage.setConversationType(message.getConversationType());
                renderList.add(FavoritesUtils.renderFavoritesInfoFromMessage(BaseApplication.getContext(), newRichMessage));

            } else if (content instanceof PublicServiceMultiRichContentMessage) {
                // Each item becomes its own favorite, with the item index appended to the uid. For
                // example, uid "u" with three items gives "u0", "u1" and "u2".
                ArrayList<RichContentItem> contentItems = ((PublicServiceMultiRichContentMessage) content).getMessages();
                for (int i = 0; i < contentItems.size(); i++) {
                    RichContentItem item = contentItems.get(i);
                    RichContentMessage richContentMessage = RichContentMessage.obtain(item.getTitle(), item.getDigest(),
                            item.getImageUrl(), item.getUrl());
                    Message newRichMessage = Message.obtain(
                            message.getTargetId(),
                            message.getConversationType(),
                            richContentMessage);
                    newRichMessage.setUId(message.getUId() + i);
                    newRichMessage.setObjectName(RichContentMessage.class.getAnnotation(MessageTag.class)
                            .value());
                    newRichMessage.setSenderUserId(message.getSenderUserId());
                    newRichMessage.setTargetId(message.getTargetId());
                    newRichMessage.setConversationType(message.getConversationType());
                    renderList.add(FavoritesUtils.renderFavoritesInfoFromMessage(BaseApplication.getContext(), newRichMessage));
                }
            } else {
                // Other collectable types are rendered directly from the original message.
                renderList.add(FavoritesUtils.renderFavoritesInfoFromMessage(BaseApplication.getContext(), message));
            }
        }
        FavoritesTask.getInstance().addBatchFavorite(renderList, new SimpleResultCallback<InternalFavoritesListInfo>() {
            @Override
            public void onSuccessOnUiThread(InternalFavoritesListInfo result) {
                // Edit mode is left only on success and only while attached. On failure the toast
                // shows and the selection stays for another try.
                if (fragment.isAdded()) {
                    fragment.quitEditMode();
                    ToastUtil.showToast(R.string.rc_favorites_message_success);
                }
            }

            @Override
            public void onFailOnUiThread(RceErrorCode errorCode) {
                ToastUtil.showToast(R.string.rc_favorites_message_failure);
            }
        });
    }

    /**
     * A message is collectable only when its content is one of the listed types, its target is not
     * the file transfer robot, its send status is not FAILED and it is not burn-after-read.
     */
    private boolean allowCollect(Message message) {
        MessageContent messageContent = message.getContent();
        boolean isSendSuccess = message.getSentStatus() != Message.SentStatus.FAILED;

        boolean isSupportMessage = messageContent instanceof TextMessage
                || messageContent instanceof VoiceMessage
                || messageContent instanceof LocationMessage
                || messageContent instanceof ImageMessage
                || messageContent instanceof GIFMessage
                || messageContent instanceof FileMessage
                || messageContent instanceof SightMessage
                || messageContent instanceof RichContentMessage
                || messageContent instanceof ReferenceMessage
                || messageContent instanceof ContactMessage
                || messageContent instanceof OGUrlParserContentMessage
                || messageContent instanceof QWorkSessionMessage
                || messageContent instanceof PublicServiceRichContentMessage
                || messageContent instanceof PublicServiceMultiRichContentMessage;

        boolean isFileTranfer = message.getTargetId().equals(FeatureConfigManager.getInstance().getFileTransferRobotId());
        boolean isBurnAfterRead = messageContent.isDestruct();
        if (!isSupportMessage || isFileTranfer || !isSendSuccess || isBurnAfterRead) {
            return false;
        }
        // Files need a URL and must not be rejected by TimeUtil.isBeforeTimeDuration for their
        // sent time; other types need no more checks.
        if (messageContent instanceof FileMessage) {
            if (((FileMessage) messageContent).getFileUrl() == null) {
                return false;
            } else if (TimeUtil.isBeforeTimeDuration(message.getSentTime())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String obtainDrawableText(Context context) {
        return context.getResources().getString(R.string.rce_more_click_favorite);
    }
}
