/*
 * Opens group g1 and grants the location permissions through the Robolectric application shadow.
 * It then opens the location entry from the location plugin's dialog, types a place name on the
 * map screen and presses its button. Finally it waits for a sent LocationMessage whose POI is the
 * typed name.
 */
package cn.rongcloud.rce.kit.ui.chat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.rce.kit.AppDriver;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.rce.kit.ui.plugin.RceCombineLocationPlugin;
import io.rong.imkit.feature.location.AMapLocationActivity3D;
import io.rong.imlib.location.message.LocationMessage;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;

/** The location entry of a group chat picks a point on the location screen and sends it. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class LocationJobTest {

    private final AppDriver driver = new AppDriver();

    @Before
    public void setUp() {
        AppDriver.startServers();
        driver.app();
    }

    @After
    public void tearDown() {
        driver.close();
    }

    @Test
    public void aPickedPointIsSentToTheChat() {
        ChatActivity chat = Chats.open(driver, driver.loginToMain(Chats.MOBILE), Conversation.ConversationType.GROUP, "g1");
        // The permissions are granted before the plugin is tapped, so they are already held when
        // the location entry is used.
        shadowOf(driver.app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_NETWORK_STATE);
        Chats.plugin(driver, chat, RceCombineLocationPlugin.class);
        // The plugin first shows a choice dialog, and the location entry is picked there by its
        // localised label.
        driver.clickInDialog(chat.getString(R.string.rc_plugin_location_message));

        AMapLocationActivity3D map = driver.follow(AMapLocationActivity3D.class);
        // The place field and the button are found by view type on the map screen, not by id.
        EditText place = Chats.find(map.getWindow().getDecorView(), EditText.class);
        driver.type(place, "软件园二期");
        driver.click(Chats.find(map.getWindow().getDecorView(), Button.class));
        driver.waitFor("the location sent", () -> Chats.last(chat) != null
                && Chats.last(chat).getContent() instanceof LocationMessage
                && Chats.last(chat).getMessage().getSentStatus() == Message.SentStatus.SENT);
        // The typed name must come through unchanged as the message's POI.
        assertEquals("软件园二期", ((LocationMessage) Chats.last(chat).getContent()).getPoi());
    }
}
