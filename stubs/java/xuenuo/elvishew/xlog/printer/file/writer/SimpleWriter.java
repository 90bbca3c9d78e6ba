// Stand-in for xuenuo.elvishew.xlog.printer.file.writer.SimpleWriter, a relocated copy of xlog's: the served
// com.elvishew.xlog.printer.file.writer.SimpleWriter (appends lines to the log file).
package xuenuo.elvishew.xlog.printer.file.writer;

public class SimpleWriter extends com.elvishew.xlog.printer.file.writer.SimpleWriter {
}
