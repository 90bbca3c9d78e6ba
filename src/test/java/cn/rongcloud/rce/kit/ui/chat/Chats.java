/*
 * Static helpers the chat tests share for reaching views without touching the screen. open routes
 * as the app does and waits until the input bar is bound to the target. rows, last and rowView
 * read the message list that find picks out; find accepts a RecyclerView only when its adapter is
 * a MessageListAdapter. menu combines rowView and longClickable to long-press a row and pick an
 * entry from the dialog that opens. plugin presses a board cell by the index of the matching
 * plugin module. Each lookup walks the view tree depth-first and takes the first match in child
 * order.
 */
package cn.rongcloud.rce.kit.ui.chat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.robolectric.shadows.ShadowActivity;

import cn.rongcloud.rce.kit.AppDriver;
import io.rong.imkit.conversation.MessageListAdapter;
import io.rong.imkit.conversation.extension.RongExtension;
import io.rong.imkit.model.UiMessage;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imlib.model.Conversation;

/** Test helper: a chat opened the way the app opens one, its "+" board and the rows it shows. */
final class Chats {

    /**
     * The phone number the chat tests log in with.
     */
    static final String MOBILE = "13800000001";

    private Chats() {
    }

    static ChatActivity open(AppDriver driver, Activity from, Conversation.ConversationType type, String targetId) {
        RouteUtils.routeToConversationActivity(from, type, targetId);
        ChatActivity chat = driver.follow(ChatActivity.class);
        // Waits for the input bar's target id rather than the title, so the screen counts as open
        // only once it is bound to this chat.
        driver.waitFor("the chat's input", () -> targetId.equals(extension(chat).getTargetId()));
        return chat;
    }

    static RongExtension extension(Activity chat) {
        return chat.findViewById(io.rong.imkit.R.id.rc_extension);
    }

    /** Presses the entry of the plugin of the given type on the "+" board. */
    static void plugin(AppDriver driver, Activity chat, Class<?> type) {
        RongExtension extension = extension(chat);
        GridView board = find(extension, GridView.class);
        // Cell i of the grid is taken to be plugin module i, so the adapter's order must follow
        // getPluginModules.
        for (int i = 0; i < extension.getPluginModules().size(); i++) {
            if (type.isInstance(extension.getPluginModules().get(i))) {
                // getView builds the cell so the click has a view even if the grid has not laid
                // that cell out.
                board.performItemClick(board.getAdapter().getView(i, null, board), i, i);
                driver.idle();
                return;
            }
        }
        // Reached when no module is an instance of the type.
        throw new AssertionError("no " + type.getSimpleName() + " on the board");
    }

    /** The intent the chat started for a result, by action or class name (earlier ones are passed over). */
    static Intent startedForResult(Activity chat, String what) {
        ShadowActivity.IntentForResult next;
        // Each poll removes the intent from the queue, so intents passed over here are gone for
        // later calls.
        while ((next = shadowOf(chat).getNextStartedActivityForResult()) != null) {
            ComponentName component = next.intent.getComponent();
            // Because && binds tighter than ||, an intent without a component is matched by its
            // action alone.
            if (what.equals(next.intent.getAction()) || component != null && what.equals(component.getClassName())) {
                return next.intent;
            }
        }
        throw new AssertionError("nothing started for " + what);
    }

    /** The messages the chat's list shows, oldest first. */
    static List<UiMessage> rows(Activity chat) {
        // Passing RecyclerView.class still returns only the message list, because find skips lists
        // with other adapters.
        RecyclerView list = find(chat.getWindow().getDecorView(), RecyclerView.class);
        return ((MessageListAdapter) list.getAdapter()).getData();
    }

    static UiMessage last(Activity chat) {
        List<UiMessage> rows = rows(chat);
        // Returns null for a chat with no rows.
        return rows.isEmpty() ? null : rows.get(rows.size() - 1);
    }

    /** The row the list shows for the message, scrolled to and laid out where the list stands on the screen. */
    static View rowView(Activity chat, UiMessage message) {
        RecyclerView list = find(chat.getWindow().getDecorView(), RecyclerView.class);
        int position = rows(chat).indexOf(message);
        // scrollToPosition only requests a scroll. The exact-size measure and the layout below do
        // it at once, so the holder for that position exists when it is looked up.
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses the message's content and picks the entry of the menu that opens. */
    static void menu(AppDriver driver, Activity chat, UiMessage message, String entry) {
        View content = longClickable(rowView(chat, message));
        content.performLongClick();
        driver.idle();
        // The menu is taken to be an AlertDialog with a list. Entries are compared with equals, so
        // each item must equal the entry string.
        android.app.AlertDialog menu = (android.app.AlertDialog) driver.dialog();
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (entry.equals(menu.getListView().getItemAtPosition(i))) {
                // Passes a null view, since only the position and id are needed to pick the entry.
                menu.getListView().performItemClick(null, i, i);
                driver.idle();
                return;
            }
        }
        throw new AssertionError("no \"" + entry + "\" in the message's menu");
    }

    /** The content view of a row (the long-clickable view held by the content frame). */
    private static View longClickable(View view) {
        // Takes the first long-clickable view, in depth-first order, that sits directly in a
        // FrameLayout. The row view itself is returned if it qualifies.
        if (view.isLongClickable() && view.getParent() instanceof android.widget.FrameLayout) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = longClickable(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Clicks the clickable view that holds the given text (a menu row, a button). */
    static void clickText(AppDriver driver, View root, String text) {
        TextView label = findText(root, text);
        if (label == null) {
            throw new AssertionError("no \"" + text + "\" shown");
        }
        View view = label;
        // Climbs to the nearest clickable ancestor. It stops at the root, whose parent is not a
        // View, and clicks that root even if it is not clickable.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        driver.click(view);
    }

    static TextView findText(View view, String text) {
        // Skips INVISIBLE and GONE views together with their children, so hidden copies of a text
        // are never matched.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares characters only, so styled or spanned text still matches plain
        // text.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static <V extends View> V find(View view, Class<V> type) {
        // Any view of the type matches except a RecyclerView, which must hold a
        // MessageListAdapter. find(extension, GridView.class) returns the first grid, while
        // find(decor, RecyclerView.class) passes over the emoji board and returns the message
        // list.
        if (type.isInstance(view) && (!(view instanceof RecyclerView)
                || ((RecyclerView) view).getAdapter() instanceof MessageListAdapter)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
