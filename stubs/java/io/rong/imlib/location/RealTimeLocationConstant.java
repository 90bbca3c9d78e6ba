/*
 * Stands in for the IM client SDK (not served): result codes of live location sharing.
 */
package io.rong.imlib.location;

public class RealTimeLocationConstant {

    private RealTimeLocationConstant() {
    }

    public enum RealTimeLocationErrorCode {
        RC_REAL_TIME_LOCATION_NOT_INIT(-1),
        RC_REAL_TIME_LOCATION_SUCCESS(0);

        private final int value;

        RealTimeLocationErrorCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
