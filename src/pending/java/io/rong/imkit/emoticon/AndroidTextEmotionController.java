/*
 * Loads a table of text emoticons from three app array resources and turns bracketed tokens such
 * as "[name]" in text into image spans drawn in place of those characters. init must run first: it
 * fills the static map and list, and stores the application context and screen density that every
 * EmojiImageSpan reads when it is built. ensure scans text with a regex and attaches a span to
 * each token found in the map. The span sizes its drawable from the line height it is given and
 * reports that size to the text layout. The interface getters expose the same list by index for
 * grid pickers.
 */
package io.rong.imkit.emoticon;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ReplacementSpan;

import com.xuexiang.xui.utils.DensityUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AndroidTextEmotionController implements IEmotionController {
    public static final int CHAT_ITEM_PROVIDER_CONTENT_IMAGE_SIZE = 26;
    public static final int CHAT_ITEM_PROVIDER_CONTENT_TEXT_SIZE = 12;
    private static final int MAX_DISPLAY_EMOJI = 600;
    private static float density;

    /**
     * Keyed by the string each code resource resolves to; a repeated string keeps only the last
     * entry, while the list below keeps every entry in resource order.
     */
    private static Map<String,EmojiInfo> sEmojiMap = new HashMap<String, AndroidTextEmotionController.EmojiInfo>();
    private static List<EmojiInfo> sEmojiList = new ArrayList<>();
    private static Context mContext;

    public static void init(Context context){
        mContext = context.getApplicationContext();

        // Clearing first means a second init reloads the table instead of appending to it.
        sEmojiMap.clear();
        sEmojiList.clear();

        TypedArray emojiCodeArray = context.getResources().obtainTypedArray(context.getResources().getIdentifier("rc_text_emotion_code","array",context.getPackageName()));
        TypedArray emojiDrawableArray = context.getResources().obtainTypedArray(context.getResources().getIdentifier("rc_text_emotion_imgres","array",context.getPackageName()));
        TypedArray emojiStrArray = context.getResources().obtainTypedArray(context.getResources().getIdentifier("rc_text_emotion_description","array",context.getPackageName()));

        // Code and image arrays must pair up index by index; the description array is read with
        // the same index.
        if(emojiCodeArray.length() != emojiDrawableArray.length()){
            throw new RuntimeException("Emoji resource init fail.");
        }


        // Runs i from 0 to length minus 1.
        for (int i=-1;++i< emojiCodeArray.length();){
            // Stores resource ids, not resolved values; getResourceId yields -1 for an entry that
            // is not a resource reference.
            EmojiInfo info = new EmojiInfo(emojiCodeArray.getResourceId(i, -1), emojiDrawableArray.getResourceId(i, -1),emojiStrArray.getResourceId(i,-1));
            sEmojiMap.put(context.getResources().getString(emojiCodeArray.getResourceId(i, -1)), info);
            sEmojiList.add(info);
        }
        // Cached for span sizing, so spans must be built after init has run.
        density = context.getResources().getDisplayMetrics().density;
        emojiDrawableArray.recycle();

    }

    public static List<EmojiInfo> getEmojiList() {
        return sEmojiList;
    }

    private static class EmojiInfo {
        int code;
        int resId;
        int strId;

        public EmojiInfo(int code, int resId, int strId) {
            this.code = code;
            this.resId = resId;
            this.strId = strId;
        }
    }

    /**
     * Returns null for null or empty input; otherwise a new builder whose spans are sized as for
     * height 0.
     */
    public static SpannableStringBuilder ensure(String input) {
        if (TextUtils.isEmpty(input)) return null;
        SpannableStringBuilder spannable = new SpannableStringBuilder(input);
        ensure(spannable);
        return spannable;
    }

    public static boolean isEmotion(String s){
        if(sEmojiMap.containsKey(s)){
            return true;
        }
        return false;
    }

    public static void ensure(Spannable spannable, float height) {
        String output = spannable.toString();

        // The lazy pattern takes each '[' to the nearest ']', so "[a][b]" gives two matches, while
        // "[x[a]" is one match that is not a key and gets no span.
        Pattern p = Pattern.compile("(\\[(.*?)])");
        Matcher m = p.matcher(output);
        while (m.find()) {

            final String tempText = m.group();
            int start = m.start();
            int end = m.end();

            // The whole match, brackets included, must be a map key; exclusive bounds keep text
            // typed next to a token out of its span.
            if(io.rong.imkit.emoticon.AndroidTextEmotionController.sEmojiMap.containsKey(m.group())) {
                spannable.setSpan(new EmojiImageSpan(tempText, height), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }


    public static void ensure(Spannable spannable) {
        ensure(spannable, 0f);
    }


    public static class EmojiImageSpan extends ReplacementSpan {
        public static final int ALIGN_BOTTOM = 0;
        private WeakReference<Drawable> mDrawableRef;
        Drawable mDrawable;

        private EmojiImageSpan(String value) {
            this(value ,0f);
        }

        /**
         * Height 0 means default sizing: at density 2 the offset is -8 px, so if the 26 dp size
         * converts to 52 px the image is 44 px square. A height of 60 px at density 2 gives an
         * offset of 18 and a 70 px square. Negative sizes clamp to 0, and a value not in the map
         * leaves mDrawable null.
         */
        public EmojiImageSpan(String value, float height) {
            super();

            if(sEmojiMap.containsKey(value)) {
                AndroidTextEmotionController.EmojiInfo emojiInfo = sEmojiMap.get(value);
                if(emojiInfo == null){
                    return;
                }
                mDrawable = mContext.getResources().getDrawable(emojiInfo.resId);
                int newHeight;
                if(height == 0){
                    newHeight = - (int)(4 * density);
                }else{
                    newHeight = (int)(height - 21 * density);
                }
                int width = newHeight + DensityUtils.dp2px(AndroidTextEmotionController.CHAT_ITEM_PROVIDER_CONTENT_IMAGE_SIZE);
                int drawableHeight = newHeight + DensityUtils.dp2px(AndroidTextEmotionController.CHAT_ITEM_PROVIDER_CONTENT_IMAGE_SIZE);
                mDrawable.setBounds(0, 0, width<=0 ? 0 : width, drawableHeight<=0 ? 0 : drawableHeight);
            }

        }

        public Drawable getDrawable() {
            return mDrawable;
        }

        @Override
        public int getSize(Paint paint, CharSequence text,
                           int start, int end,
                           Paint.FontMetricsInt fm) {


            // The bounds set in the constructor decide both the width returned and the line
            // metrics.
            Drawable d = getCachedDrawable();
            Rect r = d.getBounds();

            if (fm != null) {

                {
                    // Raising ascent to the drawable height with zero descent makes the line tall
                    // enough for the image and puts its bottom on the baseline.
                    fm.ascent = -r.bottom;
                    fm.descent = 0;

                    fm.top = fm.ascent;
                    fm.bottom = 0;
                }

            }

            return r.right;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text,
                         int start, int end, float x,
                         int top, int y, int bottom, Paint paint) {
            Drawable b = getCachedDrawable();
            canvas.save();

            // Places the image's bottom one density unit above the line bottom.
            int transY = (int) (bottom - b.getBounds().bottom - density);

            canvas.translate(x, transY);
            b.draw(canvas);
            canvas.restore();
        }

        /**
         * mDrawable keeps a strong reference, so the weak one is refilled from it if cleared.
         */
        private Drawable getCachedDrawable() {
            WeakReference<Drawable> wr = mDrawableRef;
            Drawable d = null;

            if (wr != null) {
                d = wr.get();
            }

            if (d == null) {
                d = getDrawable();
                mDrawableRef = new WeakReference<Drawable>(d );
            }

            return d;
        }

    }

    @Override
    public int getEmojiSize() {
        // Counts map keys, not list entries.
        return sEmojiMap.size();
    }

    @Override
    public int getEmojiCode(int index) {
        // Returns the code string's resource id, not a code point.
        return sEmojiList.get(index).code;
    }

    @Override
    public int getEmojiStrId(int index) {
        return sEmojiList.get(index).strId;
    }

    @Override
    public int getEmojiDrawableId(Context context,int index){
        return sEmojiList.get(index).resId;
    }
}
