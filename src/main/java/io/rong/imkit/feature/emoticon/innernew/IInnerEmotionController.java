/*
 * Supplies a tab's emotion items by position, together with their total count.
 */
package io.rong.imkit.feature.emoticon.innernew;

public interface IInnerEmotionController {

    InnerEmotionInfo getEmotionInfo(int position);

    int getEmotionSize();

}
