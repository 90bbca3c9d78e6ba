/*
 * Renders a favorited rich-text Delta message in the favorites detail screen. newView inflates the
 * text layout. bindView turns the message's Delta into spans with a DeltaParser bound to that text
 * view. Images tapped inside the rendered text open a full-screen preview by URL. Item taps and
 * long presses do nothing.
 */
package com.brivario.teams.favorites.provider;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.rongcloud.common.CommonConstant;
import cn.rongcloud.common.util.log.SLog;
import cn.rongcloud.web.SingleImagePreviewByUrlActivity;

import com.brivario.teams.R;
import com.brivario.teams.favorites.UIFavoritesInfo;

import io.rong.imkit.delta.Delta;
import io.rong.imkit.delta.DeltaParser;
import io.rong.imkit.message.DeltaContentMessage;
import io.rong.imkit.utils.RongUtils;
import io.rong.imlib.model.Message;

/**
 * 新quill消息内容样式收藏展示页面
 */
public class DeltaMessageFavoritesProvider extends SimpleFavoritesDetailProvider {
    /**
     * Log tag used when the image preview cannot be started.
     */
    String TAG = DeltaMessageFavoritesProvider.class.getSimpleName();
    /**
     * The context argument is not kept; views get their context from the inflater or from the
     * bound view.
     */
    public DeltaMessageFavoritesProvider(Context c) {
    }

    @Override
    public View newView(Context context, ViewGroup viewGroup) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(R.layout.rce_favorites_detail_texet_message, null);
    }

    @Override
    public void bindView(View view, UIFavoritesInfo data) {
        Message message = data.getMessage();
        // The cast assumes the favorite holds a DeltaContentMessage; any other content type throws
        // ClassCastException.
        DeltaContentMessage content = (DeltaContentMessage) message.getContent();
        TextView tvContent = view.findViewById(R.id.tv_favorites_detail_content);
        // Delta stays null when the content is null, and the text view is then left unchanged.
        Delta delta = null;
        if (content != null) {
            delta = content.getDelta();
        }
        // Arguments are the target text view, the body text size converted to pixels, the screen
        // width, a key lookup that returns -1 for every key, and the image tap callback.
        DeltaParser deltaParser = new DeltaParser(tvContent,
                (int) tvContent.getContext().getResources().getDimension(R.dimen.qf_dimen_delta_body),
                RongUtils.getScreenWidth(), key -> -1,(String path) -> {
            try{
                Intent intent = new Intent(view.getContext(), SingleImagePreviewByUrlActivity.class);
                // NEW_TASK lets startActivity run even when the view's context is not an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(CommonConstant.ConversationConst.URL,path);
                view.getContext().startActivity(intent);
            }catch (Exception e){
                SLog.e("Teams-Log",TAG,"图片预览失败");
            }
            // Returns 1 whether or not the preview started.
            return 1;
        });
        // The source message is given to the parser before deltaToSpan builds the spans below.
        deltaParser.setLinkMessage(message);
        if (delta != null) tvContent.setText(deltaParser.deltaToSpan(delta));

    }

    @Override
    public void onItemClick(View view, UIFavoritesInfo data) {

    }

    @Override
    public void onItemLongClick(View view, UIFavoritesInfo data) {

    }
}
