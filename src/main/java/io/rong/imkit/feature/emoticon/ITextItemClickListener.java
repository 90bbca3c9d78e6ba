/*
 * BaseEmotionTab callbacks for inserted emoticon text, the delete button and the send button.
 */
package io.rong.imkit.feature.emoticon;

public interface ITextItemClickListener {

    //点击事件
    void onTextEmotionClick(String strContent);

    void onDeleteClick();

    void onSendClick();
}
