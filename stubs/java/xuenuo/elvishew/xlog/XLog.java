// Stand-in for xuenuo.elvishew.xlog.XLog, a relocated copy of xlog's XLog: hands on to the served
// com.elvishew.xlog.XLog.
package xuenuo.elvishew.xlog;

import com.elvishew.xlog.Logger;

import xuenuo.elvishew.xlog.printer.Printer;

public final class XLog {

    private XLog() {
    }

    public static void init(LogConfiguration config, Printer... printers) {
        com.elvishew.xlog.XLog.init(config.configuration, printers);
    }

    /**
     * A logger that prints only to the given printers.
     */
    public static Logger.Builder printers(Printer... printers) {
        return com.elvishew.xlog.XLog.printers(printers);
    }
}
