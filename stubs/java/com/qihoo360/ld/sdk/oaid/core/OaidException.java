// Stand-in for the 360 device id SDK's com.qihoo360.ld.sdk.oaid.core.OaidException (not served).
package com.qihoo360.ld.sdk.oaid.core;

public class OaidException extends Exception {

    public OaidException(String message) {
        super(message);
    }
}
