/*
 * Checks which conversations three list filters keep from one private person, one private
 * department and one group with two mentions. kept copies the conversations into a mutable list,
 * runs a processor's filtered method, and returns the surviving target ids in order, so each
 * assertion also checks order.
 */
package io.rong.imkit.config;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.rce.kit.AppDriver;
import io.rong.imlib.model.Conversation;

/** What the list's filters keep (the rules under ConversationListJobTest's @me filter). */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ConversationListFilterTest {

    /**
     * Builds a bare conversation with only its type, target id and mention count set.
     */
    private static Conversation conversation(Conversation.ConversationType type, String targetId, int mentions) {
        Conversation conversation = new Conversation();
        conversation.setConversationType(type);
        conversation.setTargetId(targetId);
        conversation.setMentionedCount(mentions);
        return conversation;
    }

    private static List<String> kept(DataProcessor<Conversation> filter, Conversation... conversations) {
        List<String> ids = new ArrayList<>();
        // A fresh ArrayList is passed because Arrays.asList is fixed-size, and removing from it in
        // place would throw.
        for (Conversation conversation : filter.filtered(new ArrayList<>(Arrays.asList(conversations)))) {
            ids.add(conversation.getTargetId());
        }
        return ids;
    }

    @Test
    public void workNoticesDropColleaguesAndGroupsAndAtMeKeepsUnreadMentions() {
        AppDriver.startServers();
        new AppDriver().app();
        Conversation person = conversation(Conversation.ConversationType.PRIVATE, "MDEP0002", 0);
        Conversation department = conversation(Conversation.ConversationType.PRIVATE, "MDOG0001", 0);
        Conversation group = conversation(Conversation.ConversationType.GROUP, "g1", 2);
        // Of the two private conversations only MDOG0001 is kept, and the group is dropped.
        assertEquals(Arrays.asList("MDOG0001"), kept(new ConversationListWorkNoticeProcessor(), person, department, group));
        // The @me filter keeps only the group, the one conversation with a mention count above
        // zero.
        assertEquals(Arrays.asList("g1"), kept(new ConversationListAtMeProcessor(), person, department, group));
        // The all filter keeps every conversation in its given order.
        assertEquals(Arrays.asList("MDEP0002", "MDOG0001", "g1"), kept(new ConversationListAllProcessor(), person, department, group));
    }
}
