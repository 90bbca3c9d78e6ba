// Stand-in for xuenuo.elvishew.xlog.LogConfiguration, a relocated copy of xlog's: holds a served
// com.elvishew.xlog.LogConfiguration built from the same options.
package xuenuo.elvishew.xlog;

import com.elvishew.xlog.interceptor.Interceptor;

public class LogConfiguration {

    final com.elvishew.xlog.LogConfiguration configuration;

    private LogConfiguration(com.elvishew.xlog.LogConfiguration configuration) {
        this.configuration = configuration;
    }

    public static class Builder {
        private final com.elvishew.xlog.LogConfiguration.Builder mBuilder =
                new com.elvishew.xlog.LogConfiguration.Builder();

        /**
         * The lowest level printed (android.util.Log levels; Integer.MIN_VALUE for all).
         */
        public Builder logLevel(int logLevel) {
            mBuilder.logLevel(logLevel);
            return this;
        }

        public Builder tag(String tag) {
            mBuilder.tag(tag);
            return this;
        }

        public Builder addInterceptor(Interceptor interceptor) {
            mBuilder.addInterceptor(interceptor);
            return this;
        }

        public LogConfiguration build() {
            return new LogConfiguration(mBuilder.build());
        }
    }
}
