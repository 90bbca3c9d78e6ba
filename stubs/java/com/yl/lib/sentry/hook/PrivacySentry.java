// Stand-in for PrivacySentry's com.yl.lib.sentry.hook.PrivacySentry (not served): records the privacy-relevant
// calls that the app's own proxies report, only in the ways the builder asks for (log and/or a result file that
// is handed to the callback after the watch time). Nothing is recorded before init or when both are off.
package com.yl.lib.sentry.hook;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PrivacySentry {

    private static final String TAG = "PrivacySentry";

    public static final class Privacy {
        public static final Privacy INSTANCE = new Privacy();

        private Application mApplication;
        private PrivacySentryBuilder mBuilder;
        private File mResultFile;
        private boolean mReportScheduled;

        private Privacy() {
        }

        public synchronized void init(Application application, PrivacySentryBuilder builder) {
            mApplication = application;
            mBuilder = builder != null ? builder : new PrivacySentryBuilder();
            mResultFile = null;
            mReportScheduled = false;
        }

        /**
         * Records one call: the function name and what it did.
         */
        public synchronized void record(String funName, String msg) {
            if (mBuilder == null || mApplication == null) {
                return;
            }
            if (mBuilder.debug) {
                Log.i(TAG, funName + ": " + msg);
            }
            if (!mBuilder.enableFileResult) {
                return;
            }
            if (mResultFile == null) {
                File dir = new File(mApplication.getFilesDir(), "privacy");
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    return;
                }
                mResultFile = new File(dir, mBuilder.resultFileName + ".txt");
            }
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
            try (Writer out = new FileWriter(mResultFile, true)) {
                out.write(time + "\t" + funName + "\t" + msg + "\n");
            } catch (IOException e) {
                Log.w(TAG, "cannot write " + mResultFile, e);
                return;
            }
            if (!mReportScheduled && mBuilder.resultCallBack != null) {
                mReportScheduled = true;
                final PrivacyResultCallBack callBack = mBuilder.resultCallBack;
                final String path = mResultFile.getAbsolutePath();
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    synchronized (Privacy.this) {
                        mReportScheduled = false;
                    }
                    callBack.onResultCallBack(path);
                }, mBuilder.watchTime);
            }
        }
    }
}
