/*
 * A popup menu with four items (RTC, cloud doc, create group, scan). Every item forwards its click
 * to the one listener set through setOnItemClickListener. The cloud-doc and create-group items,
 * and their divider lines, are shown only when UniformAuth grants the doc tab or the group
 * permission. In an English locale, two items get a fixed width.
 */
package cn.rongcloud.rce.kit.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.rongcloud.rce.kit.R;
import cn.rongcloud.widget.NoDoubleClickListener;

import com.brivario.teamslib.config.UniformAuth;

import io.rong.imkit.utils.RongUtils;

import java.util.Locale;

/**
 * popup menu for an option
 */
public class OptionMenu extends PopupWindow {

    /**
     * Shared by all four items. The caller tells them apart by the clicked view's id, and clicks
     * made before a listener is set are dropped.
     */
    private View.OnClickListener onItemClickListener;
    private TextView tvMenuItemStartScanning;
    /**
     * In dp. Converted to pixels with RongUtils.dip2px before use.
     */
    private static final int LAYOUT_WIDTH_EN = 160;
    private static final String LOCALE_EN = "en";
    private TextView tvMenuItemCloudDoc;
    private TextView tvMenuItemCreateGroup;
    private TextView tvMenuItemRTC;


    public OptionMenu(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent. The popup then sizes itself with WRAP_CONTENT in both
        // directions.
        View contentView = inflater.inflate(R.layout.rce_pop_menu, null);

        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

        tvMenuItemRTC = contentView.findViewById(R.id.tv_menuitem_rtc);
        tvMenuItemRTC.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onClick(v);
                }
            }
        });

        tvMenuItemCloudDoc = contentView.findViewById(R.id.tv_menuitem_cloud_doc);
        View lineCloudDoc = contentView.findViewById(R.id.line_cloud_doc);

        // Each divider is hidden together with its item, so no separator is left behind when the
        // item is absent.
        if (UniformAuth.getInstance().hasTabDoc()) {
            tvMenuItemCloudDoc.setVisibility(View.VISIBLE);
            lineCloudDoc.setVisibility(View.VISIBLE);
        } else {
            tvMenuItemCloudDoc.setVisibility(View.GONE);
            lineCloudDoc.setVisibility(View.GONE);
        }
        tvMenuItemCloudDoc.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onClick(v);
                }
            }
        });
        tvMenuItemCreateGroup = contentView.findViewById(R.id.tv_menuitem_create_group);
        View lineCreateGroup = contentView.findViewById(R.id.line_create_group);
        // The permission key is used exactly as written here. A mismatch with UniformAuth's key
        // would hide the item.
        if (UniformAuth.getInstance().hasPermission("chat:creatGroup")) {
            tvMenuItemCreateGroup.setVisibility(View.VISIBLE);
            lineCreateGroup.setVisibility(View.VISIBLE);
        } else {
            tvMenuItemCreateGroup.setVisibility(View.GONE);
            lineCreateGroup.setVisibility(View.GONE);
        }

        tvMenuItemCreateGroup.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onClick(v);
                }
            }
        });

        tvMenuItemStartScanning = contentView.findViewById(R.id.tv_menuitem_start_scanning);
        tvMenuItemStartScanning.setOnClickListener(new NoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onClick(v);
                }
            }
        });

        // 当操作系统语言为英语时，固定菜单项宽度
        if (Locale.getDefault().getLanguage().equalsIgnoreCase(LOCALE_EN)) {
            // One LayoutParams object, taken from the create-group item, is applied to both the
            // create-group and scan items, so both become 160 dp wide.
            ViewGroup.LayoutParams layoutParams = tvMenuItemCreateGroup.getLayoutParams();
            layoutParams.width = RongUtils.dip2px(LAYOUT_WIDTH_EN);
            tvMenuItemCreateGroup.setLayoutParams(layoutParams);
            tvMenuItemStartScanning.setLayoutParams(layoutParams);
        }

        // A background drawable is set so that, with outside touch and focus enabled, touching
        // outside the popup or pressing back dismisses it.
        setBackgroundDrawable(context.getResources().getDrawable(R.color.color_transparent));

        setOutsideTouchable(true);
        setFocusable(true);
    }

    public void setOnItemClickListener(View.OnClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * 隐藏扫一扫菜单项
     */
    public void configPinDeleteMenu() {
        tvMenuItemStartScanning.setVisibility(View.GONE);
    }
}
