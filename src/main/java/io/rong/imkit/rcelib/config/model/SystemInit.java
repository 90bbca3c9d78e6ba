package io.rong.imkit.rcelib.config.model;

/**
 * "system" section of /configuration/all. No caller reads its fields.
 */
public class SystemInit {


}
