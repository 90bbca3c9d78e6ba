// Stand-in for xuenuo.elvishew.xlog.printer.file.FilePrinter, a relocated copy of xlog's FilePrinter: prints
// through a served com.elvishew.xlog.printer.file.FilePrinter built from the same options.
package xuenuo.elvishew.xlog.printer.file;

import com.elvishew.xlog.flattener.Flattener2;
import com.elvishew.xlog.printer.file.naming.FileNameGenerator;
import com.elvishew.xlog.printer.file.writer.Writer;

import xuenuo.elvishew.xlog.printer.Printer;

/**
 * Passes each log line to a wrapped xlog FilePrinter built from the folder, file-name generator,
 * flattener and writer given. Unlike xlog's builder, this one sets no backup or clean strategy, so
 * xlog's defaults apply.
 */
public class FilePrinter implements Printer {

    private final com.elvishew.xlog.printer.file.FilePrinter mPrinter;

    private FilePrinter(com.elvishew.xlog.printer.file.FilePrinter printer) {
        mPrinter = printer;
    }

    @Override
    public void println(int logLevel, String tag, String msg) {
        mPrinter.println(logLevel, tag, msg);
    }

    public static class Builder {
        private final com.elvishew.xlog.printer.file.FilePrinter.Builder mBuilder;

        /**
         * @param folderPath the folder the log files go in
         */
        public Builder(String folderPath) {
            mBuilder = new com.elvishew.xlog.printer.file.FilePrinter.Builder(folderPath);
        }

        public Builder fileNameGenerator(FileNameGenerator generator) {
            mBuilder.fileNameGenerator(generator);
            return this;
        }

        public Builder flattener(Flattener2 flattener) {
            mBuilder.flattener(flattener);
            return this;
        }

        public Builder writer(Writer writer) {
            mBuilder.writer(writer);
            return this;
        }

        public FilePrinter build() {
            return new FilePrinter(mBuilder.build());
        }
    }
}
