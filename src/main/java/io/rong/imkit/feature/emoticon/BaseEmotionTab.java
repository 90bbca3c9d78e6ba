/*
 * Builds the pager for an emoji-style tab: a row of recently used emoticons above a grid of all
 * emoticons, plus delete and send buttons. The subclass supplies the tab icon and, through
 * onEmotionController, the controller. obtainTabPager must run first, because it stores the
 * controller that initView and both adapters read. Taps are passed to the ITextItemClickListener
 * set through setOnItemClickListener. A character-emoji controller yields the emoji characters; a
 * text controller yields a string resource's text, and the choice is also handed back through
 * addSelectedEmoji. The recent list is shared by the tab, its adapter and the refresh listener
 * registered on a text controller.
 */
package io.rong.imkit.feature.emoticon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.rongcloud.common.util.KeyBoardUtil;
import cn.rongcloud.common.widget.SimpleDividerItemDecoration;

import com.xuexiang.xui.utils.DensityUtils;

import io.rong.imkit.R;
import io.rong.imlib.RongIMClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * 带文字表情界面
 */
public abstract class BaseEmotionTab implements IEmoticonTab {

    /**
     * Receives delete, send and emoticon-text clicks. Every call site checks it for null, so taps
     * before setOnItemClickListener are ignored.
     */
    private ITextItemClickListener mOnItemClickListener;
    // 布局填充
    private LayoutInflater mLayoutInflater;
    // 表情控制类
    private IEmotionController mEmotionController;
    private String mUserId;
    /**
     * Column count of both grids, read through getPerRowSize so subclasses can change it.
     */
    private final int COUNT_PER_ROW = 8;
    /**
     * Cell image width and height in dp. Each adapter converts them to pixels once, in its
     * constructor, via getImageSize.
     */
    private int[] IMAGE_SIZE = new int[]{30, 30};
    // 最近使用表情
    private List<AndroidTextEmotionController.EmojiInfo> recentlyEmotionList;

    /**
     * Fetches the recent-emoticon list once. This same list object is later cleared and refilled
     * by the refresh listener and read by RecentlyEmojiAdapter.
     */
    public BaseEmotionTab() {
        recentlyEmotionList = AndroidTextEmotionController.getRecentlyEmojiList();
    }

    /**
     * Only the last listener set is kept. It may be set before or after the pager is built, since
     * taps read the field when they happen.
     */
    public void setOnItemClickListener(ITextItemClickListener clickListener) {
        mOnItemClickListener = clickListener;
    }

    /**
     * 表情Tab
     */
    @Override
    public Drawable obtainTabDrawable(Context context) {
        return onEmotionTabDrawable(context);
    }

    /**
     * Stores the subclass's controller before inflating, because initRecentlyUsed and initAll both
     * read mEmotionController, and initAll calls getEmojiSize on it.
     */
    @Override
    public View obtainTabPager(Context context) {
        mEmotionController = onEmotionController();
        mUserId = RongIMClient.getInstance().getCurrentUserId();
        return initView(context);
    }

    /**
     * Returns a new character-emoji controller whatever the subclass, independent of the
     * controller the pager uses.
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
     * Supplies the icon that obtainTabDrawable returns for this tab.
     */
    public abstract Drawable onEmotionTabDrawable(Context context);

    /**
     * Called in obtainTabPager to store the pager's controller, and again in click and bind code,
     * where only its runtime type is checked to choose between character-emoji and text-emoticon
     * handling.
     */
    public abstract IEmotionController onEmotionController();

    /**
     * Sets mLayoutInflater before building either grid, since both adapters inflate their cells
     * with it.
     */
    private View initView(final Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.rc_ext_emoji_pager, null);
        mLayoutInflater = LayoutInflater.from(context);
        initRecentlyUsed(view);
        initAll(view);
        return view;
    }

    protected void initAll(View view) {
        // Returning true marks every touch on the button bar as handled, so the event stops there
        // instead of falling through to its parents.
        view.findViewById(R.id.ll_btn).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // Delete and send only forward to the listener; this class keeps no input text itself.
        ImageView deleteBnt = view.findViewById(R.id.iv_delete);
        deleteBnt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null)
                    mOnItemClickListener.onDeleteClick();
            }
        });
        TextView sendBnt = view.findViewById(R.id.tv_send);
        sendBnt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null)
                    mOnItemClickListener.onSendClick();
            }
        });
        RecyclerView rvAll = view.findViewById(R.id.rv_emotion_all);
        SimpleDividerItemDecoration sdid = new SimpleDividerItemDecoration(view.getContext(),
                0, DensityUtils.dp2px(10f),
                view.getContext().getDrawable(R.drawable.comm_transpart_divider));
        rvAll.addItemDecoration(sdid);

        // Each grid row holds getPerRowSize() cells, eight by default.
        GridLayoutManager manager = new GridLayoutManager(view.getContext(), getPerRowSize(), GridLayoutManager.VERTICAL, false);
        rvAll.setLayoutManager(manager);
        // The item count is read from the controller once, here; the adapter does not query it
        // again.
        AllEmojiAdapter adapter = new AllEmojiAdapter(mEmotionController.getEmojiSize());
        rvAll.setAdapter(adapter);
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The position, as a string, is the key passed to KeyBoardUtil.isFastDoubleClick;
                // when that returns true, the tap is dropped.
                if (KeyBoardUtil.isFastDoubleClick(position + "")) {
                    return;
                }
                if (mOnItemClickListener != null) {
                    // The branch is chosen by the type of the subclass's controller; any other
                    // controller type produces no callback.
                    if (onEmotionController() instanceof AndroidEmojiEmotionController) {
                        // getEmojiCode is treated as a Unicode code point. Character.toChars gives
                        // one char for it, or a surrogate pair above 0xFFFF, and the loop joins
                        // them; for example, 0x1F600 becomes a two-char string.
                        char[] ch = Character.toChars(onEmotionController().getEmojiCode(position));
                        StringBuilder buf = new StringBuilder(Character.toString(ch[0]));
                        for (int i = 1; i < ch.length; i++) {
                            buf.append(ch[i]);
                        }
                        mOnItemClickListener.onTextEmotionClick(buf.toString());
                    } else if (onEmotionController() instanceof AndroidTextEmotionController) {
                        // The position indexes the controller for the string resource, the
                        // drawable and the code that together describe this emoticon.
                        int strId = mEmotionController.getEmojiStrId(position);
                        int resId = mEmotionController.getEmojiDrawableId(view.getContext(), position);
                        int code = mEmotionController.getEmojiCode(position);

                        // The inserted text is the string resource's value, not the code or the
                        // drawable.
                        mOnItemClickListener.onTextEmotionClick(view.getContext().getResources().getString(strId));

                        // The same three values are bundled and passed to addSelectedEmoji after
                        // the text callback.
                        AndroidTextEmotionController.EmojiInfo info = new AndroidTextEmotionController.EmojiInfo(code, resId, strId);
                        mEmotionController.addSelectedEmoji(info);
                    }
                }
            }
        });
    }

    protected int[] getImageSize() {
        return IMAGE_SIZE;
    }

    /**
     * Builds the recent row, whose adapter reads recentlyEmotionList directly. Only a text
     * controller gets a refresh listener and an initRecently call, so with any other controller
     * the row keeps the list the constructor fetched.
     */
    private void initRecentlyUsed(View view) {
        RecyclerView rvRecently = view.findViewById(R.id.rv_recently);
        GridLayoutManager manager = new GridLayoutManager(view.getContext(), getPerRowSize(), GridLayoutManager.VERTICAL, false);
        rvRecently.setLayoutManager(manager);
        RecentlyEmojiAdapter recentlyAdapter = new RecentlyEmojiAdapter();
        if (mEmotionController instanceof AndroidTextEmotionController) {
            ((AndroidTextEmotionController) mEmotionController).setRefreshListener(new IRefreshListener() {
                @Override
                public void refreshRecentlyData(List<AndroidTextEmotionController.EmojiInfo> data) {
                    // The list contents are replaced in place rather than reassigning the field,
                    // so the adapter, which reads the field on every bind, sees the new data after
                    // notifyDataSetChanged.
                    recentlyEmotionList.clear();
                    recentlyEmotionList.addAll(data);
                    recentlyAdapter.notifyDataSetChanged();
                }
            });
            AndroidTextEmotionController.initRecently(view.getContext());
        }
        rvRecently.setAdapter(recentlyAdapter);
        // A tap on a recent cell inserts the stored emoticon's string resource and hands the same
        // EmojiInfo back to the controller. Only text controllers react, and no fast-double-click
        // filter applies here.
        recentlyAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                if (mOnItemClickListener != null) {
                    if (mEmotionController instanceof AndroidTextEmotionController) {
                        if (recentlyEmotionList != null) {
                            AndroidTextEmotionController.EmojiInfo info = recentlyEmotionList.get(position);
                            int strId = info.strId;
                            mOnItemClickListener.onTextEmotionClick(view.getContext().getResources().getString(strId));
                            mEmotionController.addSelectedEmoji(info);
                        }
                    }
                }
            }
        });
    }

    /**
     * Grid over positions 0 to count-1 of the controller; each cell's image and click use the same
     * position.
     */
    private class AllEmojiAdapter extends RecyclerView.Adapter<AllEmojiAdapter.EmojiVH> {

        private OnItemClickListener onItemClickListener;
        private int[] imageSize;
        private int count;

        public AllEmojiAdapter(int count) {
            this.count = count;

            int[] size = getImageSize();
            this.imageSize = new int[]{DensityUtils.dp2px(size[0]), DensityUtils.dp2px(size[1])};

        }

        @Override
        public EmojiVH onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mLayoutInflater.inflate(R.layout.rc_ext_emoji_item, null);

            return new EmojiVH(view);
        }

        @Override
        public void onBindViewHolder(final EmojiVH holder, final int position) {
            // Cell size is written into the existing layout params on each bind, using the pixel
            // size computed in the constructor.
            ViewGroup.LayoutParams params = holder.emojiIV.getLayoutParams();
            params.width = imageSize[0];
            params.height = imageSize[1];
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(v, position);
                    }
                }
            });
            // Both controller kinds resolve the drawable by position; for any other kind no image
            // is set.
            if (onEmotionController() instanceof AndroidTextEmotionController) {
                int emojiRes = mEmotionController.getEmojiDrawableId(holder.getContext(), position);
                holder.emojiIV.setImageResource(emojiRes);
            } else if (onEmotionController() instanceof AndroidEmojiEmotionController) {
                int emojiRes = mEmotionController.getEmojiDrawableId(holder.getContext(), position);
                holder.emojiIV.setImageResource(emojiRes);
            }
        }

        @Override
        public int getItemCount() {
            return count;
        }

        public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
            this.onItemClickListener = onItemClickListener;
        }

        class EmojiVH extends RecyclerView.ViewHolder {
            Context context;
            ImageView emojiIV;

            public EmojiVH(View itemView) {
                super(itemView);
                context = itemView.getContext();
                emojiIV = (ImageView) itemView.findViewById(R.id.rc_ext_emoji_item);
            }

            public Context getContext() {
                return context;
            }

        }
    }

    /**
     * Grid over the recent list showing at most eight entries. Unlike AllEmojiAdapter, its count
     * follows the list each time RecyclerView asks.
     */
    private class RecentlyEmojiAdapter extends RecyclerView.Adapter<RecentlyEmojiAdapter.EmojiVH> {

        private OnItemClickListener onItemClickListener;
        private int[] imageSize;

        public RecentlyEmojiAdapter() {
            int[] size = getImageSize();
            this.imageSize = new int[]{DensityUtils.dp2px(size[0]), DensityUtils.dp2px(size[1])};

        }

        @Override
        public EmojiVH onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mLayoutInflater.inflate(R.layout.rc_ext_emoji_item, null);
            return new EmojiVH(view);
        }

        @Override
        public void onBindViewHolder(final EmojiVH holder, final int position) {
            AndroidTextEmotionController.EmojiInfo info = recentlyEmotionList.get(position);
            if (info != null) {
                holder.emojiIV.setImageResource(info.resId);
            }

            ViewGroup.LayoutParams params = holder.emojiIV.getLayoutParams();
            params.width = imageSize[0];
            params.height = imageSize[1];
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onItemClickListener != null) {
                        onItemClickListener.onItemClick(holder.itemView, position);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            // For example, twelve recent entries give 8 cells and three give 3. Eight matches the
            // default column count, so the recent grid fills at most one row.
            int size = recentlyEmotionList.size();
            // 最多显示8个最近使用表情
            if (size > 8) {
                return 8;
            }
            return size;
        }

        public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
            this.onItemClickListener = onItemClickListener;
        }

        class EmojiVH extends RecyclerView.ViewHolder {
            Context context;
            ImageView emojiIV;

            public EmojiVH(View itemView) {
                super(itemView);
                context = itemView.getContext();
                emojiIV = (ImageView) itemView.findViewById(R.id.rc_ext_emoji_item);
            }

            public Context getContext() {
                return context;
            }
        }
    }

    private String saveImgToLocal(Context context, int resource) {
        String path = "";
        BitmapDrawable bitmap = (BitmapDrawable) context.getResources().getDrawable(resource);
        String imTempDir = resource + ".png";
        path = context.getFilesDir() + File.separator + imTempDir;
        File iconFile = new File(path);
        // An existing file is reused and not rewritten. If writing fails, the exception is dropped,
        // the partial file is removed and the path is still returned.
        if (!iconFile.exists()) {
            try {
                OutputStream out = new FileOutputStream(iconFile.getPath());
                boolean saved = bitmap.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
                if (!saved) {
                    iconFile.delete();
                }
            } catch (Exception e) {
                iconFile.delete();
            }
        }
        return path;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Returns the live list that the adapter and refresh listener use, not a copy.
     */
    public List<AndroidTextEmotionController.EmojiInfo> getRecentlyEmotionList() {
        return recentlyEmotionList;
    }

    /**
     * Overridable column count shared by both grids.
     */
    protected int getPerRowSize() {
        return COUNT_PER_ROW;
    }
}
