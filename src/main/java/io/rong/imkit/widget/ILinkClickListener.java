package io.rong.imkit.widget;

/** Told when a link in a text is tapped; returns true when it handled the link. */
public interface ILinkClickListener {
    boolean onLinkClick(String link);
}
