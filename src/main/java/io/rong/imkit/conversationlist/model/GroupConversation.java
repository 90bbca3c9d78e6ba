package io.rong.imkit.conversationlist.model;

import android.content.Context;

import io.rong.imkit.model.imenum.GroupType;
import io.rong.imlib.model.Conversation;

/** A group row: the preview names who sent the latest message; the row can tag the group's type. */
public class GroupConversation extends BaseUiConversation {

    private GroupType groupType;

    public GroupConversation(Context context, Conversation conversation) {
        super(context, conversation);
    }

    @Override
    protected boolean showSenderName() {
        return true;
    }

    public GroupType getGroupType() {
        return groupType;
    }

    public void setGroupType(GroupType groupType) {
        this.groupType = groupType;
    }
}
