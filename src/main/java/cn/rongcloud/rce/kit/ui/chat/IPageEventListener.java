package cn.rongcloud.rce.kit.ui.chat;

import io.rong.imkit.event.uievent.PageEvent;

/**
 * An interface for the page event listener
 */
public interface IPageEventListener {
    /**
     * Called with each page event the listener is registered for.
     */
    void onReceiveEvent(PageEvent pageEvent);
}
