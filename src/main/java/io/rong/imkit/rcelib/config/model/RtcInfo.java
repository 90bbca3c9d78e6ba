package io.rong.imkit.rcelib.config.model;

/**
 * "rtc" section of /configuration/all. No caller reads its fields.
 */
public class RtcInfo {


}
