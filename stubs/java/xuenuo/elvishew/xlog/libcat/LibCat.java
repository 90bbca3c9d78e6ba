// Stand-in for xuenuo.elvishew.xlog.libcat.LibCat, a relocated copy of xlog's LibCat: LibCat sends the
// android.util.Log output of libraries to a printer, which needs its build plugin to rewrite those calls. That
// plugin is not part of this build, so the configuration is kept and library logs stay in logcat.
package xuenuo.elvishew.xlog.libcat;

import xuenuo.elvishew.xlog.printer.Printer;

public final class LibCat {

    private static volatile boolean sEnabled;
    private static volatile Printer sPrinter;

    private LibCat() {
    }

    /**
     * @param enabled whether library logs are to be sent on
     * @param printer where they are to go
     */
    public static void config(boolean enabled, Printer printer) {
        sEnabled = enabled;
        sPrinter = printer;
    }
}
