/*
 * Drives the app under Robolectric from login to the create screen of a new personal status, then
 * works its Compose UI through the semantics tree rather than through views. clickables finds
 * click targets by width or as grid cells, textField finds the first node that accepts text, and
 * click runs a node's click action and then lets the paused looper run. The test picks the first
 * emoji in the sheet and sets a title. It checks that back on the leave dialog keeps the screen
 * open, saves, and then waits until AppServer holds an icon for that title that the emoji
 * controller recognizes.
 */
package cn.rongcloud.rce.kit.ui.me.status.compose;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;

import androidx.compose.ui.platform.ViewRootForTest;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.text.AnnotatedString;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.experimental.LazyApplication;

import cn.rongcloud.rce.kit.AppDriver;
import cn.rongcloud.rce.kit.R;
import io.rong.imkit.feature.emoticon.AndroidTextEmotionController;
import standin.appserver.AppServer;

/**
 * The icon of a new personal status opens the Compose emoji sheet; picking one closes it, and
 * the status saved with a title carries the emoji; back on the dialog that asks before the unsaved status is left
 * closes the dialog, not the screen.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
public class StatusEmojiJobTest {

    /**
     * JUnit builds a new instance for each test method, so each test gets its own driver, which
     * tearDown closes.
     */
    private final AppDriver driver = new AppDriver();

    @After
    public void tearDown() {
        driver.close();
    }

    /** The nodes under the view that take clicks: those about the given size (dp) across, or (size 0) a grid's cells. */
    private static void clickables(View view, float dp, List<SemanticsNode> found) {
        // A Compose host carries its own semantics tree, so it is searched there with the size
        // turned into pixels: 78 dp at xhdpi (density 2.0) becomes 156 px.
        if (view instanceof ViewRootForTest) {
            // The unmerged tree keeps nested clickable nodes separate instead of folding them into
            // an ancestor.
            collect(((ViewRootForTest) view).getSemanticsOwner().getUnmergedRootSemanticsNode(),
                    dp * view.getResources().getDisplayMetrics().density, found);
        }
        // Child views are searched as well, so Compose hosts nested anywhere in the hierarchy are
        // found.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                clickables(((ViewGroup) view).getChildAt(i), dp, found);
            }
        }
    }

    private static void collect(SemanticsNode node, float px, List<SemanticsNode> found) {
        SemanticsNode parent = node.getParent();
        // A node matches when it has a click action and either its width is within 2 px of the
        // target, or, with px 0, its parent can scroll to an index, as the items of a lazy grid
        // can.
        if (node.getConfig().contains(SemanticsActions.INSTANCE.getOnClick()) && (px > 0
                ? Math.abs(node.getLayoutInfo().getWidth() - px) < 2
                : parent != null && parent.getConfig().contains(SemanticsActions.INSTANCE.getScrollToIndex()))) {
            found.add(node);
        }
        // Children are visited whether or not the node matched, so every match is collected in
        // tree order.
        for (SemanticsNode child : node.getChildren()) {
            collect(child, px, found);
        }
    }

    /** The first node under the view that takes text (a text field), or null. */
    static SemanticsNode textField(View view) {
        List<SemanticsNode> nodes = new ArrayList<>();
        if (view instanceof ViewRootForTest) {
            nodes.add(((ViewRootForTest) view).getSemanticsOwner().getUnmergedRootSemanticsNode());
        }
        // Breadth-first over this view's semantics tree: the list grows while it is walked, so the
        // index serves as the head of the queue.
        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.get(i).getConfig().contains(SemanticsActions.INSTANCE.getSetText())) {
                return nodes.get(i);
            }
            nodes.addAll(nodes.get(i).getChildren());
        }
        // Child views are searched depth-first only when this view's own tree has no text-entry
        // node.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            SemanticsNode found = textField(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        // Callers dereference the result straight away, so a screen without a text field fails
        // there.
        return null;
    }

    /**
     * Invokes the node's click lambda directly as a Kotlin Function0, with no touch event; the
     * idle that follows lets recomposition and any dialog it opens happen before the caller looks
     * again.
     */
    private void click(SemanticsNode node) {
        ((kotlin.jvm.functions.Function0<?>) node.getConfig().get(SemanticsActions.INSTANCE.getOnClick()).getAction()).invoke();
        driver.idle();
    }

    @Test
    public void statusIconOpensTheEmojiSheet() {
        AppDriver.startServers();
        Activity main = driver.loginToMain("13800000001");
        driver.openDrawer(main);
        driver.click(driver.view(main, R.id.ly_right_bar));
        Activity select = driver.follow(NewPersonalStatusSelectActivity.class);
        String add = select.getString(R.string.rce_adding_regular_status);
        driver.waitFor("the add entry", () -> driver.texts(select).contains(add));
        driver.clickText(select.getWindow().getDecorView(), add);
        Activity create = driver.follow(NewPersonalStatusCreateActivity.class);
        List<SemanticsNode> icon = new ArrayList<>();
        // The status icon is taken as the first clickable about 78 dp wide on the create screen.
        clickables(create.getWindow().getDecorView(), 78, icon);
        click(icon.get(0));
        Dialog[] sheet = new Dialog[1];
        List<SemanticsNode> emojis = new ArrayList<>();
        // The sheet is stored in a one-slot array so the lambda can hand it out, and counts as
        // open once the close label shows.
        driver.waitFor("the emoji sheet", () -> (sheet[0] = driver.dialog()) != null
                && driver.texts(create).contains(create.getString(R.string.rce_close)));
        // the grid of the sheet (8 to a row) holds the app's emojis
        driver.waitFor("a row of emojis", () -> {
            // Cleared on each poll so retries don't pile up duplicates; 8 nodes means at least one
            // full row.
            emojis.clear();
            clickables(sheet[0].getWindow().getDecorView(), 0, emojis);
            return emojis.size() >= 8;
        });
        click(emojis.get(0));
        // The sheet is closed once its close label is gone from the screen's texts.
        driver.waitFor("the sheet to close", () -> !driver.texts(create).contains(create.getString(R.string.rce_close)));
        ((kotlin.jvm.functions.Function1<AnnotatedString, ?>) textField(create.getWindow().getDecorView()).getConfig()
                .get(SemanticsActions.INSTANCE.getSetText()).getAction())
                .invoke(new AnnotatedString("专注中", new ArrayList<>(), new ArrayList<>()));
        // Lets the field's new text take effect before the title bar is searched.
        driver.idle();
        // the title bar's back asks before the unsaved status is left; back on that dialog closes it, not the screen
        List<SemanticsNode> round = new ArrayList<>();
        clickables(create.getWindow().getDecorView(), 36, round);
        // Of the round 36 dp buttons, the one with a child whose content description contains "返回"
        // is the title bar's back.
        for (SemanticsNode node : round) {
            for (SemanticsNode child : node.getChildren()) {
                if (child.getConfig().contains(SemanticsProperties.INSTANCE.getContentDescription())
                        && child.getConfig().get(SemanticsProperties.INSTANCE.getContentDescription()).contains("返回")) {
                    click(node);
                }
            }
        }
        String leave = create.getString(R.string.rce_no_save_you_exit);
        driver.waitFor("the leave dialog", () -> driver.texts(create).contains(leave));
        driver.back();
        // Back was taken by the dialog, so the create screen is still open.
        assertFalse(create.isFinishing());
        driver.waitFor("the leave dialog to close", () -> !driver.texts(create).contains(leave));
        List<SemanticsNode> save = new ArrayList<>();
        clickables(create.getWindow().getDecorView(), 71, save); // the title bar's save
        click(save.get(0));
        // The icon is looked up twice: it must exist, and the emoji controller must map its code
        // to an emoji.
        driver.waitFor("the status saved with its emoji", () -> AppServer.statusIcon("MDEP0001", "专注中") != null
                && AndroidTextEmotionController.getEmojiByCode(AppServer.statusIcon("MDEP0001", "专注中")) != null);
    }
}
