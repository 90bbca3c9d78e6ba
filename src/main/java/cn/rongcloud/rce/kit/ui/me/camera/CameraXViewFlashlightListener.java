/*
 * Callback for openFlashlight, run on the main thread with the requested torch state.
 */
package cn.rongcloud.rce.kit.ui.me.camera;

/**
 * 闪光灯模式，是否开启状态
 */
public interface CameraXViewFlashlightListener {
    void onIsOpen(boolean isOpen);
}
