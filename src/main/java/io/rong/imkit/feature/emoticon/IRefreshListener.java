/*
 * Lets a text controller push a new recent-emoticon list to BaseEmotionTab.
 */
package io.rong.imkit.feature.emoticon;

import java.util.List;

public interface IRefreshListener {
    void refreshRecentlyData(List<AndroidTextEmotionController.EmojiInfo> data);
}
