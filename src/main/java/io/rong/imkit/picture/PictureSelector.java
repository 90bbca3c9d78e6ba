package io.rong.imkit.picture;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import io.rong.imkit.picture.entity.LocalMedia;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Opens the picture and video picker for a screen and reads what was picked: the picker answers the screen's
 * onActivityResult with the chosen media under {@link #EXTRA_RESULT_MEDIA}.
 */
public final class PictureSelector {

    /** The chosen media (an ArrayList of LocalMedia) in the picker's answer. */
    public static final String EXTRA_RESULT_MEDIA = "extra_result_media";

    private final WeakReference<Activity> activity;
    private final WeakReference<Fragment> fragment;

    private PictureSelector(Activity activity, Fragment fragment) {
        this.activity = new WeakReference<>(activity);
        this.fragment = new WeakReference<>(fragment);
    }

    public static PictureSelector create(Activity activity) {
        return new PictureSelector(activity, null);
    }

    public static PictureSelector create(Fragment fragment) {
        return new PictureSelector(fragment.getActivity(), fragment);
    }

    /** chooseMode: PictureMimeType.ofAll, ofImage or ofVideo. */
    public PictureSelectionModel openGallery(int chooseMode) {
        return new PictureSelectionModel(this, chooseMode);
    }

    /** The media chosen in the picker's answer (empty when there is none). */
    @SuppressWarnings("unchecked")
    public static List<LocalMedia> obtainMultipleResult(Intent data) {
        if (data != null) {
            Serializable result = data.getSerializableExtra(EXTRA_RESULT_MEDIA);
            if (result instanceof List) {
                return (List<LocalMedia>) result;
            }
        }
        return new ArrayList<>();
    }

    Activity getActivity() {
        return activity.get();
    }

    Fragment getFragment() {
        return fragment.get();
    }
}
