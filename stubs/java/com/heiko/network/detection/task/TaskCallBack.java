// Stand-in for the network detection library's com.heiko.network.detection.task.TaskCallBack (not served).
package com.heiko.network.detection.task;

public interface TaskCallBack {

    /**
     * One more line of the report.
     */
    void onUpdated(String log);

    /**
     * The report is complete and was saved to this file.
     */
    void onFinish(String outPath);

    void onFailed(Exception e);
}
