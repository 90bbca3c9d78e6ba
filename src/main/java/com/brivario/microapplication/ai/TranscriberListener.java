package com.brivario.microapplication.ai;

/**
 * Every callback must be implemented except onAudioRmsChanged. It has an empty default body, so
 * implementers override it only when they want the audio level.
 */
public interface TranscriberListener {
    /**
     * 录音启动确认
     */
    void onRecordStartAck();

    /**
     * 录音完成
     */
    void onTranscriberComplete();

    /**
     * 录音暂停
     *
     * @param ack 确认信息
     */
    void onSessionPaused(String ack);

    /**
     * 录音恢复
     *
     * @param taskId 任务ID
     * @param ack    确认信息
     */
    void onTranscriberResume(String taskId, String ack);

    /**
     * 录音开始
     *
     * @param taskId 任务ID
     * @param ack    确认信息
     */
    void onTranscriberStarted(String taskId, String ack);

    /**
     * 部分转录结果
     *
     * @param text 转录文本
     */
    void onPartialResult(String text);

    /**
     * 句子开始
     *
     * @param text 转录文本
     */
    void onSentenceBegin(String text);

    /**
     * 句子结束
     *
     * @param text 转录文本
     */
    void onSentenceEnd(String text);

    /**
     * 会话完成
     *
     * @param ack 确认信息
     */
    void onSessionFinished(String ack);

    /**
     * 错误信息
     *
     * @param errorCode 错误码
     * @param message   错误信息
     */
    void onError(int errorCode, String message);

    /**
     * 状态变化
     *
     * @param message 状态信息
     */
    void onStateChanged(String message);

    /**
     * 音频RMS（均方根）值回调
     *
     * @param db 音频RMS值
     */
    default void onAudioRmsChanged(float db) {

    }
}
