// Stand-in for xuenuo.elvishew.xlog.flattener.ClassicFlattener, a relocated copy of xlog's: the served
// com.elvishew.xlog.flattener.ClassicFlattener (time, level, tag and message on one line).
package xuenuo.elvishew.xlog.flattener;

public class ClassicFlattener extends com.elvishew.xlog.flattener.ClassicFlattener {
}
