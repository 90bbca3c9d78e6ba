/*
 * Extends the sight extension module so that, after the parent's initialization with the app key,
 * a custom sight message item provider is also registered as a message template.
 */
package cn.rongcloud.rce.kit.module;

import cn.rongcloud.rce.kit.provider.RceSightMessageItemProvider;

import io.rong.imkit.RongIM;
import io.rong.sight.SightExtensionModule;

public class RceSightExtensionModule extends SightExtensionModule {
    @Override
    public void onInit(String appKey) {
        super.onInit(appKey);
        RongIM.registerMessageTemplate(new RceSightMessageItemProvider());
    }
}
