/*
 * Lays out three vertical parts built in code, with the two boards stacked in one fixed-height
 * frame where at most one is visible. The input bar's clicks arrive through the InputPanelListener
 * methods, which toggle the boards and tell the screen through ExtensionListener.
 * bindToConversation must run before the boards are used: it fills the plugin list and tab map
 * from the extension config and attaches the modules. The order of the plugin list is shared
 * state, because request codes carry a plugin's index in it and answers are routed back by that
 * index.
 */
package io.rong.imkit.conversation.extension;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import io.rong.imkit.conversation.extension.component.inputpanel.InputPanel;
import io.rong.imkit.conversation.extension.component.plugin.IPluginModule;
import io.rong.imkit.conversation.extension.component.plugin.IPluginRequestPermissionResultCallback;
import io.rong.imkit.feature.emoticon.IEmoticonTab;
import io.rong.imlib.model.Conversation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The input area under a conversation's messages: the quote bar (when a message is being quoted),
 * the input bar, and below it either the "+" board of plugins or the emoticon board. Plugins
 * start activities and ask for permissions through it; the answers come back to the plugin that
 * asked, with its own request code. Codes are encoded as ((place on the board + 1) << 8) + code.
 */
public class RongExtension extends LinearLayout implements InputPanel.InputPanelListener {

    /** What the extension tells the conversation screen. */
    public interface ExtensionListener {
        void onSendClick(EditText editText);

        /**
         * Called from onPluginToggleClick whenever the plugin board is opened, including a switch
         * from the emoticon board.
         */
        void onPluginBoardShow();

        /**
         * Called only when the plugin board was the visible one and is closed, whether by
         * collapse, by switching to emoticons or by focusing the input.
         */
        void onPluginBoardClose();
    }

    private static final int PLUGIN_COLUMNS = 4;
    /**
     * Both boards share this fixed height; the emoticon tab bar takes 40 of it and the pager the
     * rest.
     */
    private static final int BOARD_HEIGHT_DP = 220;

    private final FrameLayout referenceContainer;
    private final InputPanel inputPanel;
    private final FrameLayout boardContainer;
    private final GridView pluginBoard;
    private final LinearLayout emoticonBoard;
    private final FrameLayout emoticonPager;
    private final LinearLayout emoticonTabBar;

    private Fragment fragment;
    private Conversation.ConversationType conversationType;
    private String targetId;
    private ExtensionListener extensionListener;
    private final List<IPluginModule> pluginModules = new ArrayList<>();
    /**
     * Maps a tag to a tab; the insertion order is the tab bar order, and the positions selectTab
     * takes index into it.
     */
    private final LinkedHashMap<String, IEmoticonTab> emoticonTabs = new LinkedHashMap<>();
    /**
     * Caches each tab's pager view once built, so switching tabs reuses views instead of asking
     * the tab again.
     */
    private final Map<IEmoticonTab, View> emoticonViews = new LinkedHashMap<>();

    public RongExtension(Context context) {
        this(context, null);
    }

    public RongExtension(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        referenceContainer = new FrameLayout(context);
        referenceContainer.setVisibility(GONE);
        // Children are added top to bottom: quote container, input bar, board frame; both boards
        // are then stacked inside the frame.
        addView(referenceContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        inputPanel = new InputPanel(context, this);
        addView(inputPanel.getRootView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        boardContainer = new FrameLayout(context);
        boardContainer.setVisibility(GONE);
        addView(boardContainer, new LayoutParams(LayoutParams.MATCH_PARENT, dp(BOARD_HEIGHT_DP)));

        pluginBoard = new GridView(context);
        pluginBoard.setNumColumns(PLUGIN_COLUMNS);
        pluginBoard.setGravity(Gravity.CENTER);
        pluginBoard.setVisibility(GONE);
        boardContainer.addView(pluginBoard, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));

        emoticonBoard = new LinearLayout(context);
        emoticonBoard.setOrientation(VERTICAL);
        emoticonBoard.setVisibility(GONE);
        emoticonPager = new FrameLayout(context);
        // A height of 0 with weight 1 lets the pager fill whatever height the 40dp tab bar leaves.
        emoticonBoard.addView(emoticonPager, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        HorizontalScrollView tabScroll = new HorizontalScrollView(context);
        emoticonTabBar = new LinearLayout(context);
        emoticonTabBar.setOrientation(HORIZONTAL);
        tabScroll.addView(emoticonTabBar);
        emoticonBoard.addView(tabScroll, new LayoutParams(LayoutParams.MATCH_PARENT, dp(40)));
        boardContainer.addView(emoticonBoard, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
    }

    private int dp(int value) {
        // The cast truncates, so fractional pixel sizes round down.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    /** Binds the input to the conversation shown by the fragment and attaches the extension modules. */
    public void bindToConversation(Fragment fragment, Conversation.ConversationType conversationType, String targetId) {
        this.fragment = fragment;
        this.conversationType = conversationType;
        this.targetId = targetId;
        inputPanel.bindConversation(conversationType, targetId);
        // The plugin list is replaced before the adapter is set, so the grid and the request-code
        // indexes both reflect the new conversation.
        pluginModules.clear();
        List<IPluginModule> plugins = RongExtensionManager.getInstance().getExtensionConfig()
                .getPluginModules(conversationType, targetId);
        if (plugins != null) {
            pluginModules.addAll(plugins);
        }
        pluginBoard.setAdapter(new PluginAdapter());
        pluginBoard.setOnItemClickListener((parent, view, position, id) ->
                pluginModules.get(position).onClick(fragment, RongExtension.this, position));
        initEmotionTabs();
        // Modules are attached after initEmotionTabs clears and rebuilds the tabs, so tabs a
        // module adds through addTab are kept.
        for (IExtensionModule module : RongExtensionManager.getInstance().getExtensionModules()) {
            module.onAttachedToExtension(fragment, this);
        }
    }

    /** Detaches the extension modules and stops what the input was doing. */
    public void onDestroy() {
        for (IExtensionModule module : RongExtensionManager.getInstance().getExtensionModules()) {
            module.onDetachedFromExtension();
        }
        inputPanel.unbind();
    }

    public void setExtensionListener(ExtensionListener listener) {
        this.extensionListener = listener;
    }

    public Conversation.ConversationType getConversationType() {
        return conversationType;
    }

    public String getTargetId() {
        return targetId;
    }

    public Fragment getFragment() {
        return fragment;
    }

    public InputPanel getInputPanel() {
        return inputPanel;
    }

    public EditText getInputEditText() {
        return inputPanel.getEditText();
    }

    /** Where a quote bar goes, above the input bar. */
    public FrameLayout getReferenceContainer() {
        return referenceContainer;
    }

    public List<IPluginModule> getPluginModules() {
        // The live list is returned, and its order is what request codes encode.
        return pluginModules;
    }

    /** Starts over with the emoticon tabs the extension config gives for this conversation. */
    public void initEmotionTabs() {
        emoticonTabs.clear();
        emoticonViews.clear();
        emoticonPager.removeAllViews();
        emoticonTabBar.removeAllViews();
        Map<String, List<IEmoticonTab>> tabs = RongExtensionManager.getInstance().getExtensionConfig()
                .getEmoticonTabs(conversationType, targetId);
        if (tabs == null) {
            return;
        }
        for (Map.Entry<String, List<IEmoticonTab>> entry : tabs.entrySet()) {
            List<IEmoticonTab> list = entry.getValue();
            if (list == null) {
                continue;
            }
            for (int i = 0; i < list.size(); i++) {
                // Tags join the group key and the tab's index in it; a group "emoji" with two tabs
                // gives "emoji0" and "emoji1".
                addTab(list.get(i), entry.getKey() + i);
            }
        }
    }

    /** Adds an emoticon tab under the tag; a tab already added under the tag is replaced. */
    public void addTab(IEmoticonTab tab, String tag) {
        if (tab == null || tag == null) {
            return;
        }
        IEmoticonTab old = emoticonTabs.put(tag, tab);
        // The replaced tab's cached view is dropped so that it is not shown again.
        if (old != null) {
            emoticonViews.remove(old);
        }
        rebuildTabBar();
        // Only the first tab added is selected on its own; later additions leave the current
        // selection in place.
        if (emoticonTabs.size() == 1) {
            selectTab(0);
        }
    }

    private void rebuildTabBar() {
        emoticonTabBar.removeAllViews();
        int index = 0;
        for (IEmoticonTab tab : emoticonTabs.values()) {
            ImageView icon = new ImageView(getContext());
            Drawable drawable = tab.obtainTabDrawable(getContext());
            icon.setImageDrawable(drawable);
            icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // A tab counts as selected when the pager currently shows its cached view.
            icon.setSelected(emoticonPager.getChildCount() > 0
                    && emoticonPager.getChildAt(0) == emoticonViews.get(tab));
            final int position = index++;
            icon.setOnClickListener(v -> selectTab(position));
            emoticonTabBar.addView(icon, new LayoutParams(dp(56), LayoutParams.MATCH_PARENT));
        }
    }

    private void selectTab(int position) {
        List<IEmoticonTab> tabs = new ArrayList<>(emoticonTabs.values());
        if (position < 0 || position >= tabs.size()) {
            return;
        }
        IEmoticonTab tab = tabs.get(position);
        View pager = emoticonViews.get(tab);
        if (pager == null) {
            // The pager view is built on the first selection only; a tab that returns no view
            // can't be selected.
            pager = tab.obtainTabPager(getContext());
            if (pager == null) {
                return;
            }
            emoticonViews.put(tab, pager);
        }
        emoticonPager.removeAllViews();
        // A view can have only one parent, so a cached pager still attached elsewhere is detached
        // first.
        if (pager.getParent() instanceof ViewGroup) {
            ((ViewGroup) pager.getParent()).removeView(pager);
        }
        emoticonPager.addView(pager, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        for (int i = 0; i < emoticonTabBar.getChildCount(); i++) {
            emoticonTabBar.getChildAt(i).setSelected(i == position);
        }
        tab.onTableSelected(position);
    }

    /** Closes the boards and the soft keyboard. */
    private final Paint capsuleShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** Draws the shadow line shared by the input board (InputBoardLayout) along its top edge. */
    public void drawInputCapsuleShadow(Canvas canvas) {
        // Black at an alpha of 0x1F out of 255.
        capsuleShadowPaint.setColor(Color.argb(0x1F, 0, 0, 0));
        // Density is the pixel count of one dp, so the line is 1dp thick.
        float h = getResources().getDisplayMetrics().density;
        canvas.drawRect(0, 0, canvas.getWidth(), h, capsuleShadowPaint);
    }

    public void collapseExtension() {
        // The plugin board's state is read before hiding, so onPluginBoardClose fires only when
        // that board was actually open.
        boolean pluginShown = pluginBoard.getVisibility() == VISIBLE && boardContainer.getVisibility() == VISIBLE;
        boardContainer.setVisibility(GONE);
        pluginBoard.setVisibility(GONE);
        emoticonBoard.setVisibility(GONE);
        hideKeyboard();
        if (pluginShown && extensionListener != null) {
            extensionListener.onPluginBoardClose();
        }
    }

    /** Whether a board is open (a back press closes it first). */
    public boolean isExtensionExpanded() {
        // The frame is visible only while one of the boards is.
        return boardContainer.getVisibility() == VISIBLE;
    }

    /** Hides the whole input (the conversation takes no input from the user). */
    public void hideInputBoard() {
        // Boards and keyboard are closed before the whole view is hidden, so the screen hears
        // about a plugin board closing.
        collapseExtension();
        setVisibility(GONE);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getInputEditText().getWindowToken(), 0);
        }
    }

    public void startActivityForPluginResult(Intent intent, int requestCode, IPluginModule plugin) {
        // A plugin not in the current list, or no bound fragment, means the request is dropped.
        int index = pluginModules.indexOf(plugin);
        if (fragment == null || index < 0) {
            return;
        }
        // Example: the plugin at index 2 with code 5 sends ((2 + 1) << 8) + 5 = 773; only the low
        // 8 bits of the code survive, so 300 goes out as 44.
        fragment.startActivityForResult(intent, ((index + 1) << 8) + (requestCode & 0xff));
    }

    /** An activity result for the conversation screen: true when it was a plugin's. */
    public boolean onActivityPluginResult(int requestCode, int resultCode, Intent data) {
        // Decoding 773: 773 >> 8 = 3, minus 1 gives index 2, and 773 & 0xff gives 5. A code below
        // 256 gives -1 and is left to the screen.
        int index = (requestCode >> 8) - 1;
        if (index < 0 || index >= pluginModules.size()) {
            return false;
        }
        pluginModules.get(index).onActivityResult(requestCode & 0xff, resultCode, data);
        return true;
    }

    public void requestPermissionForPluginResult(String[] permissions, int requestCode, IPluginModule plugin) {
        int index = pluginModules.indexOf(plugin);
        if (fragment == null || index < 0) {
            return;
        }
        fragment.requestPermissions(permissions, ((index + 1) << 8) + (requestCode & 0xff));
    }

    /** A permission answer for the conversation screen: true when a plugin took it. */
    public boolean onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        int index = (requestCode >> 8) - 1;
        if (index < 0 || index >= pluginModules.size()) {
            return false;
        }
        IPluginModule plugin = pluginModules.get(index);
        if (plugin instanceof IPluginRequestPermissionResultCallback) {
            // The plugin gets its own code back; a plugin without the permission callback never
            // takes the answer.
            return ((IPluginRequestPermissionResultCallback) plugin).onRequestPermissionResult(fragment, this,
                    requestCode & 0xff, permissions, grantResults);
        }
        return false;
    }

    @Override
    public void onSendClick(EditText editText) {
        if (extensionListener != null) {
            extensionListener.onSendClick(editText);
        }
    }

    @Override
    public void onEmoticonToggleClick(View v) {
        // A second tap on the emoticon toggle while its board is open closes everything.
        if (boardContainer.getVisibility() == VISIBLE && emoticonBoard.getVisibility() == VISIBLE) {
            collapseExtension();
            return;
        }
        // Read before the plugin board is hidden, so switching from plugins to emoticons still
        // reports the plugin board as closed.
        boolean pluginWasShown = pluginBoard.getVisibility() == VISIBLE && boardContainer.getVisibility() == VISIBLE;
        hideKeyboard();
        pluginBoard.setVisibility(GONE);
        emoticonBoard.setVisibility(VISIBLE);
        boardContainer.setVisibility(VISIBLE);
        if (pluginWasShown && extensionListener != null) {
            extensionListener.onPluginBoardClose();
        }
    }

    @Override
    public void onPluginToggleClick(View v) {
        // A second tap on the plugin toggle while its board is open closes everything.
        if (boardContainer.getVisibility() == VISIBLE && pluginBoard.getVisibility() == VISIBLE) {
            collapseExtension();
            return;
        }
        hideKeyboard();
        emoticonBoard.setVisibility(GONE);
        pluginBoard.setVisibility(VISIBLE);
        boardContainer.setVisibility(VISIBLE);
        if (extensionListener != null) {
            extensionListener.onPluginBoardShow();
        }
    }

    @Override
    public void onInputFocus() {
        // Focusing the input closes whichever board is open but, unlike collapseExtension, leaves
        // the keyboard alone.
        if (boardContainer.getVisibility() == VISIBLE) {
            boolean pluginShown = pluginBoard.getVisibility() == VISIBLE;
            boardContainer.setVisibility(GONE);
            pluginBoard.setVisibility(GONE);
            emoticonBoard.setVisibility(GONE);
            if (pluginShown && extensionListener != null) {
                extensionListener.onPluginBoardClose();
            }
        }
    }

    private class PluginAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return pluginModules.size();
        }

        @Override
        public Object getItem(int position) {
            return pluginModules.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each call builds a new item: a 48dp icon above a centred title, both from the plugin
            // at that position.
            Context context = parent.getContext();
            LinearLayout item = new LinearLayout(context);
            item.setOrientation(VERTICAL);
            item.setGravity(Gravity.CENTER);
            item.setPadding(0, dp(8), 0, dp(8));
            IPluginModule plugin = pluginModules.get(position);
            ImageView icon = new ImageView(context);
            icon.setImageDrawable(plugin.obtainDrawable(context));
            item.addView(icon, new LayoutParams(dp(48), dp(48)));
            TextView title = new TextView(context);
            title.setText(plugin.obtainTitle(context));
            title.setGravity(Gravity.CENTER);
            item.addView(title, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            return item;
        }
    }
}
