/*
 * Binds a list of EmojisInfo to fixed-size image cells in a RecyclerView and forwards taps with
 * the item's position. The constructor converts the size from getImageSize from dp to pixels once.
 * onBindViewHolder then applies it to each cell's image view, sets the drawable from the entry's
 * resId and attaches a click handler.
 */
package cn.rongcloud.rce.kit.ui.chat.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.xuexiang.xui.utils.DensityUtils;

import io.rong.imkit.R;

import java.util.List;

public class EmojisAdapter extends RecyclerView.Adapter<EmojisAdapter.EmojiVH>{

    /**
     * Width and height in dp, converted to pixels in the constructor.
     */
    private int[] IMAGE_SIZE = new int[]{30, 30};
    private List<EmojisInfo> emojisInfoList;
    private Context context;
    private int[] imageSize;
    private OnItemClickListener onItemClickListener;

    public EmojisAdapter(Context context, List<EmojisInfo> emojisInfoList){
        this.context = context;
        this.emojisInfoList = emojisInfoList;
        // Calls the overridable getImageSize, so a subclass can change the cell size. A subclass
        // override runs before the subclass's own fields are initialised.
        int[] imageSize = getImageSize();
        this.imageSize = new int[]{DensityUtils.dp2px(imageSize[0]), DensityUtils.dp2px(imageSize[1])};
    }

    @NonNull
    @Override
    public EmojiVH onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Inflated without a parent, so the root's layout params come from the RecyclerView rather
        // than the item layout.
        View view = LayoutInflater.from(context).inflate(R.layout.rc_ext_emoji_item, null);
        return new EmojiVH(view);
    }

    @Override
    public void onBindViewHolder(@NonNull EmojiVH emojiVH, int position) {
        // The image view's existing params are resized in place on every bind, so each recycled
        // cell gets the same pixel size.
        ViewGroup.LayoutParams layoutParams = emojiVH.emojiIV.getLayoutParams();
        layoutParams.width = imageSize[0];
        layoutParams.height = imageSize[1];
        emojiVH.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null){
                    // The position is captured when the cell is bound, not read again when it is
                    // clicked.
                    onItemClickListener.onItemClick(v, position);
                }
            }
        });
        emojiVH.emojiIV.setImageResource(emojisInfoList.get(position).resId);
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return emojisInfoList != null ? emojisInfoList.size() : 0;
    }

    class EmojiVH extends RecyclerView.ViewHolder{
        Context context;
        ImageView emojiIV;
        public EmojiVH(@NonNull View itemView) {
            super(itemView);
            context = itemView.getContext();
            emojiIV = itemView.findViewById(R.id.rc_ext_emoji_item);
        }

        public Context getContext() {
            return context;
        }
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    protected int[] getImageSize() {
        return IMAGE_SIZE;
    }

    /**
     * item click listener
     */
    public interface OnItemClickListener{
        void onItemClick(View v, int position);
    }
}
