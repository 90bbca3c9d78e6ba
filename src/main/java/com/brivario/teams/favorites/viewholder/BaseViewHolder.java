/*
 * Shared base for favorites list rows. It resolves a display name and builds a skeleton Message
 * from a favorite's content info. getName and renderMessage both decode the stored source type
 * into FavoritesTask.FavoritesSourceType. Subclasses implement update to bind views.
 */
package com.brivario.teams.favorites.viewholder;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.brivario.teams.favorites.UIFavoritesInfo;

import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.PublicServiceAppInfo;
import io.rong.imkit.model.StaffInfo;
import io.rong.imkit.rcelib.FavoritesTask;
import io.rong.imkit.rcelib.GroupTask;
import io.rong.imkit.rcelib.PublicServiceTask;
import io.rong.imkit.userinfo.cache.UserDataCacheManager;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

public abstract class BaseViewHolder extends RecyclerView.ViewHolder {
    /**
     * The context passed in by the adapter, returned by getContext for use in subclasses.
     */
    private Context context;

    public BaseViewHolder(Context context, View inflate) {
        super(inflate);
        this.context = context;
    }

    /**
     * Picks the lookup by source type. Groups and public services are found by target ID. Private
     * and moment sources are found by sender ID in the staff cache. It returns "" when the lookup
     * gives nothing or the type has no case.
     */
    protected String getName(UIFavoritesInfo uiFavoritesInfo) {
        String name = "";
        FavoritesTask.FavoritesSourceType sourceType = FavoritesTask.FavoritesSourceType.setValue(uiFavoritesInfo.getFavoritesInfo().getFavoritesContentInfo().getSourceType());
        switch (sourceType) {
            case SOURCE_TYPE_GROUP:
                // Reads the group from the local database; the false argument is passed straight
                // to GroupTask.
                GroupInfo groupInfo = GroupTask.getInstance().getGroupInfoFromDbWithMember(uiFavoritesInfo.getFavoritesInfo().getFavoritesContentInfo().getTargetId(), false);
                if (groupInfo != null) {
                    name = groupInfo.getName();
                }
                break;
            case SOURCE_TYPE_PRIVATE:
            // Moments share the private path, so the name is the sender's staff name.
            case SOURCE_TYPE_MOMENT:
                StaffInfo staffInfo = UserDataCacheManager.getInstance().getStaffInfo(uiFavoritesInfo.getFavoritesInfo().getFavoritesContentInfo().getSenderId());
                if (staffInfo != null) {
                    name = staffInfo.getName();
                }
                break;
            case SOURCE_TYPE_PUBLIC_SERVICE:
                PublicServiceAppInfo publicServiceAppInfo = PublicServiceTask.getInstance().getPublicServiceInfoFromDb(uiFavoritesInfo.getFavoritesInfo().getFavoritesContentInfo().getTargetId());
                if (publicServiceAppInfo != null) {
                    name = publicServiceAppInfo.getName();
                }
                break;
            default:
                break;
        }

        return name;
    }

    /**
     * Moments map to PRIVATE like private chats. Any type without a case returns null.
     */
    public Conversation.ConversationType getConversationType(FavoritesTask.FavoritesSourceType sourceType) {
        Conversation.ConversationType targetType = null;

        switch (sourceType) {
            case SOURCE_TYPE_PRIVATE:
            case SOURCE_TYPE_MOMENT:
                targetType = Conversation.ConversationType.PRIVATE;
                break;
            case SOURCE_TYPE_GROUP:
                targetType = Conversation.ConversationType.GROUP;
                break;
            case SOURCE_TYPE_PUBLIC_SERVICE:
                targetType = Conversation.ConversationType.APP_PUBLIC_SERVICE;
                break;
            default:
                break;
        }

        return targetType;
    }

    /**
     * The message carries only identity fields and no content. Its sent time is the favorite's
     * create date, not the original message's time, which the file and GIF holders use for their
     * expiry checks.
     */
    protected Message renderMessage(UIFavoritesInfo uiFavoritesInfo) {
        Message message = new Message();
        message.setUId(uiFavoritesInfo.getFavoritesInfo().getUid());
        message.setSenderUserId(uiFavoritesInfo.getFavoritesInfo().getFavoritesContentInfo().getSenderId());
        message.setTargetId(uiFavoritesInfo.getFavoritesInfo().getFavoritesContentInfo().getTargetId());
        message.setConversationType(getConversationType(FavoritesTask.FavoritesSourceType.setValue(uiFavoritesInfo.getFavoritesInfo().getFavoritesContentInfo().getSourceType())));
        message.setSentTime(uiFavoritesInfo.getFavoritesInfo().getCreateDate());
        return message;
    }

    public abstract void update(UIFavoritesInfo uiFavoritesInfo);

    protected Context getContext() {
        return context;
    }
}
