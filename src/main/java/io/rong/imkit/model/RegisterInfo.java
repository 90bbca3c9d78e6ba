package io.rong.imkit.model;

/**
 * Reply of a visitor registration. No caller reads its fields.
 */
public class RegisterInfo {


}
