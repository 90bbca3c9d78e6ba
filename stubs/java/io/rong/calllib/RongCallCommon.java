/*
 * Stands in for the IM SDK's call engine (not served): the call kinds. The stand-in has no media device; these
 * only describe a call.
 */
package io.rong.calllib;

public class RongCallCommon {

    private RongCallCommon() {
    }

    public enum CallMediaType {
        AUDIO(0), VIDEO(1);

        private final int value;

        CallMediaType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum CallEngineType {
        ENGINE_TYPE_RONG
    }

    public enum CallUserType {
        NORMAL, OBSERVER
    }
}
