// Stand-in for xuenuo.elvishew.xlog.printer.file.naming.DateFileNameGenerator, a relocated copy of xlog's: the
// served com.elvishew.xlog.printer.file.naming.DateFileNameGenerator (one log file per day).
package xuenuo.elvishew.xlog.printer.file.naming;

public class DateFileNameGenerator extends com.elvishew.xlog.printer.file.naming.DateFileNameGenerator {
}
