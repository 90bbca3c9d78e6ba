/*
 * Holds one recent-conversation row for a contact picker list. It keeps display data (name,
 * portrait URI, fallback icon), a click listener, a checked flag and group details for a single
 * conversation. Callers either fill every field through the constructor or set them one at a time.
 * Calling setConversationType also replaces the fallback icon to suit that conversation type.
 */
package cn.rongcloud.select.model;

import android.view.View;

import cn.rongcloud.contact.R;

import io.rong.imkit.model.imenum.GroupType;
import io.rong.imlib.model.Conversation;

public class RecentContactModel extends ListItemModel {
    private String name;
    private String portraitUri;
    /**
     * A value of -1 means no sex has been set, because neither constructor assigns this field.
     */
    private int sex = -1;
    private int defaultIcon;
    private View.OnClickListener listener;
    /**
     * A selection flag that the model only stores; nothing in this class changes it apart from
     * setChecked.
     */
    private boolean isChecked = false;
    private int groupMembersCount;
    private Conversation.ConversationType conversationType;

    private GroupType groupType;

    public RecentContactModel() {
    }

    /**
     * Stores defaultIcon exactly as passed. Unlike setConversationType, it does not derive the
     * icon from the conversation type, so the caller must pass a matching drawable.
     */
    public RecentContactModel(String id, String name, String portraitUri, int defaultIcon, int groupMembersCount,
                              Conversation.ConversationType conversationType, View.OnClickListener listener) {
        this.id = id;
        this.name = name;
        this.portraitUri = portraitUri;
        this.defaultIcon = defaultIcon;
        this.groupMembersCount = groupMembersCount;
        this.conversationType = conversationType;
        this.listener = listener;
    }

    public int getGroupMembersCount() {
        return groupMembersCount;
    }

    public void setGroupMembersCount(int groupMembersCount) {
        this.groupMembersCount = groupMembersCount;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getPortraitUri() {
        return portraitUri;
    }

    public void setPortraitUri(String portraitUri) {
        this.portraitUri = portraitUri;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getDefaultIcon() {
        return defaultIcon;
    }

    public void setDefaultIcon(int defaultIcon) {
        this.defaultIcon = defaultIcon;
    }

    public View.OnClickListener getListener() {
        return listener;
    }

    public void setListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    public void setConversationType(Conversation.ConversationType conversationType) {
        this.conversationType = conversationType;
        // Overwrites any icon set earlier. GROUP gets the group placeholder and every other type
        // gets the personal one. The argument must be non-null, because calling equals on null
        // throws a NullPointerException.
        defaultIcon = conversationType.equals(Conversation.ConversationType.GROUP) ?
                R.drawable.comm_default_group_portrait : R.drawable.comm_default_portrait;
    }

    public GroupType getGroupType() {
        return groupType;
    }

    public void setGroupType(GroupType groupType) {
        this.groupType = groupType;
    }
}
