package io.rong.imkit.rcelib.config.model;

/**
 * "whiteboard" section of /configuration/all. No caller reads its fields.
 */
public class WhiteBoard {


}
