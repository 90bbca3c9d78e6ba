/*
 * Folds a single-chat Conversation into its SingleConversation list item. The item is looked up by
 * key in the view model's map, then in its list, and is updated if found; otherwise a new item is
 * created, appended to the list and cached in the map. Either way the item then passes through
 * setUserType and setConversationInfo.
 */
package io.rong.imkit.conversationlist.conversationfactory;

import io.rong.imkit.conversationlist.model.BaseUiConversation;
import io.rong.imkit.conversationlist.model.SingleConversation;
import io.rong.imkit.conversationlist.viewmodel.ConversationListViewModel;
import io.rong.imlib.model.Conversation;

/** 单聊列表会话工厂 */
public class SingleConversationFactory implements BaseUiConversationFactory {

    private final String TAG = "SingleConversationFactory";
    private final String targetId;
    private final ConversationListViewModel viewModel;
    private final boolean isGathered;

    public SingleConversationFactory(
            ConversationListViewModel viewModel, String targetId, boolean isGathered) {
        this.viewModel = viewModel;
        this.targetId = targetId;
        this.isGathered = isGathered;
    }

    /**
     * 创建流程：先从 Map 中获取，如果 Map 中不存在，则遍历 List 中获取，获取到则更新该单聊会话。 如果 List
     * 中不存在，则创建一个并添加到 List 中，并缓存到 Map。
     */
    @Override
    public void handleConversation(Conversation core) {
        String key =
                viewModel.generateKey(core.getConversationType(), core.getTargetId(), isGathered);
        BaseUiConversation baseUiConversation = viewModel.getBaseUiConversationFromMap(key);
        if (baseUiConversation == null) {
            baseUiConversation =
                    viewModel.findConversationFromList(
                            core.getConversationType(), core.getTargetId(), isGathered);
        }
        SingleConversation singleConversation;
        if (baseUiConversation != null) {
            // The cast assumes any item stored under this non-gathered key is a
            // SingleConversation; another subclass under the same key would throw
            // ClassCastException.
            singleConversation = (SingleConversation) baseUiConversation;
            singleConversation.onConversationUpdate(core);
        } else {
            singleConversation =
                    new SingleConversation(
                            viewModel.getApplication().getApplicationContext(), core);
            viewModel.mUiConversationList.add(singleConversation);
            viewModel.cacheBaseUiConversationToMap(key, singleConversation);
        }
        // Both calls run on either branch and in this order: setUserType first, then
        // setConversationInfo.
        viewModel.setUserType(singleConversation);
        viewModel.setConversationInfo(singleConversation);
    }
}
