package cn.rongcloud.searchx.common;

/**
 * A page that gives the title the host's action bar shows while it is on top.
 */
public interface ActionBarTitleProvider {
    String getTitle();
}
