package io.rong.imkit.conversation.extension.component.moreaction;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.fragment.app.Fragment;

import io.rong.imkit.model.UiMessage;

/** One action of the bar shown while messages are being selected (forward, delete, …). */
public interface IClickActions {
    Drawable obtainDrawable(Context context);

    String obtainDrawableText(Context context);

    void onClick(Fragment curFragment);

    /** True when the action does not apply to the message. */
    boolean filter(UiMessage message);
}
