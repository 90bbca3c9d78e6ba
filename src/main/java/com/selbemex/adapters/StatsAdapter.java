/*
 * Adapts a list of StatsItemBean rows to list-view rows showing per-stream call statistics.
 * getView inflates one of two row layouts, chosen by the TV flag given to the constructor, and
 * caches the row's nine TextViews in a ViewHolder stored as the view's tag. It then fills them
 * from the item at that position. Recycled rows reuse the cached holder, so findViewById runs only
 * once per inflated row.
 */
package com.selbemex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selbemex.R;
import com.selbemex.entities.StatsItemBean;

import java.text.DecimalFormat;
import java.util.List;

public class StatsAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<StatsItemBean> statsItemBeans;
    /**
     * Pattern "#.##%" multiplies by 100 and keeps at most two decimals with no trailing zeros: 0.5
     * becomes "50%" and 0.1234 becomes "12.34%".
     */
    private DecimalFormat df;
    /**
     * Chooses the TV or the standard row layout; fixed for the adapter's lifetime.
     */
    private boolean isTV;

    public StatsAdapter(Context context, List<StatsItemBean> itemBeans,boolean isTV) {
        this.mInflater = LayoutInflater.from(context);
        df = new DecimalFormat("#.##%");
        // Keeps the caller's list reference rather than a copy, so getCount and getView read
        // whatever the list holds when they run.
        this.statsItemBeans = itemBeans;
        this.isTV=isTV;
    }

    @Override
    public int getCount() {
        return statsItemBeans.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null instead of throwing for a position at or past the end; a negative position
        // is not checked and would throw from get.
        if (statsItemBeans.size() > 0 && position < statsItemBeans.size()) {
            return statsItemBeans.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position itself serves as the id, so ids are not stable if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A null convertView means no recycled row is available, so a new one is inflated and its
        // holder built; otherwise the holder saved in the tag is reused.
        if (convertView == null) {
            viewHolder=new ViewHolder();
            if(isTV) convertView=mInflater.inflate(R.layout.layout_stats_item_tv,parent,false);
            else convertView=mInflater.inflate(R.layout.layout_stats_item,parent,false);
            viewHolder.tvTerminal = convertView.findViewById(R.id.tv_terminal);
            viewHolder.tvChanel = convertView.findViewById(R.id.tv_chanel);
            viewHolder.tvCodec = convertView.findViewById(R.id.tv_codec);
            viewHolder.tvResolution = convertView.findViewById(R.id.tv_resolution);
            viewHolder.tvFrameRate = convertView.findViewById(R.id.tv_frame_rate);
            viewHolder.tvBitRate = convertView.findViewById(R.id.tv_bit_rate);
            viewHolder.tvJitter = convertView.findViewById(R.id.tv_jitter);
            viewHolder.tvPacketsLost = convertView.findViewById(R.id.tv_packets_lost);
            viewHolder.tvFractionLost = convertView.findViewById(R.id.tv_fraction_lost);
            // Saving the holder in the tag is what lets the else branch skip every findViewById
            // lookup on recycled rows.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Out of range, the row is returned unchanged, so a recycled view would still show its
        // previous item's text.
        if (statsItemBeans.size() > 0 && position < statsItemBeans.size()) {
            StatsItemBean item = statsItemBeans.get(position);
            viewHolder.tvTerminal.setText(item.getTerminal());
            viewHolder.tvChanel.setText(item.getChanel());
            viewHolder.tvCodec.setText(item.getCodec());
            viewHolder.tvResolution.setText(item.getResolution());
            viewHolder.tvFrameRate.setText(item.getFrameRate());
            viewHolder.tvBitRate.setText(item.getBitRate());
            viewHolder.tvJitter.setText(item.getJitter());
            viewHolder.tvPacketsLost.setText(item.getPacketsLost());
            viewHolder.tvFractionLost.setText(df.format(item.getFractionLost()));
        }
        return convertView;
    }


    /**
     * Only the cached TextView references live here; it is created in getView and reached later
     * through the view's tag.
     */
    private class ViewHolder {
        TextView tvTerminal, tvChanel, tvCodec, tvResolution, tvFrameRate,
                tvBitRate, tvJitter, tvPacketsLost, tvFractionLost;
    }
}
