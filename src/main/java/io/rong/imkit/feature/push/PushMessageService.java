/*
 * Same pass-through as the compatible variant, but built on the library's plain
 * DataMessageCallbackService, whose processMessage gets each message unchanged.
 */
package io.rong.imkit.feature.push;

import android.content.Context;

import com.heytap.msp.push.mode.DataMessage;
import com.heytap.msp.push.service.DataMessageCallbackService;

public class PushMessageService extends DataMessageCallbackService {
  @Override
  public void processMessage(final Context context, final DataMessage dataMessage) {
    super.processMessage(context, dataMessage);
  }
}
