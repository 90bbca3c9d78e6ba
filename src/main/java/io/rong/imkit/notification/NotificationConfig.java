package io.rong.imkit.notification;

/** How received messages are told in the notification bar. */
public class NotificationConfig {

    private DefaultInterceptor interceptor = new DefaultInterceptor();

    public DefaultInterceptor getInterceptor() {
        return interceptor;
    }

    public void setInterceptor(DefaultInterceptor interceptor) {
        this.interceptor = interceptor == null ? new DefaultInterceptor() : interceptor;
    }
}
