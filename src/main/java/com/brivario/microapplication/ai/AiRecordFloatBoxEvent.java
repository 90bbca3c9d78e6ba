/*
 * Carries one int telling listeners whether the landscape float transcript box shows.
 */
package com.brivario.microapplication.ai;

/**
 * Ai灵记横屏转写盒是否显示的简单事件载体。
 */
public class AiRecordFloatBoxEvent {

    private int show;

    public AiRecordFloatBoxEvent(int show) {
        this.show = show;
    }

    public int getShow() {
        return show;
    }
}
