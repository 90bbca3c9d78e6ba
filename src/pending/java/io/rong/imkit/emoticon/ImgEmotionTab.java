/*
 * Builds the image emoticon tab: a ViewPager of grids holding eight images per page, taken from an
 * AndroidCollectionImgEmotionController, with a row of dot indicators underneath. obtainTabPager
 * has to run before refreshEmotionTab, because it creates the controller, reads the user id and
 * inflates the views that refresh reuses. The last page shown is saved per user through
 * ExtensionHistoryUtil and restored whenever the pager is built or refreshed. Clicks on a grid
 * turn into an absolute emoticon index, worked out from the shared selected page, and go to the
 * registered IEmojiItemClickListener.
 */
package io.rong.imkit.emoticon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import io.rong.imkit.R;
import io.rong.imkit.utilities.ExtensionHistoryUtil;
import io.rong.imkit.widget.AsyncImageView;
import io.rong.imlib.RongIMClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class ImgEmotionTab implements IEmoticonTab {
    private Context mContext;
    private ViewPager viewPager;
    private TextView tvEmpty;
    private LinearLayout mIndicator;
    private EmojiAdapter mAdapter;
    private int mEmojiCountPerPage;
    private LayoutInflater mLayoutInflater;
    private IEmojiItemClickListener mOnItemClickListener;
    private EmojiPagerAdapter mEmojiPagerAdapter;
    /**
     * Index of the page last reported by onPageSelected; the grid click handlers use it to turn a
     * cell position into an absolute emoticon index.
     */
    private int selected = 0;
    private AndroidCollectionImgEmotionController mEmotionController;
    /**
     * Current user id, used as the key under which the last viewed page is saved.
     */
    private String mUserId;

    public void setOnItemClickListener(IEmojiItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public Drawable obtainTabDrawable(Context context) {
        return context.getResources().getDrawable(R.drawable.xin);
    }

    /**
     * Creates a new controller and reads the current user each time, so every call builds a fresh
     * pager around the current emoticon set.
     */
    public View obtainTabPager(Context context) {
        mContext = context;
        mEmotionController = new AndroidCollectionImgEmotionController();
        mUserId = RongIMClient.getInstance().getCurrentUserId();
        return (initView(context));
    }

    /**
     * Does nothing until obtainTabPager has created the controller. After that it recomputes
     * pages, dots and the saved position for the current emoticon count.
     */
    public void refreshEmotionTab() {
        if (mEmotionController != null) {
            int emotionCount = mEmotionController.getEmotionSize();
            // Ceiling division: for example, 17 emoticons at 8 per page gives 2 full pages plus 1
            // for the remainder, so 3 pages.
            int emojiPageCount = emotionCount / mEmojiCountPerPage + (emotionCount % mEmojiCountPerPage != 0 ? 1 : 0);
            if (mEmojiPagerAdapter != null)
                mEmojiPagerAdapter.refresh(emojiPageCount);
            initIndicator(emojiPageCount, mIndicator);
            int currentPosition = ExtensionHistoryUtil.getEmojiPosition(viewPager.getContext(), mUserId);
            viewPager.setCurrentItem(currentPosition);
            // Passing -1 as the old index only highlights the restored page and clears no earlier
            // dot.
            onIndicatorChanged(-1, currentPosition);
            // When there are no emoticons the pager is hidden and the empty-state text is shown
            // instead.
            if (emotionCount == 0) {
                viewPager.setVisibility(View.GONE);
                tvEmpty.setVisibility(View.VISIBLE);
            } else {
                viewPager.setVisibility(View.VISIBLE);
                tvEmpty.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onTableSelected(final int position) {
    }

    @Override
    public IEmotionController obtainEmotionController() {
        return new AndroidEmojiEmotionController();
    }

    private View initView(final Context context) {
        int emotionCount = mEmotionController.getEmotionSize();
        // Fixed page size; the click handlers and the page-count maths all depend on it.
        mEmojiCountPerPage = 8;
        int emojiPageCount = emotionCount / mEmojiCountPerPage + (emotionCount % mEmojiCountPerPage != 0 ? 1 : 0);
        View emojiPagerView = LayoutInflater.from(context).inflate(R.layout.rc_ext_emoji_pager, null);
        viewPager = (ViewPager) emojiPagerView.findViewById(R.id.rc_view_pager);
        tvEmpty = (TextView) emojiPagerView.findViewById(R.id.tv_empty);
        mIndicator = (LinearLayout) emojiPagerView
                .findViewById(R.id.rc_indicator);
        mLayoutInflater = LayoutInflater.from(context);
        mEmojiPagerAdapter = new EmojiPagerAdapter(emojiPageCount);
        viewPager.setAdapter(mEmojiPagerAdapter);
        // Saves each newly selected page for this user and moves the highlighted dot from the old
        // page to the new one.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                ExtensionHistoryUtil.setEmojiPosition(context, mUserId, position);
                onIndicatorChanged(selected, position);
                selected = position;
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        // Keeps one page on each side of the current page alive, so nearby grids are not rebuilt
        // on every swipe.
        viewPager.setOffscreenPageLimit(1);
        initIndicator(emojiPageCount, mIndicator);
        int currentPosition = ExtensionHistoryUtil.getEmojiPosition(context, mUserId);
        viewPager.setCurrentItem(currentPosition);
        onIndicatorChanged(-1, currentPosition);
        if (emotionCount == 0) {
            viewPager.setVisibility(View.GONE);
            tvEmpty.setVisibility(View.VISIBLE);
        } else {
            viewPager.setVisibility(View.VISIBLE);
            tvEmpty.setVisibility(View.GONE);
        }
        return emojiPagerView;
    }

    /**
     * Grid adapter for one page; index is the absolute position of the page's first emoticon.
     */
    private class EmojiAdapter extends BaseAdapter {
        int count;
        int index;

        public EmojiAdapter(int index, int allSize) {
            // The last page may be partly filled: with index 16 and 17 emoticons, count is min(8,
            // 1) = 1.
            count = Math.min(mEmojiCountPerPage, allSize - index);
            this.index = index;
        }

        public void refresh(int emotionCount) {
            count = Math.min(mEmojiCountPerPage, emotionCount - index);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            if (convertView == null) {
                ViewHolder holder = new ViewHolder();
                convertView = mLayoutInflater.inflate(R.layout.rc_ext_img_emotion_item, null);
                holder.emojiIV = (AsyncImageView) convertView.findViewById(R.id.rc_ext_emotion_item);
                convertView.setTag(holder);
            }
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            // Converts the cell position to an absolute index, so cell 2 on the page starting at 8
            // shows emoticon 10.
            AndroidCollectionImgEmotionController.ImgEmotionInfo info = mEmotionController.getEmotionImgInfo(index + position);
            // Loads the remote image through Glide, caching the decoded resource on disk.
            Glide.with(viewHolder.emojiIV.getContext()).load(info.getRemoteUrl()).diskCacheStrategy(DiskCacheStrategy.RESOURCE).into(viewHolder.emojiIV);
            return convertView;
        }
    }

    private class ViewHolder {
        AsyncImageView emojiIV;
    }

    private class EmojiPagerAdapter extends PagerAdapter {
        int count;

        public EmojiPagerAdapter(int count) {
            this.count = count;
        }

        public void refresh(int emojiPageCount) {
            count = emojiPageCount;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return count;
        }

        /**
         * Each page's key object is its GridView itself, so identity comparison is enough.
         */
        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position,
                                Object object) {
            container.removeView((View) object);
        }

        /**
         * Returning POSITION_NONE makes the ViewPager rebuild every page after
         * notifyDataSetChanged, so grids pick up the new emoticon count on refresh.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            GridView gridView = (GridView) mLayoutInflater.inflate(R.layout.rc_ext_img_emotion_grid_view, null);
            // Each new page replaces mAdapter, so the field only ever points at the most recently
            // built page's adapter.
            mAdapter = new EmojiAdapter(position * mEmojiCountPerPage, mEmotionController.getEmotionSize());
            gridView.setAdapter(mAdapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    if (mOnItemClickListener != null) {
                        // Uses the shared selected page rather than this grid's own position: cell
                        // 3 while page 1 is selected gives index 11.
                        int index = selected * mEmojiCountPerPage + i;
                        // A cell at the per-page count, or one past the last emoticon, is reported
                        // as a delete click; any other cell sends the emoticon's local path.
                        if (i == mEmojiCountPerPage) {
                            mOnItemClickListener.onDeleteClick();
                        } else if (index >= mEmotionController.getEmotionSize()) {
                            mOnItemClickListener.onDeleteClick();
                        } else {
                            AndroidCollectionImgEmotionController.ImgEmotionInfo info = mEmotionController.getEmotionImgInfo(index);
                            mOnItemClickListener.onImgEmotionClick(info.getLocalPath());
                        }
                    }
                }
            });
            gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                    if (mOnItemClickListener != null) {
                        int index = selected * mEmojiCountPerPage + i;
                        // Long clicks only fire for real emoticon cells and pass the absolute
                        // index and emotion id on.
                        if (i != mEmojiCountPerPage) {
                            if (index < mEmotionController.getEmotionSize()) {
                                AndroidCollectionImgEmotionController.ImgEmotionInfo info = mEmotionController.getEmotionImgInfo(index);
                                mOnItemClickListener.onImgEmotionLongClick(view, index, info.getEmotionId());
                            }
                        }
                    }
                    // Returning true consumes the long press, so no ordinary click follows it.
                    return true;
                }
            });
            container.addView(gridView);
            return gridView;
        }

        /**
         * Writes the drawable as a PNG named after its resource id into the app files directory.
         * An existing file with that name is returned without being written again.
         */
        private String saveImgToLocal(Context context, int resId) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) context.getResources().getDrawable(resId);
            Bitmap bitmap = bitmapDrawable.getBitmap();
            String fileName = resId + ".png";
            String path = context.getFilesDir() + File.separator + fileName;
            File file = new File(path);
            if (file.exists()) {
                return path;
            }
            try {
                OutputStream stream = new FileOutputStream(file.getPath());
                boolean saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                // The path is returned whether or not the write succeeded; a failed write is removed.
                stream.close();
                if (!saved) {
                    file.delete();
                }
            } catch (Exception ex) {
                file.delete();
            }
            return path;
        }
    }

    /**
     * Rebuilds the dots from scratch. A single page gets no dots, and zero pages leaves the row
     * empty.
     */
    private void initIndicator(int count, LinearLayout indicator) {
        indicator.removeAllViews();
        if (count != 1) {
            for (int i = 0; i < count; i++) {
                ImageView imageView = (ImageView) mLayoutInflater.inflate(
                        R.layout.rc_ext_indicator, null);
                imageView.setImageResource(R.drawable.rc_ext_indicator);
                indicator.addView(imageView);
            }
        }
    }

    private void onIndicatorChanged(int oldSelect, int newSelect) {
        int count = mIndicator.getChildCount();
        // Stops when there are no dots (zero or one page) or when either index lies past the last
        // dot, so getChildAt is never called out of range.
        if (count <= 0 || oldSelect >= count || newSelect >= count) {
            return;
        }

        if (oldSelect >= 0) {
            ImageView imageUnselected = (ImageView) mIndicator
                    .getChildAt(oldSelect);
            imageUnselected.setImageResource(R.drawable.rc_ext_indicator);
        }

        if (newSelect >= 0) {
            ImageView imageSelected = (ImageView) mIndicator.getChildAt(newSelect);
            imageSelected.setImageResource(R.drawable.rc_ext_indicator_hover);
        }
    }
}
