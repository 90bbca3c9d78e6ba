/*
 * Glide image store for Markwon that loads each image destination as a Drawable. When the loaded
 * drawable is animated, such as a GIF, it is started as soon as it is ready.
 */
package com.brivario.teamslib.extension.markwon.image;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import io.noties.markwon.image.AsyncDrawable;
import io.noties.markwon.image.glide.GlideImagesPlugin;

/**
 * DefaultGlideStore 扩展支持GIF
 */
public class GifGlideStore  implements GlideImagesPlugin.GlideStore {

    @NonNull
    private final RequestManager mRequestManager;

    public GifGlideStore(@NonNull RequestManager mRequestManager) {
        this.mRequestManager = mRequestManager;
    }

    @NonNull
    @Override
    public RequestBuilder<Drawable> load(@NonNull final AsyncDrawable drawable) {
        final String destination = drawable.getDestination();
        // asDrawable keeps animated results as Drawables rather than a single Bitmap frame, so the
        // listener below can see an Animatable.
        return mRequestManager.asDrawable()
                .addListener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Returning false lets Glide go on to notify the target of the failure.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Started here because an animated drawable stays still until start is
                        // called; returning false still lets Glide hand the resource to the
                        // target.
                        if (resource instanceof Animatable) {
                            ((Animatable) resource).start();
                        }
                        return false;
                    }
                })
                .load(destination);
    }

    @Override
    public void cancel(@NonNull Target<?> target) {


    }
}
