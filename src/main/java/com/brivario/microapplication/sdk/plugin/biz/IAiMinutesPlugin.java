/*
 * AI minutes operations the JS bridge can request: recording with page parameters, querying the
 * record status, and fetching today's meeting schedule, each answered through a callback.
 */
package com.brivario.microapplication.sdk.plugin.biz;

import com.brivario.microapplication.sdk.plugin.IPlugin;
import com.brivario.microapplication.sdk.plugin.IPluginCallback;

public interface IAiMinutesPlugin extends IPlugin {

    void aiRecordMinutes(Object params, IPluginCallback callback);

    void aiRecordStatus(IPluginCallback callback);

    void scheduleMeetingData(IPluginCallback callback);
}
