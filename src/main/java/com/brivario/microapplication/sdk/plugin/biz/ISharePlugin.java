/*
 * Share plugin contract that takes a link, title, description and image URL and reports the
 * outcome through a callback.
 */
package com.brivario.microapplication.sdk.plugin.biz;

import com.brivario.microapplication.sdk.plugin.IPlugin;
import com.brivario.microapplication.sdk.plugin.IPluginCallback;

public interface ISharePlugin extends IPlugin {
     void nativeShare(String url,String title,String desc,String imageUrl, IPluginCallback iPluginCallback);
}
