/*
 * Single callback that receives the clicked view for a settings action.
 */
package io.rong.imkit.feature.emoticon;

import android.view.View;

public interface IEmoticonSettingClickListener {

    void onSettingClick(View view);
}
