package io.rong.imkit.picture;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import io.rong.imkit.GlideKitImageEngine;

/** How the picker is to be opened; forResult opens it. */
public class PictureSelectionModel {

    static final String EXTRA_CHOOSE_MODE = "choose_mode";
    static final String EXTRA_MAX_SELECT_NUM = "max_select_num";
    static final String EXTRA_SPAN_COUNT = "span_count";
    static final String EXTRA_SHOW_GIF = "show_gif";
    static final String EXTRA_SELECTION_MODE = "selection_mode";
    static final String EXTRA_VIDEO_DURATION_LIMIT = "video_duration_limit";
    static final String EXTRA_ORIENTATION = "orientation";

    /** One item may be picked. */
    public static final int SINGLE = 1;
    /** Several items may be picked. */
    public static final int MULTIPLE = 2;

    /** The loader of the picker's thumbnails. */
    static GlideKitImageEngine imageEngine = GlideKitImageEngine.getInstance();

    private final PictureSelector selector;
    private final int chooseMode;
    private int maxSelectNum = 9;
    private int imageSpanCount = 4;
    private boolean isGif = true;
    private int selectionMode = MULTIPLE;
    private int videoDurationLimit;
    private int requestedOrientation = -1;

    PictureSelectionModel(PictureSelector selector, int chooseMode) {
        this.selector = selector;
        this.chooseMode = chooseMode;
    }

    public PictureSelectionModel loadImageEngine(GlideKitImageEngine engine) {
        if (engine != null) {
            imageEngine = engine;
        }
        return this;
    }

    /** The picker's screen orientation (ActivityInfo.SCREEN_ORIENTATION_...). */
    public PictureSelectionModel setRequestedOrientation(int orientation) {
        this.requestedOrientation = orientation;
        return this;
    }

    /** Videos longer than this many seconds cannot be picked (0: no limit). */
    public PictureSelectionModel videoDurationLimit(int seconds) {
        this.videoDurationLimit = seconds;
        return this;
    }

    /**
     * Whether the grid starts with a tile that takes a photo. This picker lists the phone's media only and
     * offers no such tile; callers take photos through their own camera action.
     */
    public PictureSelectionModel isCamera(boolean isCamera) {
        return this;
    }

    public PictureSelectionModel maxSelectNum(int maxSelectNum) {
        this.maxSelectNum = maxSelectNum;
        return this;
    }

    public PictureSelectionModel imageSpanCount(int imageSpanCount) {
        this.imageSpanCount = imageSpanCount;
        return this;
    }

    /** Whether GIFs are listed. */
    public PictureSelectionModel isGif(boolean isGif) {
        this.isGif = isGif;
        return this;
    }

    /** SINGLE or MULTIPLE. */
    public PictureSelectionModel selectionMode(int selectionMode) {
        this.selectionMode = selectionMode;
        return this;
    }

    /** Opens the picker; its answer comes to the screen's onActivityResult with this request code. */
    public void forResult(int requestCode) {
        Activity activity = selector.getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        Intent intent = new Intent(activity, PictureSelectorActivity.class);
        intent.putExtra(EXTRA_CHOOSE_MODE, chooseMode);
        intent.putExtra(EXTRA_MAX_SELECT_NUM, selectionMode == SINGLE ? 1 : Math.max(1, maxSelectNum));
        intent.putExtra(EXTRA_SPAN_COUNT, Math.max(1, imageSpanCount));
        intent.putExtra(EXTRA_SHOW_GIF, isGif);
        intent.putExtra(EXTRA_SELECTION_MODE, selectionMode);
        intent.putExtra(EXTRA_VIDEO_DURATION_LIMIT, videoDurationLimit);
        intent.putExtra(EXTRA_ORIENTATION, requestedOrientation);
        Fragment fragment = selector.getFragment();
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        } else {
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
