package io.rong.imkit.conversation.extension.component.moreaction;

/** Told when the selection action bar appears (messages are being selected) and goes away. */
public interface OnMoreActionStateListener {
    void onShownMoreActionLayout();

    void onHiddenMoreActionLayout();
}
