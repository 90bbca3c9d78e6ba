/*
 * Binds group rows in the conversation list with a custom layout, adding a group-type tag and
 * re-rendering the preview text after the base binding. The tag comes from the conversation's
 * stored group type. When that is missing, the group info is read from a cache on a worker thread
 * and stored on the conversation, and the row is rebound on the UI thread. A target-id tag on the
 * item view guards against rebinding a row that was recycled for another conversation in the
 * meantime. Work-notice previews in markdown are rendered with Markwon; other previews are set as
 * plain text.
 */
package cn.rongcloud.rce.kit.ui.chat.provider;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cn.rongcloud.common.manager.ThreadManager;
import cn.rongcloud.rce.kit.R;

import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.noties.markwon.Markwon;
import io.rong.imkit.conversationlist.model.BaseUiConversation;
import io.rong.imkit.conversationlist.model.GroupConversation;
import io.rong.imkit.conversationlist.provider.GroupConversationProvider;
import io.rong.imkit.message.WorkNoticeContentMessage;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.imenum.GroupType;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imkit.widget.adapter.IViewProviderListener;
import io.rong.imlib.model.MessageContent;

import java.util.List;

public class RceGroupChatItemProvider extends GroupConversationProvider {
    private static final String TAG = "RcePrivateChatItemProvider";

    @Override
    public int getItemLayoutId(int viewType) {
        // The custom layout supplies the tv_group_type view that dealGroupType reads.
        return cn.rongcloud.rce.kit.R.layout.rce_fragment_group_chat_provider;
    }

    @Override
    public void bindViewHolder(RecyclerViewHolder holder, BaseUiConversation data, int position, List<BaseUiConversation> mDataList, IViewProviderListener<BaseUiConversation> listener) {
        // The base binding runs first, so the group-type and content changes made here overwrite
        // its text in the same views.
        super.bindViewHolder(holder, data, position, mDataList, listener);
        dealGroupType(holder, data);
    }

    private void dealGroupType(RecyclerViewHolder holder, BaseUiConversation data) {
        // Only GroupConversation rows are touched; anything else keeps the base binding.
        if (data instanceof GroupConversation) {
            TextView tvGroupType = (TextView) holder.findViewById(R.id.tv_group_type);
            TextView tvContent = (TextView) holder.findViewById(R.id.rc_conversation_content);
            GroupConversation groupConversation = (GroupConversation) data;
            final String targetId = groupConversation.mCore.getTargetId();
            // Records which conversation this holder shows now. The async callback compares
            // against it because RecyclerView may have reused the holder for another row by the
            // time the lookup returns.
            holder.itemView.setTag(R.id.tv_group_type, targetId);
            MessageContent messageContent = groupConversation.mCore.getLatestMessage();
            GroupType groupType = groupConversation.getGroupType();
            if (groupType != null) {
                setGroupType(tvGroupType, groupType);
            } else {
                // Cache lookup runs off the UI thread; the tag stays hidden until the group info
                // is found in the cache.
                setGroupType(tvGroupType, null);
                ThreadManager.getInstance().runOnWorkThread(new Runnable() {
                    @Override
                    public void run() {
                        // Group type is not known yet: look it up in the cache, then rebind on the UI thread
                        GroupInfo groupInfo = UserDataCacheManager.getInstance().getGroupInfoOnlyCacheNoPortrait(targetId);
                        // A cache miss leaves the tag hidden and schedules nothing more; a later
                        // bind tries again.
                        if (groupInfo != null) {
                            // Storing the type on the conversation lets the rebind, and later
                            // binds, take the synchronous branch.
                            groupConversation.setGroupType(groupInfo.getType());
                            ThreadManager.getInstance().runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (TextUtils.equals(targetId, (CharSequence) holder.itemView.getTag(R.id.tv_group_type))) {
                                        dealGroupType(holder, groupConversation);
                                    }
                                }
                            });
                        }
                    }
                });
            }
            SpannableStringBuilder builder = new SpannableStringBuilder();
            Spannable spannable = groupConversation.mConversationContent;
            // When the base provider set no content spannable, the preview text is left unchanged.
            if (spannable != null) {
                String content = spannable.toString();
                if (messageContent instanceof WorkNoticeContentMessage) {
                    WorkNoticeContentMessage notice = (WorkNoticeContentMessage) messageContent;
                    // An empty or "markdown" content type is rendered as markdown into the content
                    // view; any other type falls back to plain text.
                    if (TextUtils.isEmpty(notice.getContentType()) || TextUtils.equals(notice.getContentType(), "markdown")) {
                        Markwon markwon = Markwon.create(holder.getContext());
                        TextView tvMessage = holder.getTextView(R.id.rc_conversation_content);
                        markwon.setMarkdown(tvMessage, content);
                    } else {
                        builder.append(content);
                        holder.text(R.id.rc_conversation_content, builder);
                    }
                } else {
                    builder.append(content);
                    holder.text(R.id.rc_conversation_content, builder);
                }
            }
        }
    }


    /**
     * Maps a group type to tag text, background and color. Null or CUSTOM hides the tag.
     * DEPARTMENT and COMPANY share the department background and color but show different text,
     * and ALL uses its own style. A null text view is ignored.
     */
    private void setGroupType(TextView textView, GroupType type) {
        if (textView != null) {
            if (type == null || type.equals(GroupType.CUSTOM)) {
                textView.setText(cn.rongcloud.contact.R.string.rce_group_tag_self);
                textView.setBackgroundResource(cn.rongcloud.contact.R.drawable.rce_tag_button_shape_self);
                textView.setTextColor(ContextCompat.getColor(textView.getContext(), cn.rongcloud.contact.R.color.color_tag_button_self));
                textView.setVisibility(View.GONE);
            } else {
                textView.setVisibility(View.VISIBLE);
                if (type.equals(GroupType.DEPARTMENT)) {
                    textView.setText(cn.rongcloud.contact.R.string.rce_group_tag_department);
                    textView.setBackgroundResource(cn.rongcloud.contact.R.drawable.rce_tag_button_shape_depart);
                    textView.setTextColor(ContextCompat.getColor(textView.getContext(), cn.rongcloud.contact.R.color.color_tag_button_depart));
                } else if (type.equals(GroupType.COMPANY)) {
                    textView.setText(cn.rongcloud.contact.R.string.rce_group_tag_company);
                    textView.setBackgroundResource(cn.rongcloud.contact.R.drawable.rce_tag_button_shape_depart);
                    textView.setTextColor(ContextCompat.getColor(textView.getContext(), cn.rongcloud.contact.R.color.color_tag_button_depart));
                } else if (type.equals(GroupType.ALL)) {
                    textView.setText(cn.rongcloud.contact.R.string.rce_group_tag_all);
                    textView.setBackgroundResource(cn.rongcloud.contact.R.drawable.rce_tag_button_shape_all);
                    textView.setTextColor(ContextCompat.getColor(textView.getContext(), cn.rongcloud.contact.R.color.color_tag_button_all));
                }
            }
        }
    }

}
