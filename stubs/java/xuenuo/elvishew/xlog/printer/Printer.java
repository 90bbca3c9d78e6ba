// Stand-in for xuenuo.elvishew.xlog.printer.Printer, a relocated copy of xlog's Printer: hands on to the served
// com.elvishew.xlog.printer.Printer.
package xuenuo.elvishew.xlog.printer;

public interface Printer extends com.elvishew.xlog.printer.Printer {
}
