/*
 * Plugin contract for VpnApi; adds no methods beyond IPlugin's.
 */
package com.brivario.microapplication.business.api.biz.plugin;

import com.brivario.microapplication.sdk.plugin.IPlugin;

public interface IVpnPlugin extends IPlugin {

}
