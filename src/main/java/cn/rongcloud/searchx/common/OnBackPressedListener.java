package cn.rongcloud.searchx.common;

/**
 * A fragment that may handle going back itself. Each method returns true when it consumed the
 * event, so the host does nothing more.
 */
public interface OnBackPressedListener {
    /**
     * The system back key was pressed.
     */
    boolean onBackPressed();

    /**
     * The back icon of the action bar was tapped.
     */
    boolean onBackClick();
}
