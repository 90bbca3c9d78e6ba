package io.rong.imkit.conversation.messgelist.provider;

/**
 * What was tapped in a message row, as handed to the list's IViewProviderListener. Providers of
 * the app add their own negative types (re-edit a recalled text, refresh a row).
 */
public final class MessageClickType {
    public static final int CONTENT_CLICK = 1;
    public static final int CONTENT_LONG_CLICK = 2;
    public static final int USER_PORTRAIT_CLICK = 3;
    public static final int USER_PORTRAIT_LONG_CLICK = 4;
    public static final int WARNING_CLICK = 5;
    public static final int READ_RECEIPT_CLICK = 6;
    public static final int EDIT_CLICK = 7;
    /** The app's recall row: put the recalled text back into the input. */
    public static final int REEDIT_CLICK = -8;
    /** A row asks to be drawn again (its content's state changed). */
    public static final int REFRESH_ITEM = -11;

    private MessageClickType() {
    }
}
