/*
 * Adds the location entry to the conversation's "+" board. onClick opens AMapLocationActivity3D
 * through the extension, passing this plugin so the result reaches onActivityResult, and then
 * collapses the board. onActivityResult packs the returned latitude, longitude and place name into
 * JSON and builds a LocationMessage from its UTF-8 bytes. It sends that message to the
 * conversation bound in LocationManager3D, so bindConversation must have run first, or the pick is
 * dropped.
 */
package io.rong.imkit.feature.location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import io.rong.common.RLog;
import io.rong.imkit.IMCenter;
import io.rong.imkit.R;
import io.rong.imkit.conversation.extension.RongExtension;
import io.rong.imkit.conversation.extension.component.plugin.IPluginModule;
import io.rong.imkit.conversation.extension.component.plugin.IPluginRequestPermissionResultCallback;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.location.message.LocationMessage;
import io.rong.imlib.model.Message;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * The "+" board's location entry: the location screen gives back a point (latitude, longitude and
 * a place name), which is sent to the conversation on screen as a location message.
 */
public class CombineLocationPlugin implements IPluginModule, IPluginRequestPermissionResultCallback {

    /** The code the location screen answers with. */
    protected static final int REQUEST_LOCATION = 1;

    @Override
    public Drawable obtainDrawable(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.rc_ext_plugin_location);
    }

    @Override
    public String obtainTitle(Context context) {
        return context.getString(R.string.rc_plugin_location);
    }

    @Override
    public void onClick(Fragment currentFragment, RongExtension extension, int index) {
        // The intent needs the fragment's activity, so a detached fragment opens nothing.
        if (currentFragment == null || !currentFragment.isAdded()) {
            return;
        }
        Intent intent = new Intent(currentFragment.getActivity(), AMapLocationActivity3D.class);
        extension.startActivityForPluginResult(intent, REQUEST_LOCATION, this);
        extension.collapseExtension();
    }

    @Override
    public boolean onRequestPermissionResult(Fragment fragment, RongExtension extension, int requestCode,
                                             String[] permissions, int[] grantResults) {
        // The plugin requests no permissions; the location screen only checks the ones already
        // granted.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Skips other request codes, a screen closed without RESULT_OK (such as back) and a
        // missing intent.
        if (requestCode != REQUEST_LOCATION || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        LocationManager3D manager = LocationManager3D.getInstance();
        if (manager.getConversationType() == null || manager.getTargetId() == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            // The 0 defaults apply only if an extra is absent; the location screen always puts all
            // three.
            json.put("latitude", data.getDoubleExtra(AMapLocationActivity3D.EXTRA_LAT, 0));
            json.put("longitude", data.getDoubleExtra(AMapLocationActivity3D.EXTRA_LNG, 0));
            json.put("poi", data.getStringExtra(AMapLocationActivity3D.EXTRA_POI));
            // UTF-8 is stated explicitly so non-ASCII place names are encoded the same on every
            // device.
            LocationMessage location = new LocationMessage(json.toString().getBytes(StandardCharsets.UTF_8));
            Message message = Message.obtain(manager.getTargetId(), manager.getConversationType(), location);
            // Sent with no push texts and no callback, so a failed send is not reported here.
            IMCenter.getInstance().sendMessage(message, null, null, (IRongCallback.ISendMessageCallback) null);
        } catch (JSONException e) {
            // JSONObject.put throws for NaN or infinite doubles, for example when "NaN" was typed
            // as the latitude; the location is then logged and not sent.
            RLog.e("CombineLocationPlugin", "can't build the location message", e);
        }
    }
}
