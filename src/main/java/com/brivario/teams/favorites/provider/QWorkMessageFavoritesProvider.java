/*
 * Shows a favorited QWork session message as one line of text. newView inflates the shared text
 * layout. bindView writes the message's conversation digest into it. Item taps and long presses do
 * nothing.
 */
package com.brivario.teams.favorites.provider;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivario.teams.R;
import com.brivario.teams.favorites.UIFavoritesInfo;

import io.rong.imkit.message.QWorkSessionMessage;
import io.rong.imlib.model.Message;

public class QWorkMessageFavoritesProvider extends SimpleFavoritesDetailProvider {

    public QWorkMessageFavoritesProvider(Context c) {
    }

    @Override
    public View newView(Context context, ViewGroup viewGroup) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflates against the parent for layout params, but attachToRoot false leaves adding the
        // view to the caller.
        return inflater.inflate(R.layout.rce_favorites_detail_texet_message, viewGroup, false);
    }


    @Override
    public void bindView(View view, UIFavoritesInfo data) {
        Message message = data.getMessage();
        // Cast assumes QWorkSessionMessage content; other types throw ClassCastException.
        QWorkSessionMessage content = (QWorkSessionMessage) message.getContent();
        TextView tvContent = view.findViewById(R.id.tv_favorites_detail_content);
        // The digest text is built by the message using the view's context.
        tvContent.setText(content.conversationDigest(view.getContext()));
    }


    @Override
    public void onItemClick(View view, UIFavoritesInfo data) {

    }

    @Override
    public void onItemLongClick(View view, UIFavoritesInfo data) {

    }
}
