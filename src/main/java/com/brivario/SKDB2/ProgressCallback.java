package com.brivario.SKDB2;

/**
 * Progress callback interface for long-running operations
 * 进度回调接口，用于长时间运行操作的进度报告
 */
public interface ProgressCallback {
    /**
     * Called when progress is updated
     * @param progress Progress value
     * @param message Progress message
     */
    void onProgress(int progress, String message);
}
