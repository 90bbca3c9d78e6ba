package io.rong.imkit.model.internal;

/**
 * Reply of the app version history. No caller reads its fields.
 */
public class HistoryVersionInfo {


}
