/*
 * Builds, in code, a padded vertical form with a place name field, latitude and longitude fields
 * and a send button, and returns the values to the screen that started it. createApp fills the
 * point fields once from lastKnownLocation. The send button runs sendResult, which reads the
 * fields through parse, sets RESULT_OK with the three EXTRA_ values and finishes.
 * CombineLocationPlugin reads those extras back by the same keys.
 */
package io.rong.imkit.feature.location;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import cn.rongcloud.BaseActivity;

import io.rong.imkit.R;

import java.util.Locale;

/**
 * Picking the location to send. The map is the host's: this screen shows the place name and the
 * point (taken from the device's last known location when allowed) for the user to check or
 * change, and gives them back to the plugin that opened it.
 */
public class AMapLocationActivity3D extends BaseActivity {

    /**
     * Result extra keys; CombineLocationPlugin reads them with getDoubleExtra and getStringExtra,
     * so both ends must use the same names.
     */
    public static final String EXTRA_LAT = "lat";
    public static final String EXTRA_LNG = "lng";
    public static final String EXTRA_POI = "poi";

    private EditText poiInput;
    private EditText latInput;
    private EditText lngInput;

    @Override
    protected void createApp(@Nullable Bundle savedInstanceState) {
        super.createApp(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels: on a screen of density 2.0 the padding is 32 px on each side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding);
        poiInput = new EditText(this);
        poiInput.setHint(R.string.rc_plugin_location);
        latInput = new EditText(this);
        // Signed decimal input, so southern or western points such as -33.868800 can be typed.
        latInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                | InputType.TYPE_NUMBER_FLAG_SIGNED);
        lngInput = new EditText(this);
        lngInput.setInputType(latInput.getInputType());
        Location last = lastKnownLocation();
        // Locale.US keeps the decimal separator a '.', which parse needs; with no known location
        // both fields start as 0.000000.
        latInput.setText(String.format(Locale.US, "%.6f", last == null ? 0d : last.getLatitude()));
        lngInput.setText(String.format(Locale.US, "%.6f", last == null ? 0d : last.getLongitude()));
        Button send = new Button(this);
        send.setText(R.string.rce_send);
        send.setOnClickListener(v -> sendResult());
        root.addView(poiInput);
        root.addView(latInput);
        root.addView(lngInput);
        root.addView(send);
        setContentView(root);
    }

    @Override
    public void onCreateActionBar(ActionBar actionBar) {
        super.onCreateActionBar(actionBar);
        actionBar.setTitle(R.string.rc_plugin_location_message);
    }

    /**
     * Gives the first non-null cached fix of the enabled providers, in the order getProviders
     * lists them. It returns null without fine or coarse permission, without a location service,
     * when no provider has a fix, or on a SecurityException. No new fix is requested, so the point
     * may be old.
     */
    private Location lastKnownLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        try {
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) {
                    return location;
                }
            }
        } catch (SecurityException e) {
            return null;
        }
        return null;
    }

    private void sendResult() {
        // Values are read only at click time; text that does not parse becomes 0.
        double lat = parse(latInput.getText().toString());
        double lng = parse(lngInput.getText().toString());
        String poi = poiInput.getText().toString().trim();
        // A blank name is replaced by the point itself, e.g. lat 31.230416 and lng 121.473701 give
        // "31.230416, 121.473701".
        if (TextUtils.isEmpty(poi)) {
            poi = String.format(Locale.US, "%.6f, %.6f", lat, lng);
        }
        Intent data = new Intent();
        data.putExtra(EXTRA_LAT, lat);
        data.putExtra(EXTRA_LNG, lng);
        data.putExtra(EXTRA_POI, poi);
        // CombineLocationPlugin sends nothing unless the result is RESULT_OK and the intent is
        // present.
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Trims first; "", "-" or "1,5" throw NumberFormatException and give 0. "NaN" parses to a NaN
     * value, which is not caught here.
     */
    private static double parse(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return 0d;
        }
    }
}
