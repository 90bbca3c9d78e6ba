/*
 * List-backed IInnerEmotionController. init swaps in the caller's list by reference, so later
 * edits here and by the caller change the same list. When that list is null, size is 0, lookups
 * return null, and the add, remove and clear methods do nothing.
 */
package io.rong.imkit.feature.emoticon.innernew;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class InnerEmotionController implements IInnerEmotionController {

    private Context mContext;
    private List<InnerEmotionInfo> mImgEmotionInfos = new ArrayList<>();

    public void init(Context context, List<InnerEmotionInfo> infos) {

        this.mContext = context.getApplicationContext();
        this.mImgEmotionInfos = infos;
    }

    @Override
    public int getEmotionSize() {
        return mImgEmotionInfos == null ? 0 : mImgEmotionInfos.size();
    }

    @Override
    public InnerEmotionInfo getEmotionInfo(int position) {
        if (mImgEmotionInfos == null) {
            return null;
        }
        // List.get throws for a position outside 0 to size minus 1. Callers must pass indexes
        // within getEmotionSize.
        return mImgEmotionInfos.get(position);
    }

    /**
     * position must be between 0 and the current size, inclusive. Items at and after it shift up
     * by one.
     */
    public void addEmotion(InnerEmotionInfo innerEmotionInfo, int position) {
        if (mImgEmotionInfos != null) {
            mImgEmotionInfos.add(position, innerEmotionInfo);
        }
    }

    public void addEmotion(InnerEmotionInfo innerEmotionInfo) {
        if (mImgEmotionInfos != null) {
            mImgEmotionInfos.add(innerEmotionInfo);
        }
    }

    /**
     * The int ids widen to long for comparison. The scan runs from the end and stops after the
     * first match, so only the last entry matching both ids is removed.
     */
    public void removeEmotion(long themeId, long emotionId) {
        if (mImgEmotionInfos != null) {
            for (int i = mImgEmotionInfos.size() - 1; i >= 0; i--) {
                InnerEmotionInfo emoji = mImgEmotionInfos.get(i);
                if (emoji.getEmotionId() == emotionId && emoji.getThemeId() == themeId) {
                    mImgEmotionInfos.remove(i);
                    return;
                }
            }
        }
    }

    public void clearAllEmotion() {
        if (mImgEmotionInfos != null) {
            mImgEmotionInfos.clear();
        }
    }
}
