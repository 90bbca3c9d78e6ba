/*
 * Shows a favorited link-preview message as plain linkified text. bindView puts the message text
 * into an AutoLinkTextView and installs a movement method that routes link taps. A tap goes first
 * to the app-wide ConversationClickListener. If that listener is absent or does not claim the
 * link, http and https links open in the in-app web activity. Item taps and long presses are
 * no-ops.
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
import io.rong.imkit.message.OGUrlParserContentMessage;
import io.rong.imkit.utils.RouteUtils;
import io.rong.imkit.widget.AutoLinkTextView;
import io.rong.imkit.widget.ILinkClickListener;
import io.rong.imkit.widget.LinkTextViewMovementMethod;

public class OgUrlMessageFavoritesProvider extends SimpleFavoritesDetailProvider {

    public OgUrlMessageFavoritesProvider(Context c) {
    }

    @Override
    public View newView(Context context, ViewGroup viewGroup) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(R.layout.rce_favorites_detail_texet_message, null);
    }

    @Override
    public void bindView(View v, UIFavoritesInfo data) {
        // Cast assumes OGUrlParserContentMessage content; other types throw ClassCastException.
        OGUrlParserContentMessage content = (OGUrlParserContentMessage) data.getMessage().getContent();
        AutoLinkTextView tvContent = v.findViewById(R.id.tv_favorites_detail_content);
        tvContent.setText(content.getContent());
        // The movement method makes link spans clickable and sends each tapped link string to
        // onLinkClick.
        tvContent.setMovementMethod(new LinkTextViewMovementMethod(new ILinkClickListener() {
            @Override
            public boolean onLinkClick(String s) {
                ConversationClickListener conversationClickListener = RongConfigCenter.conversationConfig().getConversationClickListener();
                // Stays false when no listener is configured.
                boolean isDealt = false;
                if (conversationClickListener != null) {
                    // The configured listener gets the first chance; returning true claims the
                    // link and skips the web route.
                    isDealt = conversationClickListener.onMessageLinkClick(v.getContext(), s, data.getMessage());
                }
                if (conversationClickListener != null && isDealt) {
                    return isDealt;
                } else {
                    String str = s.toLowerCase();
                    if (str.startsWith("http") || str.startsWith("https")) {
                        RouteUtils.routeToWebActivity(v.getContext(), s);
                        return true;
                    }
                }
                // Reached only when nothing handled the link, so this is always false.
                return isDealt;
            }
        }));
        // Underlines are removed after the text and movement method are in place.
        tvContent.stripUnderlines();
    }

    @Override
    public void onItemClick(View view, UIFavoritesInfo data) {

    }

    @Override
    public void onItemLongClick(View view, UIFavoritesInfo data) {

    }
}
