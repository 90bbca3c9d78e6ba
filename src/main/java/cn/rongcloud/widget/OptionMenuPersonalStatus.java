/*
 * A popup that shows a personal status's title and icon. Inner statuses load their icon from the
 * model's URL through Glide. Other statuses look up an emoji by the model's icon code and fall
 * back to a default drawable when no emoji matches. A transparent background with
 * outside-touchable and focusable set lets a tap outside the popup dismiss it.
 */
package cn.rongcloud.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.rongcloud.contact.R;

import com.bumptech.glide.Glide;

import io.rong.imkit.feature.emoticon.AndroidTextEmotionController;
import io.rong.imkit.model.PersonalStatusModel;

public class OptionMenuPersonalStatus extends PopupWindow {

    public OptionMenuPersonalStatus(Context context, PersonalStatusModel model) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflater.inflate(R.layout.rce_pop_personal_status, null);
        setContentView(contentView);
        ImageView iv_personal_status_icon = (ImageView) contentView.findViewById(R.id.iv_personal_status_icon);
        TextView tv_personal_status_text = (TextView) contentView.findViewById(R.id.tv_personal_status_text);
        tv_personal_status_text.setText(model.getTitle());
        if (model.isInnerStatus()) {
            Glide.with(context).load(model.getIconUrl()).into(iv_personal_status_icon);
        } else {
            AndroidTextEmotionController.EmojiInfo emojiInfo = AndroidTextEmotionController.getEmojiByCode(model.getIconText());
            //如果找不到相应的emoji  就使用默认的emoji图片
            int resId = R.drawable.rce_ic_personal_status_default;
            if (emojiInfo != null) {
                resId = emojiInfo.resId;
            }
            // The resource id is boxed as an Integer so that Glide loads it as a drawable resource
            // rather than treating it as a path.
            Glide.with(context).load(Integer.valueOf(resId)).into(iv_personal_status_icon);
        }


        // The popup's own background is replaced with a transparent one, so only the inflated
        // layout's drawing is visible.
        setBackgroundDrawable(context.getResources().getDrawable(R.color.color_transparent));

        setOutsideTouchable(true);
        setFocusable(true);
    }
}
