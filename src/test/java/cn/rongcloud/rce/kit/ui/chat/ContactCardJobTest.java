/*
 * Opens a private chat and has the IM server deliver a card message whose subject is a third user,
 * neither the sender nor the recipient. It then taps the name on the card row and waits for the
 * profile screen to show a detail from that subject's record. Because of this, the profile shown
 * must belong to the person on the card, not to the chat partner.
 */
package cn.rongcloud.rce.kit.ui.chat;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.contact.UserDetailActivity;
import cn.rongcloud.rce.kit.AppDriver;
import io.rong.imkit.message.ContactMessage;
import io.rong.imlib.model.Conversation;
import standin.im.ImServer;

/**
 * The contact card, as received: a colleague's card sent in a private chat shows as a card row; tapping it
 * opens the profile of the person on the card.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class ContactCardJobTest {

    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() {
        AppDriver.startServers();
    }

    @After
    public void tearDown() {
        driver.close();
    }

    @Test
    public void aReceivedCardOpensItsPersonsProfile() {
        ChatActivity chat = Chats.open(driver, driver.loginToMain(Chats.MOBILE), Conversation.ConversationType.PRIVATE, "MDEP0003");
        // deliver returns the message's unique id. The wait below matches that id, so an older
        // last row cannot pass.
        String uid = ImServer.deliver("MDEP0003", 1, "MDEP0001", "RC:CardMsg",
                "{\"userId\":\"MDEP0002\",\"name\":\"李娜\",\"portraitUri\":\"\",\"sendUserId\":\"MDEP0003\",\"sendUserName\":\"王强\"}");
        driver.waitFor("the card", () -> Chats.last(chat) != null && uid.equals(Chats.last(chat).getUId()));
        assertEquals("MDEP0002", ((ContactMessage) Chats.last(chat).getContent()).getId());
        // The tap lands on the name text inside the card row, so the row must render the card's
        // name.
        Chats.clickText(driver, Chats.rowView(chat, Chats.last(chat)), "李娜");
        UserDetailActivity profile = driver.follow(UserDetailActivity.class);
        // The profile fills its details after it opens, so the test waits for a text that only
        // this user's record holds.
        driver.waitFor("her profile", () -> driver.texts(profile).contains("li.na@corp.example"));
    }
}
