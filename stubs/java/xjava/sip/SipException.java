// Stand-in for xjava.sip.SipException (the SIP stack's exception, not served).
package xjava.sip;

public class SipException extends Exception {

    public SipException(String message) {
        super(message);
    }

    public SipException(String message, Throwable cause) {
        super(message, cause);
    }
}
