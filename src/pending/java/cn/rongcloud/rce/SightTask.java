/*
 * Startup task for short-video support that registers a new RceSightExtensionModule with
 * ProviderConfig once the base ITask initialization has run.
 */
package cn.rongcloud.rce;

import android.app.Application;

import cn.rongcloud.rce.kit.module.RceSightExtensionModule;
import cn.rongcloud.rce.kit.provider.ProviderConfig;
import io.rong.imkit.rcelib.ITask;
import io.rong.imkit.rcelib.TaskDispatcher;
/**
 * 短视频初始化
 */
public class SightTask extends ITask {

  @Override
  protected void onInit(Application context, TaskDispatcher dispatcher) {
    super.onInit(context, dispatcher);
    ProviderConfig.setSightExtensionModule(new RceSightExtensionModule());
  }
}
