/*
 * Renders contact-card messages in the message list and decides what a tap on one does.
 * isMessageViewType accepts only ContactMessage content. bindMessageContentViewHolder fills the
 * name and the round portrait from that content. onItemClick and getSummarySpannable read the same
 * content separately, with no state shared between them or kept between calls.
 */
package io.rong.contactcard.message;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.contactcard.ContactCardExtensionModule;
import io.rong.imkit.R;
import io.rong.imkit.conversation.messgelist.provider.BaseMessageItemProvider;
import io.rong.imkit.message.ContactMessage;
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imkit.widget.adapter.IViewProviderListener;
import io.rong.imlib.model.MessageContent;

import java.util.List;

/**
 * Draws a contact card in a conversation: the shared person's portrait and name under the
 * contact-card label. A tap goes to the ContactCardExtensionModule's click hook when one was made,
 * otherwise opens the person's profile.
 */
public class ContactMessageItemProvider extends BaseMessageItemProvider<ContactMessage> {

    public ContactMessageItemProvider() {
        // Turns on read-state display in the base class's config for every card this provider
        // draws, so cards carry the same read marks as other messages.
        mConfig.showReadState = true;
    }

    @Override
    public int getItemLayoutId(int viewType) {
        return R.layout.rc_item_contact_card_message;
    }

    @Override
    protected boolean isMessageViewType(MessageContent messageContent) {
        return messageContent instanceof ContactMessage;
    }

    @Override
    protected void bindMessageContentViewHolder(RecyclerViewHolder holder, RecyclerViewHolder parentHolder,
                                                ContactMessage contactMessage, UiMessage uiMessage, int position,
                                                List<UiMessage> list, IViewProviderListener<UiMessage> listener) {
        holder.text(R.id.rc_card_name, contactMessage.getName());
        ImageView portrait = holder.findViewById(R.id.rc_card_portrait);
        String imgUrl = contactMessage.getImgUrl();
        // An empty URL is turned into null before it reaches Glide. Glide treats a null model as
        // missing and shows the default portrait set as the error drawable instead of trying a
        // load. A real URL shows the same drawable as a placeholder until it loads or fails, and
        // the circle crop applies only to loaded pictures.
        Glide.with(portrait)
                .load(TextUtils.isEmpty(imgUrl) ? null : imgUrl)
                .apply(RequestOptions.circleCropTransform()
                        .placeholder(R.drawable.rc_default_portrait)
                        .error(R.drawable.rc_default_portrait))
                .into(portrait);
    }

    @Override
    protected boolean onItemClick(RecyclerViewHolder holder, ContactMessage contactMessage, UiMessage uiMessage,
                                  int position, List<UiMessage> list, IViewProviderListener<UiMessage> listener) {
        // The module's click hook takes precedence over the profile route whenever both a current
        // module and a listener exist. If neither is set and the card has no id, nothing happens,
        // but the method still returns true, so the tap counts as handled either way.
        ContactCardExtensionModule module = ContactCardExtensionModule.getCurrent();
        if (module != null && module.getClickListener() != null) {
            module.getClickListener().onContactCardClick(holder.itemView, contactMessage);
        } else if (!TextUtils.isEmpty(contactMessage.getId())) {
            RouteUtils.routeToUserDetailActivity(holder.getContext(), contactMessage.getId());
        }
        return true;
    }

    /**
     * "[名片]" followed by the shared person's name.
     */
    @Override
    public Spannable getSummarySpannable(Context context, ContactMessage contactMessage) {
        String name = contactMessage.getName();
        String summary = context.getString(R.string.rc_message_content_card);
        // With an empty or null name the summary is the label alone, with no trailing space.
        // Otherwise it is the label, one space, then the name exactly as stored, with no trimming.
        return new SpannableString(TextUtils.isEmpty(name) ? summary : summary + " " + name);
    }
}
