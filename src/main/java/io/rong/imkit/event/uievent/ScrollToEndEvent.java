package io.rong.imkit.event.uievent;

/** Scroll the message list to its newest message. */
public class ScrollToEndEvent implements PageEvent {
}
