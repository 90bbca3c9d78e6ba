package io.rong.imkit.event.uievent;

/**
 * Something a view model asks its page to do or show (scroll, toast, loading …); pages observe these through
 * LiveData and act on the kinds they know.
 */
public interface PageEvent {
}
