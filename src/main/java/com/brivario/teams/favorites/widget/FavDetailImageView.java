package com.brivario.teams.favorites.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * The picture on a favorite's detail page. It keeps the picture's proportions (its height follows
 * the width it is given); setMinimumScaleType picks how the picture fills the view, with the
 * constants of the large-image viewers: 1 centre inside (whole picture shown), 2 centre crop (view
 * filled), 3 custom, 4 start.
 */
public class FavDetailImageView extends AppCompatImageView {

    public static final int SCALE_TYPE_CENTER_INSIDE = 1;
    public static final int SCALE_TYPE_CENTER_CROP = 2;
    public static final int SCALE_TYPE_CUSTOM = 3;
    public static final int SCALE_TYPE_START = 4;

    public FavDetailImageView(Context context) {
        this(context, null);
    }

    public FavDetailImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FavDetailImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setAdjustViewBounds(true);
    }

    public void setMinimumScaleType(int scaleType) {
        switch (scaleType) {
            case SCALE_TYPE_CENTER_CROP:
                setScaleType(ScaleType.CENTER_CROP);
                break;
            case SCALE_TYPE_CUSTOM:
                setScaleType(ScaleType.MATRIX);
                break;
            case SCALE_TYPE_START:
                setScaleType(ScaleType.FIT_START);
                break;
            case SCALE_TYPE_CENTER_INSIDE:
            default:
                setScaleType(ScaleType.FIT_CENTER);
                break;
        }
    }
}
