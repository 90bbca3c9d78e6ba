package io.rong.imkit.widget;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;

/** An image view that loads its picture from an address, showing a default picture meanwhile or without one. */
public class AsyncImageView extends AppCompatImageView {

    public AsyncImageView(Context context) {
        super(context);
    }

    public AsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AsyncImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Shows the picture at the address (URL, file path or Uri), or the default picture. */
    public void setAvatar(Object source, int defaultResId) {
        if (source == null || source.toString().isEmpty()) {
            setImageResource(defaultResId);
            return;
        }
        Glide.with(getContext()).load(source).placeholder(defaultResId).error(defaultResId).into(this);
    }

    /** Rounds the corners of the shown picture by radius pixels. */
    public void setCornerRadius(final int radius) {
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        setClipToOutline(radius > 0);
    }
}
