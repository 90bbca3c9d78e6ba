/*
 * Stands in for the IM client SDK (not served): shared enums. GetMessageDirection: FRONT pages to older
 * messages, BEHIND to newer ones.
 */
package io.rong.imlib;

public class RongCommonDefine {

    private RongCommonDefine() {
    }

    public enum GetMessageDirection {
        FRONT, BEHIND
    }
}
