/*
 * Backs a GridView of pendants using the BaseAdapter holder pattern. A cell is inflated only when
 * no view is offered for reuse; it is then sized into a square and its child views are cached in a
 * tagged holder. Each bind sets the image, the name, a worn badge that follows isWearStatus, and a
 * stroked background that follows isSelected.
 */
package cn.rongcloud.rce.kit.ui.me.pendants.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import cn.rongcloud.ScreenUtil;
import cn.rongcloud.common.bean.TabPendantsItemBean;
import cn.rongcloud.common.util.GlideUtil;
import cn.rongcloud.rce.kit.R;
import cn.rongcloud.widget.RadiusImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * GridView adapter for pendants. Each cell shows image, name, a worn badge, and a stroke when
 * selected.
 */
public class OrganizationGridViewAdapter extends BaseAdapter {
    /**
     * Null after setList(null); getCount and getItem then return zero and null.
     */
    private List<TabPendantsItemBean> list;

    public OrganizationGridViewAdapter() {
        list = new ArrayList<>();
    }

    /**
     * Keeps the given list itself; null gives a count of zero.
     */
    public void setList(List<TabPendantsItemBean> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    private void updateSelectList() {
        if (list == null || list.isEmpty()) {
            return;
        }
        for (TabPendantsItemBean bean : list) {
            if (bean == null) {
                continue;
            }
            if (bean.isWearStatus()) {
                bean.setSelected(true);
                break;
            }
        }
    }

    public List<TabPendantsItemBean> getList() {
        return list;
    }

    @Override
    public int getCount() {
        return list != null ? list.size() : 0;
    }

    @Override
    public TabPendantsItemBean getItem(int position) {
        // A position past the end of a non-null list still throws IndexOutOfBoundsException.
        return list != null ? list.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id names a slot, not a pendant, and changes
        // whenever the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holderView;
        View view;
        // Sizing runs only on fresh inflation; recycled views keep the layout params set here.
        if (convertView == null) {
            // Inflated with no root, so the root element's own XML layout params are dropped. Only
            // the inner container is resized below.
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rce_item_organization_grid_view, null);
            holderView = new ViewHolder();
            holderView.imageView = view.findViewById(R.id.pendants_image);
            holderView.textView = view.findViewById(R.id.pendants_name);
            holderView.rlPendant = view.findViewById(R.id.ll_pendants_container);
            holderView.rlPendantWearStatus = view.findViewById(R.id.rl_pendant_wear_status);
            // 计算当前view的宽
            int width = (ScreenUtil.getScreenWidth(view.getContext()) - ScreenUtil.dip2px(view.getContext(), 60)) / 3;
            // Same square size as the medal grid cells: the screen width minus 60dp, split three
            // ways. For example, 1080px at density 3 gives (1080 - 180) / 3 = 300px. The cast
            // requires the container's parent to be a ConstraintLayout.
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) holderView.rlPendant.getLayoutParams();
            params.width = width;
            params.height = width;
            holderView.rlPendant.setLayoutParams(params);
            // The holder is stored in the tag so recycled views skip the findViewById lookups.
            view.setTag(holderView);
            convertView = view;
        } else {
            holderView = (ViewHolder) convertView.getTag();
        }
        // Reads the list directly rather than through getItem. Because getCount is zero for a null
        // list, the GridView never asks for a view in that case.
        TabPendantsItemBean bean = list.get(position);
        // A null entry skips binding, so a recycled view would keep showing its previous pendant.
        if (bean != null) {
            if (!TextUtils.isEmpty(bean.getImgUrl())) {
                GlideUtil.getInstance().loadImage(convertView.getContext(), bean.getImgUrl(), holderView.imageView);
            } else {
                holderView.imageView.setImageDrawable(null);
            }
            holderView.textView.setText(bean.getName());
            // Both branches set the badge visibility, so a recycled view never shows a stale worn
            // state.
            if (bean.isWearStatus()) {
                holderView.rlPendantWearStatus.setVisibility(View.VISIBLE);
            } else {
                holderView.rlPendantWearStatus.setVisibility(View.GONE);
            }
            if (bean.isSelected()) {
                // Both branches set the background, so a reused cell never keeps an old selection
                // stroke.
                holderView.rlPendant.setBackgroundResource(R.drawable.bg_2c74ef_stroke_1_7);
            } else {
                holderView.rlPendant.setBackground(null);
            }
        }

        return convertView;
    }

    /**
     * Not static, so each holder keeps a reference to the adapter. It only caches the four child
     * views found at inflation.
     */
    class ViewHolder {
        RadiusImageView imageView;
        TextView textView;
        RelativeLayout rlPendant;
        RelativeLayout rlPendantWearStatus;
    }

}
