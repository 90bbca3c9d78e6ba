/*
 * Pairs an event carrying a plain type string with an enum whose value field holds the string for
 * each of its three types.
 */
package com.brivario.microapplication.sdk;

public class MicroAppEvent {
    public static class SaftyPwdSetSucEvent {
        public String type;

        public SaftyPwdSetSucEvent(String type) {
            this.type = type;
        }
    }

    public enum SaftyPwdSetSucType {
        SET("set"), EDIT("edit"), VPNPWSUC("vpnPwSuc");

        public final String value;

        SaftyPwdSetSucType(String v) {
            this.value = v;
        }
    }
}
