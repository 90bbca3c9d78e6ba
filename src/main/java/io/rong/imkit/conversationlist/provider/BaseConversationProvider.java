/*
 * Binds one conversation-list row from a BaseUiConversation, finding each view by id and skipping
 * any the layout lacks. In one pass bindViewHolder sets the title (falling back to the target id),
 * the portrait, the prebuilt preview, the time, the mute mark, the unread badge and the pinned
 * background. Each of these views is written on every bind, so a recycled row keeps nothing from
 * its previous conversation. onCreateViewHolder inflates whatever getItemLayoutId returns, so a
 * subclass can change the layout by overriding only that method.
 */
package io.rong.imkit.conversationlist.provider;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.rongcloud.widget.RadiusPendantView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import io.rong.imkit.R;
import io.rong.imkit.conversationlist.model.BaseUiConversation;
import io.rong.imkit.conversationlist.model.GroupConversation;
import io.rong.imkit.rcelib.ConversationTask;
import io.rong.imkit.widget.adapter.IViewProviderListener;
import io.rong.imlib.model.Conversation;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Draws a conversation row: portrait, title, preview, time of the latest message, unread count,
 * the do-not-disturb mark and the pinned background. Subclasses pick which rows they draw and may
 * use their own layout with the same view ids.
 */
public class BaseConversationProvider {

    /** Unread counts above this show as "99+". */
    private static final int MAX_UNREAD_SHOWN = 99;

    /** Any row this provider is asked about; subclasses narrow it. */
    public boolean isItemViewType(BaseUiConversation data) {
        return true;
    }

    public int getItemLayoutId(int viewType) {
        return R.layout.rc_conversationlist_item;
    }

    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(getItemLayoutId(viewType), parent, false);
        return new RecyclerViewHolder(view);
    }

    public void bindViewHolder(RecyclerViewHolder holder, BaseUiConversation data, int position,
                               List<BaseUiConversation> list, IViewProviderListener<BaseUiConversation> listener) {
        Conversation core = data.mCore;
        Context context = holder.getContext();

        TextView title = holder.findViewById(R.id.rc_conversation_title);
        if (title != null) {
            // A null or empty title falls back to the target id.
            title.setText(TextUtils.isEmpty(core.getConversationTitle()) ? core.getTargetId() : core.getConversationTitle());
        }
        bindPortrait(holder, data);

        TextView content = holder.findViewById(R.id.rc_conversation_content);
        if (content != null) {
            // The preview was built earlier by the row model, so binding does no text work.
            content.setText(data.mConversationContent == null ? "" : data.mConversationContent);
        }

        TextView time = holder.findViewById(R.id.rc_conversation_time);
        if (time != null) {
            // Takes the later of sent time and operation time, e.g. sent 1000 and operation 2000
            // gives 2000; when both are 0 the time is left empty.
            long when = Math.max(core.getSentTime(), core.getOperationTime());
            time.setText(when > 0 ? formatTime(context, when) : "");
        }

        boolean muted = core.getNotificationStatus() == Conversation.ConversationNotificationStatus.DO_NOT_DISTURB;
        View block = holder.findViewById(R.id.rc_conversation_msg_block);
        if (block != null) {
            block.setVisibility(muted ? View.VISIBLE : View.GONE);
        }
        TextView unread = holder.findViewById(R.id.rc_conversation_unread_count);
        if (unread != null) {
            int count = core.getUnreadMessageCount();
            // A conversation the user marked unread (long-press menu) shows a dot while it has nothing unread.
            boolean marked = count <= 0 && ConversationTask.getInstance()
                    .isSetConversationUnreadCount(core.getTargetId(), core.getConversationType().getValue());
            if (count <= 0 && !marked) {
                unread.setVisibility(View.GONE);
            } else {
                unread.setVisibility(View.VISIBLE);
                // A muted conversation shows only a dot, no number.
                unread.setText(muted || marked ? "" : count > MAX_UNREAD_SHOWN ? MAX_UNREAD_SHOWN + "+" : String.valueOf(count));
            }
        }
        // Always set, so a pinned background is cleared when the holder is reused for an unpinned
        // row.
        holder.itemView.setBackgroundResource(core.isTop() ? R.color.rc_conversation_top_bg : android.R.color.transparent);
    }

    private void bindPortrait(RecyclerViewHolder holder, BaseUiConversation data) {
        View portrait = holder.findViewById(R.id.rc_conversation_portrait);
        if (portrait == null) {
            return;
        }
        String url = data.mCore.getPortraitUrl();
        // Group rows get the group default portrait; every other row gets the user default.
        int defaultPortrait = data instanceof GroupConversation ? R.drawable.rc_default_group_portrait
                : R.drawable.rc_default_portrait;
        if (portrait instanceof RadiusPendantView) {
            RadiusPendantView pendantView = (RadiusPendantView) portrait;
            if (TextUtils.isEmpty(url)) {
                // An empty URL becomes an android.resource URI that names the default drawable by
                // package and resource id.
                pendantView.setUserPortraitUri(Uri.parse("android.resource://" + holder.getContext().getPackageName()
                        + "/" + defaultPortrait));
            } else {
                pendantView.setUserPortraitUri(Uri.parse(url));
            }
        } else if (portrait instanceof ImageView) {
            // A null model for an empty URL makes Glide show the default drawable as well; the
            // image is cropped to a circle.
            Glide.with(portrait)
                    .load(TextUtils.isEmpty(url) ? null : Uri.parse(url))
                    .apply(RequestOptions.circleCropTransform().placeholder(defaultPortrait).error(defaultPortrait))
                    .into((ImageView) portrait);
        }
    }

    /** Today: the time of day; this year: month and day; earlier: the full date. */
    private static String formatTime(Context context, long time) {
        // "Today" is judged in the device's local time zone.
        if (DateUtils.isToday(time)) {
            return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(time));
        }
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(time);
        Calendar now = Calendar.getInstance();
        // The same calendar year as now gives month-day; any other year gives year-month-day.
        // HH:mm above is a 24-hour clock whatever the locale.
        String pattern = then.get(Calendar.YEAR) == now.get(Calendar.YEAR) ? "MM-dd" : "yyyy-MM-dd";
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }
}
