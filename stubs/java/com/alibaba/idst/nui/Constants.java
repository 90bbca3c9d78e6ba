// Stand-in for the speech SDK's com.alibaba.idst.nui.Constants (nui, not served): the event, state and level kinds.
package com.alibaba.idst.nui;

public final class Constants {

    private Constants() {
    }

    /**
     * Events of a transcription dialog.
     */
    public enum NuiEvent {
        EVENT_TRANSCRIBER_STARTED,
        EVENT_SENTENCE_START,
        EVENT_ASR_PARTIAL_RESULT,
        EVENT_SENTENCE_END,
        EVENT_TRANSCRIBER_COMPLETE,
        EVENT_ASR_ERROR,
        EVENT_MIC_ERROR
    }

    /**
     * What the engine wants done with audio capture.
     */
    public enum AudioState {
        STATE_OPEN,
        STATE_PAUSE,
        STATE_CLOSE
    }

    /**
     * Voiceprint events; this stand-in has no voiceprint recognition and sends none.
     */
    public enum NuiVprEvent {
    }

    public enum LogLevel {
        LOG_LEVEL_VERBOSE,
        LOG_LEVEL_DEBUG,
        LOG_LEVEL_INFO,
        LOG_LEVEL_WARNING,
        LOG_LEVEL_ERROR,
        LOG_LEVEL_NONE;

        /**
         * 0 for verbose up to 5 for none.
         */
        public static int toInt(LogLevel level) {
            return level.ordinal();
        }
    }

    /**
     * How speech is cut into sentences: TYPE_P2T transcribes everything from start to stop.
     */
    public enum VadMode {
        TYPE_P2T
    }
}
