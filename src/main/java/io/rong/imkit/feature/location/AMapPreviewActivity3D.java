/*
 * Shows the LocationMessage passed in the "location" extra as two text lines, the place name and
 * the point with six decimals, in a padded vertical layout built in code. createApp builds the
 * layout and keeps it in locationView. onPostCreate sets it as the content again when it is no
 * longer attached. Without the extra, both lines stay empty.
 */
package io.rong.imkit.feature.location;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cn.rongcloud.BaseActivity;

import io.rong.imkit.R;
import io.rong.message.LocationMessage;

import java.util.Locale;

/**
 * Shows a sent location (extra "location", the LocationMessage): its place name and point. The
 * map is the host's.
 */
public class AMapPreviewActivity3D extends BaseActivity {

    public static final String EXTRA_LOCATION = "location";

    private LinearLayout locationView;

    @Override
    protected void createApp(@Nullable Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        locationView = new LinearLayout(this);
        locationView.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        locationView.setPadding(padding, padding, padding, padding);
        // Null when the screen was started without the extra; the two empty views are still added.
        LocationMessage location = getIntent().getParcelableExtra(EXTRA_LOCATION);
        TextView poi = new TextView(this);
        TextView point = new TextView(this);
        if (location != null) {
            poi.setText(location.getPoi());
            point.setText(String.format(Locale.US, "%.6f, %.6f", location.getLat(), location.getLng()));
        }
        locationView.addView(poi);
        locationView.addView(point);
        setContentView(locationView);
    }

    /** A subclass may have put its own layout in; the location is shown all the same. */
    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A null parent means a later setContentView replaced the layout; putting locationView
        // back drops that other content.
        if (locationView != null && locationView.getParent() == null) {
            setContentView(locationView);
        }
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        actionBar.setTitle(R.string.rc_ext_plugin_location);
    }
}
