/*
 * Reports whether an ongoing phone call currently holds the microphone.
 */
package com.brivario.microapplication.ai;

/**
 * 麦克风是否被通话占用。
 */
public interface AiRecordCallGuard {
    boolean isMicOccupiedByCall();
}
