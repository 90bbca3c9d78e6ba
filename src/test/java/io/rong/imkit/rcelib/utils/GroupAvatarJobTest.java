/*
 * Checks that a group with no photo gets a tiled portrait built from its members' avatars. After
 * login and the IM connection, a group text makes the g1 row appear. The test waits until that
 * row's portrait equals the local path PortraitUtils gives for g1, then decodes the file and
 * samples pixels. gap tells the light ground from a member tile by its red channel. rows searches
 * the view tree depth-first for the first conversation list adapter that has data.
 */
package io.rong.imkit.rcelib.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.rce.kit.AppDriver;
import io.rong.imkit.conversationlist.ConversationListAdapter;
import io.rong.imkit.conversationlist.model.BaseUiConversation;
import standin.appserver.AppServer;

/**
 * A group without a photo shows its members' avatars tiled into one (PortraitUtils.assembleAvatar, reached
 * from the conversation list's group lookup; cn.rongcloud.combine_bitmap has no caller but the unreferenced
 * PortraitImageLoader).
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class GroupAvatarJobTest {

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

    private static boolean gap(int pixel) {
        // A red channel above 180 counts as ground, so 221 passes and a deep blue tile's low red
        // does not.
        return Color.red(pixel) > 180; // the ground is light grey (221, 223, 225), a member's tile deep blue
    }

    /** The rows of the conversation list under the view. */
    private static List<BaseUiConversation> rows(View view) {
        // A conversation-list RecyclerView returns its data even when the data is empty.
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() instanceof ConversationListAdapter) {
            return ((ConversationListAdapter) ((RecyclerView) view).getAdapter()).getData();
        }
        // The loop condition also checks for ViewGroup, so a leaf view skips the loop and falls
        // through to the empty list.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            List<BaseUiConversation> rows = rows(((ViewGroup) view).getChildAt(i));
            // An empty result moves the search on to the next sibling, so the first non-empty list
            // found wins.
            if (!rows.isEmpty()) {
                return rows;
            }
        }
        return Collections.emptyList();
    }

    @Test
    public void aGroupWithoutPhotoShowsItsMembersTiled() {
        Activity main = driver.loginToMain("13800000001");
        driver.waitFor("the IM connection", () -> "MDEP0001".equals(standin.im.ImServer.connectedUserId()));
        AppServer.sendAs("MDEP0003", 3, "g1", "RC:TxtMsg", "{\"content\":\"大家好\"}");
        // The expected portrait path is taken before the wait, and the row matches only once its
        // portrait URL equals that path.
        String tiled = PortraitUtils.getGroupLocalPortrait("g1");
        driver.waitFor("the group row with the tiled photo", () -> {
            for (BaseUiConversation row : rows(main.getWindow().getDecorView())) {
                if ("g1".equals(row.mCore.getTargetId()) && tiled.equals(row.mCore.getPortraitUrl())) {
                    return true;
                }
            }
            return false;
        });
        // three members: one tile centred on the first row, two on the second, on the grey ground
        Bitmap tiles = BitmapFactory.decodeFile(Uri.parse(tiled).getPath());
        // Every sample point is a fraction of the width s, used for both axes. With s = 200, the
        // top row is sampled at y = 50 and y = 10, the bottom row at y = 150, and the edges at x =
        // 20 and 180 or x = 10 and 190.
        int s = tiles.getWidth();
        // At a quarter of the height, both side edges are ground because the single top tile is
        // centred.
        assertTrue(gap(tiles.getPixel(s / 10, s / 4)) && gap(tiles.getPixel(s - s / 10, s / 4)));
        // The top middle, at a twentieth of the height, lies inside the top tile.
        assertFalse(gap(tiles.getPixel(s / 2, s / 20)));
        // At three quarters of the height, both outer edges lie inside the two bottom tiles.
        assertFalse(gap(tiles.getPixel(s / 20, 3 * s / 4)) || gap(tiles.getPixel(s - s / 20, 3 * s / 4)));
        // The centre of the bottom row is the ground between the two bottom tiles.
        assertTrue(gap(tiles.getPixel(s / 2, 3 * s / 4)));
    }
}
