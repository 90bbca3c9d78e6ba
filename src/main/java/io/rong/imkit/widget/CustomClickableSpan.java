package io.rong.imkit.widget;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import androidx.annotation.NonNull;

import io.rong.imkit.utils.RouteUtils;

/** A mentioned member's name in a message: tapping it opens the member's details. Drawn without underline. */
public class CustomClickableSpan extends ClickableSpan {

    private final String userId;

    public CustomClickableSpan(String userId) {
        this.userId = userId;
    }

    @Override
    public void onClick(@NonNull View widget) {
        RouteUtils.routeToUserDetailActivity(widget.getContext(), userId);
    }

    @Override
    public void updateDrawState(@NonNull TextPaint ds) {
        ds.setUnderlineText(false);
    }
}
