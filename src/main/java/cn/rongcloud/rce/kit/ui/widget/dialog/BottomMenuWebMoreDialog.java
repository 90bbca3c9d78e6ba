/*
 * Builds and shows a bottom sheet grid of web page actions (send to conversation, copy link,
 * refresh, open in browser), or a caller-supplied button list instead. The constructor works out
 * which default buttons are enabled from the page URL, and onCreate binds the chosen list to a
 * four-column grid. Taps on enabled items go to BottomDialogListener and close the sheet; taps on
 * disabled items are ignored. The cancel view reports through the listener's dismiss() before
 * cancelling the sheet.
 */
package cn.rongcloud.rce.kit.ui.widget.dialog;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.common.manager.ServerAddressManager;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.xuexiang.xui.adapter.recyclerview.BaseRecyclerAdapter;
import com.xuexiang.xui.adapter.recyclerview.RecyclerViewHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BottomMenuWebMoreDialog extends BottomSheetDialog implements NoDoubleClickListener {

    public static final String TEXT_SEND_TO_CONVERSATION = "发送至会话";
    public static final String TEXT_COPY_URL = "复制链接";
    public static final String TEXT_REFRESH_URL = "刷新";
    public static final String TEXT_OPEN_IN_BROWSER = "浏览器打开";
    private static final String privateAgreementUrl = "https://"
            + Uri.parse(ServerAddressManager.getInstance().getServerAddress().getBaseServer()).getHost()
            .concat("/privacy");
    private static final String userAgreementUrl = "https://"
            + Uri.parse(ServerAddressManager.getInstance().getServerAddress().getBaseServer()).getHost()
            .concat("/terms");
    /**
     * Static, so it is rebuilt by each constructor call and holds the four default buttons of the
     * most recently built dialog.
     */
    private static final List<ButtonInfo> defaultInfoList = new ArrayList<>();
    private List<ButtonInfo> buttonInfoList = new ArrayList<>();
    private RecyclerView recyclerView;
    private BottomDialogListener listener;

    public BottomMenuWebMoreDialog(Context context,
                                   List<ButtonInfo> buttonInfoList,
                                   String url,
                                   BottomDialogListener listener) {
        super(context, R.style.RceTheme_Translucent);
        this.listener = listener;
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Replaces every existing window flag with FLAG_DIM_BEHIND alone, so the 0.5 dim amount
        // below applies behind the sheet.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        layoutParams.dimAmount = 0.5f;
        window.setAttributes(layoutParams);
        setCanceledOnTouchOutside(true);
        setDismissWithAnimation(true);
        // An empty or null URL disables copy and open-in-browser; refresh stays enabled regardless
        // of the URL.
        boolean urlEnable = !TextUtils.isEmpty(url);
        // Sharing also needs a URL that does not point at the privacy or terms page, so those two
        // pages can still be copied or opened but not sent to a conversation.
        boolean sharable = !TextUtils.isEmpty(url) && !url.startsWith(privateAgreementUrl) && !url.startsWith(userAgreementUrl);
        defaultInfoList.clear();
        defaultInfoList.add(new ButtonInfo(R.drawable.rce_ic_web_more_forward, R.drawable.rce_ic_web_more_forward_disable, context.getString(R.string.qf_txt_send_to_conversation), sharable));
        defaultInfoList.add(new ButtonInfo(R.drawable.rce_ic_web_more_copy, R.drawable.rce_ic_web_more_copy_disable, context.getString(R.string.qf_txt_copy_link), urlEnable));
        defaultInfoList.add(new ButtonInfo(R.drawable.rce_ic_web_more_refresh, R.drawable.rce_ic_web_more_refresh_disable, context.getString(R.string.qf_txt_refresh), true));
        defaultInfoList.add(new ButtonInfo(R.drawable.rce_ic_web_more_browser, R.drawable.rce_ic_web_more_browser_disable, context.getString(R.string.qf_txt_open_in_browser), urlEnable));
        this.buttonInfoList.clear();
        // A null or empty caller list falls back to the defaults; otherwise the caller's buttons
        // are used and the defaults are only built, not shown.
        if (buttonInfoList == null || buttonInfoList.size() == 0) {
            this.buttonInfoList.addAll(defaultInfoList);
        } else {
            this.buttonInfoList.addAll(buttonInfoList);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rce_dialog_bottom_web_more);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        recyclerView = findViewById(R.id.recyclerView);
        BottomMenuAdapter bottomMenuAdapter = new BottomMenuAdapter(buttonInfoList);
        bottomMenuAdapter.setOnItemClickListener(new RecyclerViewHolder.OnItemClickListener<ButtonInfo>() {
            @Override
            public void onItemClick(View itemView, ButtonInfo item, int position) {
                // A disabled button neither reaches the listener nor closes the sheet; an enabled
                // one is reported first and the sheet is dismissed afterwards.
                if (listener != null && item.isEnable) {
                    listener.onItemClick(item, position);
                }
                if (item.isEnable) {
                    dismiss();
                }
            }
        });
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 4);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(bottomMenuAdapter);
    }

    @Override
    public void onNoDoubleClick(View v) {
        // Only the cancel view is handled here; the grid items use the adapter's item click
        // listener instead.
        int i = v.getId();
        if (i == R.id.tv_cancel) {
            if (listener != null) {
                listener.dismiss();
            }
            cancel();
        }
    }


    final long durTime = 1000;
    long lastClickTime;
    int lastClickViewId;

    /**
     * Returns true when the same view id is clicked again within durTime milliseconds of the last
     * accepted click. A rejected click does not move lastClickTime, so clicks at 0 ms, 600 ms and
     * 1100 ms on one view give false, true, false. Math.abs keeps a clock that steps backwards
     * inside the window.
     */
    protected boolean isFastDoubleClick(int viewId) {
        long time = System.currentTimeMillis();
        if (lastClickViewId == viewId && Math.abs(time - lastClickTime) < durTime) {
            return true;
        }
        lastClickTime = time;
        lastClickViewId = viewId;
        return false;
    }


    class BottomMenuAdapter extends BaseRecyclerAdapter<ButtonInfo> {

        public BottomMenuAdapter(Collection<ButtonInfo> models) {
            super(models);
        }

        @Override
        protected int getItemLayoutId(int i) {
            return R.layout.rce_adapter_web_more_dialog_menu;
        }

        @Override
        protected void bindData(RecyclerViewHolder recyclerViewHolder, int i, ButtonInfo buttonInfo) {
            ImageView imageView = (ImageView) recyclerViewHolder.getImageView(R.id.iv_button_icon);
            TextView textView = (TextView) recyclerViewHolder.getTextView(R.id.tv_button_text);
            // Enabled buttons show the normal icon and text colour; disabled ones show the
            // disabled icon and the hint colour.
            imageView.setImageResource(buttonInfo.isEnable ? buttonInfo.ableIconResId : buttonInfo.disableIconResId);
            textView.setText(buttonInfo.buttonText);
            int ableColor = ContextCompat.getColor(recyclerViewHolder.getContext(), R.color.rce_change_text_black);
            int disabledColor = ContextCompat.getColor(recyclerViewHolder.getContext(), R.color.rce_change_text_hint);
            textView.setTextColor(buttonInfo.isEnable ? ableColor : disabledColor);
        }
    }

    public interface BottomDialogListener {
        void onItemClick(ButtonInfo item, int position);

        void dismiss();
    }


    /**
     * Describes one grid button: the icons for both states, the label, and whether a tap is acted
     * on.
     */
    public static class ButtonInfo {
        public int ableIconResId;
        public int disableIconResId;
        public String buttonText;
        public boolean isEnable;

        public ButtonInfo(int ableIconResId, int disableIconResId, String buttonText, boolean isEnable) {
            this.ableIconResId = ableIconResId;
            this.disableIconResId = disableIconResId;
            this.buttonText = buttonText;
            this.isEnable = isEnable;
        }
    }
}
