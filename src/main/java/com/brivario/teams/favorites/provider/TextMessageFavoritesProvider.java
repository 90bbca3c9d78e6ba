/*
 * Shows a favorited text message in a link-aware text view. A tapped link goes first to the
 * conversation click listener set in the SDK configuration. If there is none, or it declines, http
 * links open in the in-app web screen. Taps and long taps on the item itself do nothing.
 */
package com.brivario.teams.favorites.provider;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivario.teams.R;
import com.brivario.teams.favorites.UIFavoritesInfo;

import io.rong.imkit.config.ConversationClickListener;
import io.rong.imkit.config.RongConfigCenter;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imkit.widget.AutoLinkTextView;
import io.rong.imkit.widget.ILinkClickListener;
import io.rong.imkit.widget.LinkTextViewMovementMethod;
import io.rong.message.TextMessage;

public class TextMessageFavoritesProvider extends SimpleFavoritesDetailProvider {
    /**
     * The context is not kept; the other methods get what they need from their arguments.
     */
    public TextMessageFavoritesProvider(Context context) {
    }

    @Override
    public View newView(Context context, ViewGroup group) {
        return LayoutInflater.from(context).inflate(R.layout.rce_favorites_detail_texet_message, null);
    }

    @Override
    public void bindView(View itemView, UIFavoritesInfo uiFavoritesInfo) {
        TextMessage textMessage = (TextMessage) uiFavoritesInfo.getMessage().getContent();
        AutoLinkTextView tvContent = itemView.findViewById(R.id.tv_favorites_detail_content);
        tvContent.setText(textMessage.getContent());
        //为使用ClickableSpan,设置按textview中的click事件
        tvContent.setMovementMethod(new LinkTextViewMovementMethod(new ILinkClickListener() {
            @Override
            public boolean onLinkClick(String link) {
                boolean result = false;
                ConversationClickListener conversationClickListener = RongConfigCenter.conversationConfig().getConversationClickListener();
                if (conversationClickListener != null) {
                    result = conversationClickListener.onMessageLinkClick(itemView.getContext(), link, uiFavoritesInfo.getMessage());
                }
                // Falls back when no listener is configured or it returned false. Any link whose
                // lower-case form starts with "http", which covers "https", goes to the web
                // screen; other schemes stay unhandled.
                if (conversationClickListener == null || !result) {
                    String lowerCaseLink = link.toLowerCase();
                    if (lowerCaseLink.startsWith("http") || lowerCaseLink.startsWith("https")) {
                        RouteUtils.routeToWebActivity(itemView.getContext(), link);
                        result = true;
                    }
                }
                return result;
            }
        }));
        // Runs after the text and movement method are set, and removes the underline from the link
        // spans.
        tvContent.stripUnderlines();
    }

    @Override
    public void onItemClick(View itemView, UIFavoritesInfo uiFavoritesInfo) {
    }

    @Override
    public void onItemLongClick(View itemView, UIFavoritesInfo uiFavoritesInfo) {

    }
}
