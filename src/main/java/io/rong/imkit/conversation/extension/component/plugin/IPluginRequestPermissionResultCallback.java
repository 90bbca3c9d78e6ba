package io.rong.imkit.conversation.extension.component.plugin;

import androidx.fragment.app.Fragment;

import io.rong.imkit.conversation.extension.RongExtension;

/** A plugin that asked for permissions through the extension gets the answer here. */
public interface IPluginRequestPermissionResultCallback {
    /** True when the plugin handled the answer. */
    boolean onRequestPermissionResult(Fragment fragment, RongExtension extension, int requestCode,
                                      String[] permissions, int[] grantResults);
}
