/*
 * Folds a Conversation whose identity the data filter marks as gathered into one
 * GatheredConversation item. It reuses the item held in the view model's map or list, or else
 * creates a new item and registers it in both.
 */
package io.rong.imkit.conversationlist.conversationfactory;

import io.rong.imkit.conversationlist.model.BaseUiConversation;
import io.rong.imkit.conversationlist.model.GatheredConversation;
import io.rong.imkit.conversationlist.viewmodel.ConversationListViewModel;
import io.rong.imlib.model.Conversation;

/** 归集会话工厂 */
public class GatheredConversationFactory implements BaseUiConversationFactory {

    private static final String TAG = "GatheredConversationFactory";
    private final String targetId;
    private final ConversationListViewModel viewModel;
    private final boolean isGathered;

    public GatheredConversationFactory(
            ConversationListViewModel viewModel, String targetId, boolean isGathered) {
        this.viewModel = viewModel;
        this.targetId = targetId;
        this.isGathered = isGathered;
    }

    /**
     * 创建流程：先从 Map 中获取，如果 Map 中不存在，则遍历 List 中获取，获取到则更新该归集型会话。
     * 如果 List 中不存在，则创建一个并添加到 List 中，并缓存到 Map。
     */
    @Override
    public void handleConversation(Conversation core) {
        // isGathered is part of the key, so items built with true and with false for the same type
        // and target get distinct keys.
        String key =
                viewModel.generateKey(core.getConversationType(), core.getTargetId(), isGathered);
        BaseUiConversation baseUiConversation = viewModel.getBaseUiConversationFromMap(key);
        if (baseUiConversation == null) {
            baseUiConversation =
                    viewModel.findConversationFromList(
                            core.getConversationType(), core.getTargetId(), isGathered);
        }
        // An item found only through the list scan is updated but not written into the map by this
        // method, and the cast assumes that the item under this key is a GatheredConversation.
        if (baseUiConversation != null) {
            ((GatheredConversation) baseUiConversation).onConversationUpdate(core);
        } else {
            GatheredConversation gatheredConversation =
                    new GatheredConversation(
                            viewModel.getApplication().getApplicationContext(), core);
            // A new item is appended to the list and then cached under the same key, so the next
            // call for this conversation finds it in the map.
            viewModel.mUiConversationList.add(gatheredConversation);
            viewModel.cacheBaseUiConversationToMap(key, gatheredConversation);
        }
    }
}
