/*
 * Builds the swipeable page for one inner emoticon tab: a five-column grid of emotion images with
 * an empty-state label, fed by an IInnerEmotionController. bindController stores a controller per
 * theme id and marks that theme as current. obtainTabPager then picks the current controller,
 * inflates the page and wires the adapter. Item taps and long presses pass from the adapter's
 * listener to the tab's IInnerEmotionTabItemClickListener, carrying the adapter position. The
 * grid's item count and contents are read live from the controller, so obtainTabPager must run
 * before refreshEmotionTab or any binding.
 */
package io.rong.imkit.feature.emoticon.innernew;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.common.widget.SimpleDividerItemDecoration;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.xuexiang.xui.utils.DensityUtils;

import io.rong.imkit.R;
import io.rong.imkit.feature.emoticon.ImgEmotionTab;
import io.rong.imkit.picture.tools.FileUtils;
import io.rong.imlib.RongIMClient;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseInnerEmotionTab implements IInnerEmoticonTab {

    private final int COUNT_PER_ROW = 5;
    /**
     * Width and height in dp, in that order. The adapter turns them into pixels once, through the
     * overridable getImageSize.
     */
    private int[] IMAGE_SIZE = new int[] {60, 60};

    private TextView tvEmpty;
    private RecyclerView rvAll;
    private AllImageAdapter allAdapter;

    private IInnerEmotionController mEmotionController;
    private AllImageAdapter allImageAdapter;
    private LayoutInflater mLayoutInflater;
    private IInnerEmotionTabItemClickListener mOnItemClickListener;

    private int themeId;
    private String mUserId;
    /**
     * Several themes can be bound, but only the entry for the current themeId is ever read.
     */
    private Map<Integer, IInnerEmotionController> controllerMap = new HashMap<>();

    public void setOnItemClickListener(IInnerEmotionTabItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    /**
     * Each call makes its theme current. Binding an id that is already present replaces its
     * controller.
     */
    public void bindController(IInnerEmotionController mEmotionController, int themeId) {
        this.themeId = themeId;
        controllerMap.put(themeId, mEmotionController);
    }

    @Override
    public IInnerEmotionController obtainInnerEmotionController() {
        // themeId holds the id from the last bindController call. After binding theme 1 and then
        // theme 2, this returns theme 2's controller, and theme 1's controller stays unused in the
        // map.
        if (controllerMap.containsKey(themeId)) return controllerMap.get(themeId);
        // No controller bound for the current theme: fall back to an empty one
        return new InnerEmotionController();
    }

    @Override
    public View obtainTabPager(Context context) {
        // The controller has to be resolved before initView, because initAllImage and the adapter
        // read mEmotionController right away.
        mEmotionController = obtainInnerEmotionController();
        mUserId = RongIMClient.getInstance().getCurrentUserId();
        return initView(context);
    }

    private View initView(final Context context) {
        View view =
                LayoutInflater.from(context).inflate(R.layout.rc_ext_inner_emoji_pager, null, false);
        // The adapter inflates each grid cell with this inflater, so it is set before the adapter
        // exists.
        mLayoutInflater = LayoutInflater.from(context);
        initAllImage(view);
        return view;
    }

    @Override
    public void onTableSelected(int position) {}

    protected void initAllImage(View view) {
        int emotionSize = mEmotionController.getEmotionSize();
        tvEmpty = view.findViewById(R.id.tv_empty);
        rvAll = view.findViewById(R.id.rv_emotion_all);
        GridLayoutManager gridLayoutManager =
                new GridLayoutManager(view.getContext(), getPerRowSize(), RecyclerView.VERTICAL, false);
        rvAll.setLayoutManager(gridLayoutManager);
        // Adds 10dp of spacing between cells using a transparent divider drawable.
        SimpleDividerItemDecoration itemDecoration = new SimpleDividerItemDecoration(view.getContext(), 0, DensityUtils.dp2px(10), view.getContext().getDrawable(R.drawable.comm_transpart_divider));
        rvAll.addItemDecoration(itemDecoration);
        allAdapter = new AllImageAdapter();
        rvAll.setAdapter(allAdapter);

        // Forwards adapter clicks to the tab-level listener. The null checks let the grid work
        // when no listener has been set.
        allAdapter.setOnItemClickListener(new ImgEmotionTab.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onEmotionClick(position);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onEmotionLongClick(view, position);
                }
            }
        });

        // The empty state is chosen once, from the size at build time. Later changes need
        // refreshEmotionTab.
        if (emotionSize == 0) {
            rvAll.setVisibility(View.GONE);
            tvEmpty.setVisibility(View.VISIBLE);
        } else {
            rvAll.setVisibility(View.VISIBLE);
            tvEmpty.setVisibility(View.GONE);
        }
    }

    protected int[] getImageSize() {
        return IMAGE_SIZE;
    }

    public void refreshEmotionTab() {
        // This is a no-op until obtainTabPager has set the controller, which is also when rvAll
        // and tvEmpty are assigned.
        if (null != mEmotionController) {
            if (mEmotionController.getEmotionSize() == 0) {
                rvAll.setVisibility(View.GONE);
                tvEmpty.setVisibility(View.VISIBLE);
                tvEmpty.setText("暂无表情");
            } else {
                rvAll.setVisibility(View.VISIBLE);
                tvEmpty.setVisibility(View.GONE);
            }
        }
    }

    private int getPerRowSize() {
        return COUNT_PER_ROW;
    }

    @Override
    public String obtainTabIconUrl(Context context) {
        return null;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);

        void onItemLongClick(View view, int position);
    }

    /**
     * Holds no data of its own. Each count and item is looked up in the tab's current controller
     * by position.
     */
    private class AllImageAdapter extends RecyclerView.Adapter<AllImageAdapter.ImageVH> {

        private ImgEmotionTab.OnItemClickListener onItemClickListener;
        private int[] imageSize;

        public AllImageAdapter() {
            // Converts the dp size to pixels once, at construction. For example, {60, 60} on a
            // density-2.0 screen gives {120, 120} px.
            int[] imageSizeDP = getImageSize();
            this.imageSize = new int[] {
                DensityUtils.dp2px(imageSizeDP[0]),
                DensityUtils.dp2px(imageSizeDP[1]),
            };
        }

        @Override
        public ImageVH onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mLayoutInflater.inflate(R.layout.rc_ext_inner_emotion_item, null);
            return new ImageVH(view);
        }

        @Override
        public void onBindViewHolder(ImageVH holder, final int position) {

            // The size is set on every bind because holders are recycled between positions.
            ViewGroup.LayoutParams layoutParams = holder.emojiIV.getLayoutParams();
            layoutParams.width = imageSize[0];
            layoutParams.height = imageSize[1];

            // The controller returns null when its list is null. Both that case and an empty URL
            // fall through to clearing the image.
            InnerEmotionInfo emoji = mEmotionController.getEmotionInfo(position);
            if (null != emoji && !TextUtils.isEmpty(emoji.getEmotionIconUrl())) {
                // GIFs use DATA caching, which stores the source bytes. Static images use RESOURCE
                // caching, which stores the decoded result.
                if (FileUtils.isGifPic(emoji.getEmotionIconUrl())) {
                    ((RequestBuilder) Glide.with(holder.getContext())
                        .asGif()
                        .load(emoji.getEmotionIconUrl())
                        .diskCacheStrategy(DiskCacheStrategy.DATA))
                        .into(holder.emojiIV);
                } else {
                    ((RequestBuilder) Glide.with(holder.getContext())
                        .load(emoji.getEmotionIconUrl())
                        .diskCacheStrategy(DiskCacheStrategy.RESOURCE))
                        .into(holder.emojiIV);
                }
            } else {
                // Clearing cancels any pending load on a recycled view, so an image from an
                // earlier position does not show here.
                Glide.with(holder.getContext()).clear(holder.emojiIV);
                holder.emojiIV.setImageDrawable(null);
            }

            // The position is captured when the row is bound, and the listeners are replaced on
            // every bind.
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
                    // Returning false tells Android the long press was not consumed.
                    return false;
                }
            });
        }

        @Override
        public int getItemCount() {
            // Reading the controller on every call keeps the count in step with items added or
            // removed there.
            return mEmotionController.getEmotionSize();
        }

        public void setOnItemClickListener(ImgEmotionTab.OnItemClickListener onItemClickListener) {
            this.onItemClickListener = onItemClickListener;
        }

        class ImageVH extends RecyclerView.ViewHolder {
            ImageView emojiIV;
            Context context;

            public ImageVH(View itemView) {
                super(itemView);
                context = itemView.getContext();
                emojiIV = itemView.findViewById(R.id.rc_ext_emotion_item);
            }

            public Context getContext() {
                return this.context;
            }
        }
    }
}
