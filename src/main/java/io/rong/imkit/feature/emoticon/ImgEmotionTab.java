/*
 * Builds the pager for collected image emoticons: a five-column grid of 60 dp cells whose images
 * Glide loads from each entry's remote URL. When the collection has no entries, an empty-state
 * text is shown instead. obtainTabPager creates the AndroidCollectionImgEmotionController and the
 * views, and must run before refreshEmotionTab has anything to update. The grid's item count and
 * every cell read that controller live, so refreshEmotionTab only toggles visibility and notifies
 * the adapter. A tap sends the entry's local path, prefixed by UriUtils.addScheme, to
 * onImgEmotionClick; a long press sends the position and emotion id to onImgEmotionLongClick.
 */
package io.rong.imkit.feature.emoticon;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.common.util.KeyBoardUtil;
import cn.rongcloud.common.util.UriUtils;
import cn.rongcloud.common.widget.SimpleDividerItemDecoration;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.xuexiang.xui.utils.DensityUtils;

import io.rong.imkit.R;
import io.rong.imkit.picture.tools.FileUtils;
import io.rong.imlib.RongIMClient;

/**
 * 自定义表情界面
 */
public class ImgEmotionTab implements IEmoticonTab {

    /**
     * Null until setOnItemClickListener is called; taps and long presses are ignored while it is
     * null.
     */
    private IImageItemClickListener mOnItemClickListener;
    // 布局填充
    private LayoutInflater mLayoutInflater;
    // 图片表情控制类
    private AndroidCollectionImgEmotionController mEmotionController;
    private String mUserId;

    /**
     * The grid, adapter and empty text are kept as fields so refreshEmotionTab can update them
     * after the pager is built; all three are set by initAllImage.
     */
    private RecyclerView rvAll;
    private AllImageAdapter allAdapter;
    private TextView tvEmpty;

    /**
     * Five cells per row with 60 dp images, larger than the eight 30 dp cells of BaseEmotionTab.
     */
    private final int COUNT_PER_ROW = 5;
    private int[] IMAGE_SIZE = new int[]{60, 60};

    public ImgEmotionTab() {
    }

    public void setOnItemClickListener(IImageItemClickListener clickListener) {
        mOnItemClickListener = clickListener;
    }

    /**
     * 表情Tab
     */
    @Override
    public Drawable obtainTabDrawable(Context context) {
        return context.getResources().getDrawable(R.drawable.xin);
    }

    @Override
    public View obtainTabPager(Context context) {
        // A new controller is created on every call, replacing the one that refreshEmotionTab and
        // the adapter read.
        mEmotionController = new AndroidCollectionImgEmotionController();
        mUserId = RongIMClient.getInstance().getCurrentUserId();
        return initView(context);
    }


    /**
     * Re-reads the collection size: zero hides the grid and shows the empty text, anything else
     * does the reverse, and then all cells are rebound. Before obtainTabPager has run, both checks
     * fail and nothing happens.
     */
    public void refreshEmotionTab() {
        if (mEmotionController != null) {
            if (mEmotionController.getEmotionSize() == 0) {
                rvAll.setVisibility(View.GONE);
                tvEmpty.setVisibility(View.VISIBLE);
            } else {
                rvAll.setVisibility(View.VISIBLE);
                tvEmpty.setVisibility(View.GONE);
            }
        }
        if (allAdapter != null) {
            allAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns a new character-emoji controller, separate from the collection controller the grid
     * uses.
     */
    @Override
    public IEmotionController obtainEmotionController() {
        //默认为emoji表情
        return new AndroidEmojiEmotionController();
    }

    /**
     * 表情Tab选择
     */
    @Override
    public void onTableSelected(int position) {

    }

    /**
     * mLayoutInflater must be set before the adapter creates its first cell.
     */
    private View initView(final Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.rc_ext_img_emoji_pager, null);
        mLayoutInflater = LayoutInflater.from(context);
        initAllImage(view);
        return view;
    }

    private void initAllImage(final View view) {
        // The size is read before the adapter is attached and is only used for the initial
        // visibility below.
        int size = mEmotionController.getEmotionSize();
        tvEmpty = view.findViewById(R.id.tv_empty);
        rvAll = view.findViewById(R.id.rv_emotion_all);

        GridLayoutManager manager = new GridLayoutManager(view.getContext(), getPerRowSize(), GridLayoutManager.VERTICAL, false);
        rvAll.setLayoutManager(manager);
        SimpleDividerItemDecoration sdid = new SimpleDividerItemDecoration(view.getContext(),
                0, DensityUtils.dp2px(10f),
                view.getContext().getDrawable(R.drawable.comm_transpart_divider));
        rvAll.addItemDecoration(sdid);
        // The adapter is used locally and also kept in allAdapter for later refreshes.
        AllImageAdapter adapter = allAdapter = new AllImageAdapter();
        rvAll.setAdapter(adapter);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The position string is the key for KeyBoardUtil.isFastDoubleClick; a repeated
                // tap it flags is dropped.
                if (KeyBoardUtil.isFastDoubleClick(position + "")) {
                    return;
                }
                if (mOnItemClickListener != null) {
                    // The listener receives the entry's local path, passed through
                    // UriUtils.addScheme, not the remote URL the cell displays.
                    String content = UriUtils.addScheme(mEmotionController.getEmotionImgInfo(position).getLocalPath());
                    mOnItemClickListener.onImgEmotionClick(content);
                }
            }

            // Long press has no double-click filter and reports the entry's emotion id along with
            // the view and position.
            @Override
            public void onItemLongClick(View view, int position) {
                if (mOnItemClickListener != null) {
                    AndroidCollectionImgEmotionController.ImgEmotionInfo info = mEmotionController.getEmotionImgInfo(position);
                    mOnItemClickListener.onImgEmotionLongClick(view, position, info.getEmotionId());
                }
            }
        });

        // The initial visibility follows the same rule as refreshEmotionTab.
        if (size == 0) {
            rvAll.setVisibility(View.GONE);
            tvEmpty.setVisibility(View.VISIBLE);
        } else {
            rvAll.setVisibility(View.VISIBLE);
            tvEmpty.setVisibility(View.GONE);

        }
    }

    /**
     * Cells are sized once from getImageSize, in pixels; item count and content come from the
     * controller at bind time.
     */
    private class AllImageAdapter extends RecyclerView.Adapter<AllImageAdapter.ImageVH> {

        private OnItemClickListener onItemClickListener;
        private int[] imageSize;

        public AllImageAdapter() {
            int[] size = getImageSize();
            this.imageSize = new int[]{DensityUtils.dp2px(size[0]), DensityUtils.dp2px(size[1])};
        }


        @Override
        public ImageVH onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mLayoutInflater.inflate(R.layout.rc_ext_img_emotion_item, null);
            return new ImageVH(view);
        }

        @Override
        public void onBindViewHolder(final ImageVH holder, final int position) {
            ViewGroup.LayoutParams params = holder.emojiIV.getLayoutParams();
            params.width = imageSize[0];
            params.height = imageSize[1];
            AndroidCollectionImgEmotionController.ImgEmotionInfo info = mEmotionController.getEmotionImgInfo(position);
            // With no info or an empty remote URL, nothing is loaded and the image view is
            // cleared, so a recycled holder does not keep its previous image.
            if (info != null && !TextUtils.isEmpty(info.getRemoteUrl())) {
                // GIFs are detected by their URL. GIFs cache their source data on disk; other
                // images cache the decoded resource.
                if (FileUtils.isGifPic(info.getRemoteUrl())) {
                    Glide.with(holder.getContext())
                            .asGif()
                            .load(info.getRemoteUrl())
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .into(holder.emojiIV);

                } else {
                    Glide.with(holder.getContext())
                            .load(info.getRemoteUrl())
                            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
                            .into(holder.emojiIV);
                }
            } else {
                Glide.with(holder.getContext()).clear(holder.emojiIV);
                holder.emojiIV.setImageDrawable(null);
            }

            // Both listeners capture the position at bind time.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(v, position);
                    }
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemLongClick(v, position);
                    }
                    // Returning true consumes the long press, so releasing the touch does not
                    // also fire onItemClick.
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            // Read live, so notifyDataSetChanged in refreshEmotionTab picks up added or removed
            // entries.
            return mEmotionController.getEmotionSize();
        }

        public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
            this.onItemClickListener = onItemClickListener;
        }

        class ImageVH extends RecyclerView.ViewHolder {
            Context context;
            ImageView emojiIV;

            public ImageVH(View itemView) {
                super(itemView);
                context = itemView.getContext();
                emojiIV = (ImageView) itemView.findViewById(R.id.rc_ext_emotion_item);

            }

            public Context getContext() {
                return context;
            }
        }
    }

    /**
     * Tab-local callback from the adapter, which ImgEmotionTab translates into
     * IImageItemClickListener calls.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    /**
     * Cell size in dp, overridable by subclasses.
     */
    protected int[] getImageSize() {
        return IMAGE_SIZE;
    }

    private int getPerRowSize() {
        return COUNT_PER_ROW;
    }

}
