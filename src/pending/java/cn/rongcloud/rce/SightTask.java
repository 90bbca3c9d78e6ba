package cn.rongcloud.rce;

import android.content.Context;

import cn.rongcloud.rce.kit.module.RceSightExtensionModule;
import cn.rongcloud.rce.kit.provider.ProviderConfig;
import cn.rongcloud.rce.lib.ITask;
import cn.rongcloud.rce.lib.TaskDispatcher;

/**
 * 短视频初始化
 */
public class SightTask extends ITask {

  /**
   * Registers the short-video extension during task startup, after the base setup has run.
   */
  @Override
  protected void onInit(Context context, TaskDispatcher dispatcher) {
    super.onInit(context, dispatcher);
    ProviderConfig.setSightExtensionModule(new RceSightExtensionModule());
  }
}
