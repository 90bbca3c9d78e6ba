// Stand-in for xuenuo.elvishew.xlog.printer.AndroidPrinter, a relocated copy of xlog's AndroidPrinter: the served
// com.elvishew.xlog.printer.AndroidPrinter (prints through android.util.Log).
package xuenuo.elvishew.xlog.printer;

public class AndroidPrinter extends com.elvishew.xlog.printer.AndroidPrinter implements Printer {
}
