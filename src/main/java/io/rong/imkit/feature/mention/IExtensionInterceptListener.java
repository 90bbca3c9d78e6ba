/*
 * Callback given a message on a send-toggle click, answering with a boolean.
 */
package io.rong.imkit.feature.mention;

import io.rong.imlib.model.Message;

public interface IExtensionInterceptListener {
    boolean onInterceptSendToggleClick(Message message);
}
