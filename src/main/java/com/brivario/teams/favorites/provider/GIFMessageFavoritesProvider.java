/*
 * Shows a favorited GIF in the detail screen. newView inflates the shared image layout. bindView
 * has Glide decode the message's remote URI as an animated GIF into the FavDetailImageView. Item
 * taps and long presses are no-ops.
 */
package com.brivario.teams.favorites.provider;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.brivario.teams.R;
import com.brivario.teams.favorites.UIFavoritesInfo;
import com.brivario.teams.favorites.widget.FavDetailImageView;

import io.rong.imlib.model.Message;
import io.rong.message.GIFMessage;

public class GIFMessageFavoritesProvider extends SimpleFavoritesDetailProvider {

    public GIFMessageFavoritesProvider(Context c) {
    }

    @Override
    public View newView(Context context, ViewGroup viewGroup) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(R.layout.rce_favorites_detail_image_message, null);
    }

    @Override
    public void bindView(View view, UIFavoritesInfo data) {
        FavDetailImageView ivImage = view.findViewById(R.id.rce_image);
        // The minimum scale type is set before any image is loaded into the view.
        ivImage.setMinimumScaleType(2);
        Message message = data.getMessage();
        // Cast assumes GIFMessage content; other types throw ClassCastException.
        GIFMessage content = (GIFMessage) message.getContent();
        // The remote URI is used, so the GIF is always fetched from its server address rather than
        // a local file.
        Uri mediaUrl = content.getRemoteUri();
        // asGif makes Glide decode the resource as an animated GIF instead of a still bitmap.
        Glide.with(view.getContext()).asGif().load(mediaUrl).into(ivImage);
    }

    @Override
    public void onItemClick(View view, UIFavoritesInfo data) {

    }

    @Override
    public void onItemLongClick(View view, UIFavoritesInfo data) {

    }
}
