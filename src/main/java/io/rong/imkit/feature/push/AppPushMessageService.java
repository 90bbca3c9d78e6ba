/*
 * Push data-message service built on the push library's compatible callback service;
 * processMessage adds nothing and passes each context and message on to the parent.
 */
package io.rong.imkit.feature.push;

import android.content.Context;

import com.heytap.msp.push.mode.DataMessage;
import com.heytap.msp.push.service.CompatibleDataMessageCallbackService;

public class AppPushMessageService extends CompatibleDataMessageCallbackService {
  @Override
  public void processMessage(final Context context, final DataMessage dataMessage) {
    super.processMessage(context, dataMessage);
  }
}
