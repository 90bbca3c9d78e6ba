package com.brivario.microapplication.sdk.web.jsbridge.service;

public interface JavascriptCloseWindowListener {
    /**
     * Called before this window closes.
     *
     * @return Whether to let this window close.
     */
    boolean onClose();
}
