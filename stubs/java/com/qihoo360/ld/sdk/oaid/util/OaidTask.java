// Stand-in for the 360 device id SDK's com.qihoo360.ld.sdk.oaid.util.OaidTask (not served): a task whose failure
// goes to onError instead of the thread.
package com.qihoo360.ld.sdk.oaid.util;

public abstract class OaidTask implements Runnable {

    public abstract void execute() throws Throwable;

    public void onError(Throwable e) {
        OaidLogger.logError("OaidTask", "task failed", e);
    }

    @Override
    public final void run() {
        try {
            execute();
        } catch (Throwable e) {
            onError(e);
        }
    }
}
