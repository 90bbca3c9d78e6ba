package io.rong.imkit.feature.mention;

import android.text.Editable;
import android.text.TextUtils;
import android.widget.EditText;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.MentionedInfo;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the "@" mentions of the conversation input that is on screen. The input panel binds its
 * edit text with {@link #createInstance} and reports its text changes; typing "@" in a group asks
 * the {@link IMentionedInputListener} to pick members, who come back through
 * {@link #mentionMember}. Deleting into a mention removes the whole "@name". When the text is sent,
 * {@link #onSendButtonClick} gives the mentioned ids and forgets them.
 */
public class RongMentionManager {

    /** The id of the member entry that stands for everyone. */
    private static final String MENTION_ALL = "ALL";

    private Conversation.ConversationType conversationType;
    private String targetId;
    private EditText editText;
    private final List<MentionBlock> mentionBlocks = new ArrayList<>();
    /** Where the "@" that asked for a member was typed, or -1. */
    private int pendingAtIndex = -1;
    private IMentionedInputListener mentionedInputListener;

    private static class Holder {
        private static final RongMentionManager INSTANCE = new RongMentionManager();
    }

    public static RongMentionManager getInstance() {
        return Holder.INSTANCE;
    }

    private RongMentionManager() {
    }

    public void setMentionedInputListener(IMentionedInputListener listener) {
        this.mentionedInputListener = listener;
    }

    /** Binds the input of a conversation; mentions typed into another input are forgotten. */
    public void createInstance(Conversation.ConversationType conversationType, String targetId, EditText editText) {
        if (this.editText != editText || !TextUtils.equals(this.targetId, targetId)
                || this.conversationType != conversationType) {
            mentionBlocks.clear();
            pendingAtIndex = -1;
        }
        this.conversationType = conversationType;
        this.targetId = targetId;
        this.editText = editText;
    }

    /** Unbinds the input if it is the bound one. */
    public void destroyInstance(Conversation.ConversationType conversationType, String targetId, EditText editText) {
        if (this.editText == editText) {
            this.editText = null;
            this.conversationType = null;
            this.targetId = null;
            mentionBlocks.clear();
            pendingAtIndex = -1;
        }
    }

    /**
     * The bound input's text changed: count characters at start replaced before ones. Mentions
     * after the change move with it; a mention the change cuts into is no longer one. A single
     * "@" typed in a group asks the listener for members.
     */
    public void onTextChanged(Conversation.ConversationType conversationType, String targetId, int start,
                              int before, int count, String text) {
        int shift = count - before;
        Iterator<MentionBlock> iterator = mentionBlocks.iterator();
        while (iterator.hasNext()) {
            MentionBlock block = iterator.next();
            if (!block.offset) {
                block.offset = true;
                continue;
            }
            if (start >= block.end) {
                continue;
            }
            if (start + before <= block.start) {
                block.start += shift;
                block.end += shift;
            } else {
                iterator.remove();
            }
        }
        if (count == 1 && before == 0 && text != null && start < text.length() && text.charAt(start) == '@'
                && conversationType == Conversation.ConversationType.GROUP) {
            pendingAtIndex = start;
            if (mentionedInputListener != null) {
                mentionedInputListener.onMentionedInput(conversationType, targetId);
            }
        }
    }

    /**
     * A delete key at the cursor. If the cursor ends a mention the whole "@name " goes and true is
     * returned; otherwise false and the key deletes one character as usual.
     */
    public boolean onDeleteClick(Conversation.ConversationType conversationType, String targetId, EditText editText,
                                 int cursorPos) {
        if (editText != this.editText) {
            return false;
        }
        for (MentionBlock block : new ArrayList<>(mentionBlocks)) {
            if (cursorPos == block.end && block.end <= editText.length()) {
                mentionBlocks.remove(block);
                editText.getEditableText().delete(block.start, block.end);
                return true;
            }
        }
        return false;
    }

    /** Puts "@name " for the user at the cursor (after a typed "@", only the name). */
    public void mentionMember(UserInfo userInfo) {
        if (userInfo == null || TextUtils.isEmpty(userInfo.getUserId()) || editText == null) {
            return;
        }
        String name = userInfo.getName() == null ? "" : userInfo.getName();
        Editable editable = editText.getEditableText();
        int start;
        String insert;
        if (pendingAtIndex >= 0 && pendingAtIndex < editable.length() && editable.charAt(pendingAtIndex) == '@') {
            start = pendingAtIndex;
            insert = name + " ";
            pendingAtIndex = -1;
            addBlock(userInfo.getUserId(), name, start, start + 1 + insert.length());
            editable.insert(start + 1, insert);
            editText.setSelection(Math.min(start + 1 + insert.length(), editable.length()));
        } else {
            pendingAtIndex = -1;
            start = Math.max(editText.getSelectionStart(), 0);
            insert = "@" + name + " ";
            addBlock(userInfo.getUserId(), name, start, start + insert.length());
            editable.insert(start, insert);
            editText.setSelection(Math.min(start + insert.length(), editable.length()));
        }
        editText.requestFocus();
    }

    /** As {@link #mentionMember} for each user; only the first takes the place of a typed "@". */
    public void mentionMemberList(List<UserInfo> userInfoList) {
        if (userInfoList == null) {
            return;
        }
        for (UserInfo userInfo : userInfoList) {
            mentionMember(userInfo);
        }
    }

    private void addBlock(String userId, String name, int start, int end) {
        // The text change that puts the block in comes next; the block is already where it
        // belongs, so other blocks after it move and it stays.
        MentionBlock block = new MentionBlock();
        block.userId = userId;
        block.name = name;
        block.start = start;
        block.end = end;
        block.offset = false;
        mentionBlocks.add(block);
    }

    /**
     * The mentions of the text being sent, in the order typed and each user once, as a PART
     * mention (the sender sets ALL where "ALL" is among them), or null when there are none. The
     * mentions are forgotten.
     */
    public MentionedInfo onSendButtonClick() {
        if (mentionBlocks.isEmpty()) {
            pendingAtIndex = -1;
            return null;
        }
        List<MentionBlock> blocks = new ArrayList<>(mentionBlocks);
        java.util.Collections.sort(blocks, (a, b) -> Integer.compare(a.start, b.start));
        List<String> userIds = new ArrayList<>();
        for (MentionBlock block : blocks) {
            if (!userIds.contains(block.userId)) {
                userIds.add(block.userId);
            }
        }
        mentionBlocks.clear();
        pendingAtIndex = -1;
        MentionedInfo.MentionedType type = userIds.size() == 1 && MENTION_ALL.equals(userIds.get(0))
                ? MentionedInfo.MentionedType.ALL : MentionedInfo.MentionedType.PART;
        return new MentionedInfo(type, userIds, null);
    }
}
