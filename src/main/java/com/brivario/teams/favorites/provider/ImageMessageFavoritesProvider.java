/*
 * Shows a favorited still image in the detail screen. It uses the same layout as the GIF provider.
 * bindView loads the message's remote URI through GlideKitImageEngine into the FavDetailImageView.
 * Item taps and long presses are no-ops.
 */
package com.brivario.teams.favorites.provider;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivario.teams.R;
import com.brivario.teams.favorites.UIFavoritesInfo;
import com.brivario.teams.favorites.widget.FavDetailImageView;

import io.rong.imkit.GlideKitImageEngine;
import io.rong.imlib.model.Message;
import io.rong.message.ImageMessage;

public class ImageMessageFavoritesProvider extends SimpleFavoritesDetailProvider {

    public ImageMessageFavoritesProvider(Context c) {
    }

    @Override
    public View newView(Context context, ViewGroup viewGroup) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(R.layout.rce_favorites_detail_image_message, null);
    }

    @Override
    public void bindView(View view, UIFavoritesInfo data) {
        FavDetailImageView ivImage = view.findViewById(R.id.rce_image);
        // Scale type is configured before the load starts.
        ivImage.setMinimumScaleType(2);
        Message message = data.getMessage();
        // Cast assumes ImageMessage content; any other type throws ClassCastException.
        ImageMessage content = (ImageMessage) message.getContent();
        // The remote URI is loaded, not a local thumbnail or cached path.
        Uri mediaUrl = content.getRemoteUri();
        GlideKitImageEngine.getInstance().loadImage(view.getContext(), mediaUrl, ivImage);
    }

    @Override
    public void onItemClick(View view, UIFavoritesInfo data) {

    }

    @Override
    public void onItemLongClick(View view, UIFavoritesInfo data) {

    }
}
