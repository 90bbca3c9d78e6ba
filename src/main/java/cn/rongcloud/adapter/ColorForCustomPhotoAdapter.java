/*
 * Shows a list of color ints as round swatches and draws an inner border around the one selected
 * position. setSelectPos stores the index and rebinds every row, and convert compares each row's
 * position with it.
 */
package cn.rongcloud.adapter;

import android.content.Context;
import android.view.View;

import cn.rongcloud.ScreenUtil;
import cn.rongcloud.contact.R;
import cn.rongcloud.widget.CircleImageView;

import com.xuexiang.xui.adapter.listview.BaseListAdapter;

public class ColorForCustomPhotoAdapter extends BaseListAdapter<Integer, ColorForCustomPhotoAdapter.ViewHolder> {

    /**
     * -1 matches no position, because adapter positions start at 0, so no swatch starts out
     * selected.
     */
    private int selectPos = -1;
    private int screenWidth;
    private Context mContext;

    public ColorForCustomPhotoAdapter(Context context) {
        super(context);
        this.mContext = context;
        screenWidth = ScreenUtil.getScreenWidth(context);
    }

    @Override
    protected ViewHolder newViewHolder(View convertView) {
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.circleImageView = (CircleImageView) convertView.findViewById(R.id.iv_color_circle);
        return viewHolder;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.rce_adapter_custom_photo_color;
    }

    @Override
    protected void convert(ViewHolder viewHolder, Integer item, int position) {
        viewHolder.circleImageView.setBackgroundColor(item);
        // Both branches set the border width and color because row views are recycled, and a
        // reused view would otherwise keep the border from its earlier position.
        if (selectPos == position) {
            viewHolder.circleImageView.setInnerBorderWidth(6);
            viewHolder.circleImageView.setInnerBorderColor(mContext.getResources().getColor(R.color.white));
        } else {
            viewHolder.circleImageView.setInnerBorderWidth(0);
            viewHolder.circleImageView.setInnerBorderColor(mContext.getResources().getColor(R.color.transparent));
        }
    }

    /**
     * notifyDataSetChanged rebinds every visible row, so the old selection loses its border and
     * the new one gains it.
     */
    public void setSelectPos(int selectPos) {
        this.selectPos = selectPos;
        notifyDataSetChanged();
    }

    public static class ViewHolder{
        public CircleImageView circleImageView;
    }
}
