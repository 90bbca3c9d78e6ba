/*
 * Folds a group Conversation into its GroupConversation list item. The item is looked up by key in
 * the view model's map, then in its list, and is updated if found; otherwise a new item is
 * created, appended to the list and cached in the map. Both paths end by passing the item to
 * setConversationInfo.
 */
package io.rong.imkit.conversationlist.conversationfactory;

import io.rong.imkit.conversationlist.model.BaseUiConversation;
import io.rong.imkit.conversationlist.model.GroupConversation;
import io.rong.imkit.conversationlist.viewmodel.ConversationListViewModel;
import io.rong.imlib.model.Conversation;

/** 群列表会话工厂 */
public class GroupConversationFactory implements BaseUiConversationFactory {

    private static final String TAG = "GroupConversationFactory";
    private final String targetId;
    private final ConversationListViewModel viewModel;
    private final boolean isGathered;

    public GroupConversationFactory(
            ConversationListViewModel viewModel, String targetId, boolean isGathered) {
        this.viewModel = viewModel;
        this.targetId = targetId;
        this.isGathered = isGathered;
    }

    /**
     * 创建流程：先从 Map 中获取，如果 Map 中不存在，则遍历 List 中获取，获取到则更新该群会话。 如果 List
     * 中不存在，则创建一个并添加到 List 中，并缓存到 Map。
     */
    @Override
    public void handleConversation(Conversation core) {
        String key =
                viewModel.generateKey(core.getConversationType(), core.getTargetId(), isGathered);
        // The map is checked first; the list scan by type, target and isGathered runs only when
        // the map has no entry for the key.
        BaseUiConversation baseUiConversation = viewModel.getBaseUiConversationFromMap(key);
        if (baseUiConversation == null) {
            baseUiConversation =
                    viewModel.findConversationFromList(
                            core.getConversationType(), core.getTargetId(), isGathered);
        }
        GroupConversation groupConversation;
        if (baseUiConversation != null) {
            // The cast assumes any item stored under a non-gathered group key is a
            // GroupConversation; any other subclass under that key would throw ClassCastException.
            groupConversation = (GroupConversation) baseUiConversation;
            groupConversation.onConversationUpdate(core);
        } else {
            groupConversation =
                    new GroupConversation(viewModel.getApplication().getApplicationContext(), core);
            viewModel.mUiConversationList.add(groupConversation);
            viewModel.cacheBaseUiConversationToMap(key, groupConversation);
        }
        // Runs on both branches, so existing and new items alike reach setConversationInfo after
        // their update or creation.
        viewModel.setConversationInfo(groupConversation);
    }
}
