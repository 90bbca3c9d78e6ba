/*
 * Builds an emoticon picker page: a ViewPager of grids, each showing a fixed number of emoticons
 * plus a delete cell, with a row of dots marking the current page. obtainTabPager asks the
 * subclass for its controller, reads the signed-in user id, then builds the views; the controller
 * supplies every count and image id. The last page each user viewed is saved through
 * ExtensionHistoryUtil and restored on the next build. Clicks reach the listener as a delete, a
 * text string or an image file path, chosen by the runtime type of the controller the subclass
 * returns.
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

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import io.rong.imkit.R;
import io.rong.imkit.utilities.ExtensionHistoryUtil;
import io.rong.imkit.widget.AsyncImageView;
import io.rong.imlib.RongIMClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public abstract class BaseEmotionTab implements  IEmoticonTab{
    private IEmojiItemClickListener mOnItemClickListener;
    private LayoutInflater mLayoutInflater;
    private LinearLayout mIndicator;
    private int mEmojiCountPerPage;
    private IEmotionController mEmotionController;
    private String mUserId;

    public void setOnItemClickListener(IEmojiItemClickListener listener){
        this.mOnItemClickListener = listener;
    }

    public abstract Drawable onEmotionTabDrawable(Context context);

    public abstract IEmotionController onEmotionController();

    @Override
    public IEmotionController obtainEmotionController(){
        // Returns an emoji controller whatever the subclass is; the pager itself uses
        // onEmotionController instead.
        return new AndroidEmojiEmotionController();
    }

    @Override
    public Drawable obtainTabDrawable(Context context){
        return onEmotionTabDrawable(context);
    }

    @Override
    public View obtainTabPager(Context context){
        // Must run before initView, which reads this controller and the user id.
        mEmotionController = onEmotionController();
        mUserId = RongIMClient.getInstance().getCurrentUserId();
        return initView(context);
    }


    /**
     * Page last reported by onPageSelected; clicks use it to turn a cell position into a global
     * index.
     */
    private int selected = 0;

    @Override
    public void onTableSelected(int position) {
    }

    private View initView(final Context context){
        // Total emoticon count, used to size the pages.
        int columns = mEmotionController.getEmojiSize();
        try{
            // Falls back to 27 when the integer resource is missing, since a zero identifier makes
            // getInteger throw.
            mEmojiCountPerPage = context.getResources().getInteger(context.getResources().getIdentifier("rc_extension_emoji_count_per_page", "integer", context.getPackageName()));
        }catch (Exception e){
            mEmojiCountPerPage = 27;
        }
        // Ceiling division: 100 emoticons at 27 per page give 3 full pages plus one for the
        // remaining 19, so 4.
        final int pageCount = columns / mEmojiCountPerPage + (columns % mEmojiCountPerPage == 0 ? 0:1);
        View rootView = LayoutInflater.from(context).inflate(R.layout.rc_ext_emoji_pager, null);
        //ViewPager
        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.rc_view_pager);
        //Indicator
        mIndicator =(LinearLayout) rootView.findViewById(R.id.rc_indicator);

        mLayoutInflater = LayoutInflater.from(context);
        viewPager.setAdapter(new
                EmojiPagerAdapter(pageCount));
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // The dots are updated from the old value of selected before it is overwritten, so
                // this order matters.
                ExtensionHistoryUtil.setEmojiPosition(context, mUserId, position);
                onIndicatorChanged(selected, position);
                selected = position;

            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        viewPager.setOffscreenPageLimit(1);
        initIndicator(pageCount, mIndicator);
        int position = ExtensionHistoryUtil.getEmojiPosition(context, mUserId);
        viewPager.setCurrentItem(position);
        // Old position -1 means no dot is reset; a saved position at or past the dot count leaves
        // the dots unchanged.
        onIndicatorChanged(-1, position);
        return rootView;
    }

    /**
     * @param count       图片数，这里是底部小圆点的个数
     * @param indicator LinearLayout
     */
    private void initIndicator(int count, LinearLayout indicator) {
        // One dot per page, all starting unselected.
        for (int i = 0; i < count; i++) {
            ImageView imageView = (ImageView) mLayoutInflater.inflate(R.layout.rc_ext_indicator, null);
            imageView.setImageResource(R.drawable.rc_ext_indicator);
            indicator.addView(imageView);
        }
    }
    /**
     * 选中一个tab时操作
     *
     * @param newPosition 选中tab的position
     */
    private void onIndicatorChanged(int oldPosition, int newPosition) {
        int count = mIndicator.getChildCount();
        // An index past the dot count skips both updates; a negative index skips just that dot.
        if (count > 0 && oldPosition < count && newPosition < count) {
            if (oldPosition >= 0) {
                ImageView oldImage = (ImageView) mIndicator.getChildAt(oldPosition);
                oldImage.setImageResource(R.drawable.rc_ext_indicator);
            }
            if (newPosition >= 0) {
                ImageView newImage = (ImageView) mIndicator.getChildAt(newPosition);
                newImage.setImageResource(R.drawable.rc_ext_indicator_hover);
            }
        }
    }

    private class EmojiPagerAdapter extends PagerAdapter {

        int count;

        public EmojiPagerAdapter(int count) {
            this.count = count;
        }

        @Override
        public int getCount() {
            return this.count;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager rebuild every page when the adapter reports a change.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            GridView view = (GridView) mLayoutInflater.inflate(R.layout.rc_ext_emoji_grid_view, null);
            // Each grid starts at its page number times the per-page count.
            view.setAdapter(new EmojiAdapter(position * mEmojiCountPerPage, mEmotionController.getEmojiSize()));
            view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (mOnItemClickListener != null) {
                        // On a full page the delete cell sits at the per-page count; on the last
                        // page it follows the final emoticon, so its index equals the total and
                        // the second test sends it to delete. Example: 100 emoticons, 27 per page,
                        // selected 3, cell 19 gives index 100.
                        int index = selected * mEmojiCountPerPage + position;
                        if(position == mEmojiCountPerPage){
                            mOnItemClickListener.onDeleteClick();
                        }else if(index >= mEmotionController.getEmojiSize()){
                            mOnItemClickListener.onDeleteClick();
                        }else if(onEmotionController() instanceof AndroidEmojiEmotionController){
                            // toChars returns one char for a code point in the basic plane or a
                            // surrogate pair otherwise; the loop appends every char after the
                            // first, so the whole character is sent.
                            char tmp[] = Character.toChars(onEmotionController().getEmojiCode(index));
                            StringBuilder builder = new StringBuilder(Character.toString(tmp[0]));
                            for(int i=0;++i<tmp.length;) builder.append(tmp[i]);
                            mOnItemClickListener.onTextEmotionClick(builder.toString());
                        }else if(onEmotionController() instanceof AndroidTextEmotionController){
                            // Text emoticons send their description string.
                            int resStringId = mEmotionController.getEmojiStrId(index);
                            mOnItemClickListener.onTextEmotionClick(view.getContext().getResources().getString(resStringId));
                        } else if (onEmotionController() instanceof AndroidImgEmotionController) {
                            int resDrawableId =  mEmotionController.getEmojiDrawableId(parent.getContext(), index);
                            // Image emoticons send the path of a PNG copy of the drawable.
                            mOnItemClickListener.onImgEmotionClick(saveImgToLocal(parent.getContext(), resDrawableId));
                        }
                    }
                }
            });
            container.addView(view);
            return view;
        }

        /**
         * Named after the drawable id in the app files directory, so an existing file is returned
         * without rewriting; the drawable must be a BitmapDrawable.
         */
        private String saveImgToLocal(Context context, int resDrawableId) {
            Drawable drawable = context.getResources().getDrawable(resDrawableId);
            Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
            String name = resDrawableId + ".png";
            String fileName = context.getFilesDir() + File.separator + name;
            File file = new File(fileName);
            if (file.exists()) {
                return fileName;
            }
            // Write errors are swallowed and the path is still returned; a failed write removes
            // the file, so it may be absent but is not left incomplete.
            try {
                OutputStream outStream = new FileOutputStream(file.getPath());
                boolean saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                outStream.close();
                if (!saved) {
                    file.delete();
                }
            } catch (Exception e) {
                file.delete();
            }
            return fileName;
        }
    }

    private class ViewHolder {
        AsyncImageView emojiIV;
    }

    private class EmojiAdapter extends BaseAdapter {

        int index;
        int count;

        public EmojiAdapter(int index, int total) {
            // The last page may hold fewer than the per-page count: starting at index 81 of 100
            // this gives 19.
            count = Math.min(mEmojiCountPerPage, total - index);
            this.index = index;
        }

        @Override
        public int getCount() {
            // One extra cell for the delete button.
            return 1 + count;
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
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder = null;
            // Recycled views keep their holder in the tag, saving the lookup.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mLayoutInflater.inflate(R.layout.rc_ext_emoji_item, null);
                holder.emojiIV = (AsyncImageView) convertView.findViewById(R.id.rc_ext_emoji_item);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Same two delete cases as the click handler, matched here against this page's start
            // index.
            if (position == mEmojiCountPerPage || index + position == mEmotionController.getEmojiSize())
                holder.emojiIV.setImageResource(R.drawable.rc_icon_emoji_delete);
            else {
                holder.emojiIV.setImageResource(mEmotionController.getEmojiDrawableId(parent.getContext(), index + position));
            }
            return convertView;
        }
    }

}
