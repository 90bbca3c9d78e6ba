package io.rong.imkit.rcelib.config.model;

/**
 * "ldap_login" section of /configuration/all. No caller reads its fields.
 */
public class LDAPLogin {


}
