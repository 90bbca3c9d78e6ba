// Stand-in for xuenuo.elvishew.xlog.interceptor.BlacklistTagsFilterInterceptor, a relocated copy of xlog's: the
// served com.elvishew.xlog.interceptor.BlacklistTagsFilterInterceptor (drops logs with the given tags).
package xuenuo.elvishew.xlog.interceptor;

public class BlacklistTagsFilterInterceptor extends com.elvishew.xlog.interceptor.BlacklistTagsFilterInterceptor {

    public BlacklistTagsFilterInterceptor(String... blacklistTags) {
        super(blacklistTags);
    }
}
