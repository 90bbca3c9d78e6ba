/*
 * Stands in for the IM client SDK's event bus (not served). Its subscribers are found by name, not by annotation:
 * public one-argument methods onEvent (posting thread), onEventMainThread, onEventBackgroundThread and onEventAsync.
 * org.greenrobot.eventbus finds only @Subscribe methods, which these subscribers don't have, so the bus is its own.
 */
package io.rong.eventbus;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Delivers each event to the public one-argument onEvent methods of registered subscribers whose
 * parameter is the event's class, a superclass or an interface. Unlike the library, it posts no
 * NoSubscriberEvent when nothing matches and no SubscriberExceptionEvent when a subscriber throws;
 * it only logs.
 */
public class EventBus {

    private static final String TAG = "EventBus";
    private static volatile EventBus defaultInstance;

    private enum ThreadMode { POSTING, MAIN, BACKGROUND, ASYNC }

    private static final class Subscription {
        final Object subscriber;
        final Method method;
        final ThreadMode mode;

        Subscription(Object subscriber, Method method, ThreadMode mode) {
            this.subscriber = subscriber;
            this.method = method;
            this.mode = mode;
        }
    }

    private final Map<Class<?>, CopyOnWriteArrayList<Subscription>> subscriptionsByType = new ConcurrentHashMap<>();
    private final Map<Object, List<Class<?>>> typesBySubscriber = new ConcurrentHashMap<>();
    private final Map<Class<?>, Object> stickyEvents = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static EventBus getDefault() {
        if (defaultInstance == null) {
            synchronized (EventBus.class) {
                if (defaultInstance == null) {
                    defaultInstance = new EventBus();
                }
            }
        }
        return defaultInstance;
    }

    public synchronized void register(Object subscriber) {
        if (typesBySubscriber.containsKey(subscriber)) {
            throw new IllegalStateException("Subscriber " + subscriber.getClass() + " already registered");
        }
        List<Class<?>> types = new ArrayList<>();
        for (Method method : subscriber.getClass().getMethods()) {
            ThreadMode mode = modeOf(method);
            if (mode == null) {
                continue;
            }
            Class<?> type = method.getParameterTypes()[0];
            subscriptionsByType.computeIfAbsent(type, k -> new CopyOnWriteArrayList<>())
                    .add(new Subscription(subscriber, method, mode));
            types.add(type);
        }
        typesBySubscriber.put(subscriber, types);
    }

    public synchronized boolean isRegistered(Object subscriber) {
        return typesBySubscriber.containsKey(subscriber);
    }

    public synchronized void unregister(Object subscriber) {
        List<Class<?>> types = typesBySubscriber.remove(subscriber);
        if (types == null) {
            Log.w(TAG, "Subscriber to unregister was not registered before: " + subscriber.getClass());
            return;
        }
        for (Class<?> type : types) {
            List<Subscription> subscriptions = subscriptionsByType.get(type);
            if (subscriptions != null) {
                for (Subscription subscription : subscriptions) {
                    if (subscription.subscriber == subscriber) {
                        subscriptions.remove(subscription);
                    }
                }
            }
        }
    }

    public void post(Object event) {
        if (event == null) {
            return;
        }
        for (Class<?> type : typesOf(event.getClass())) {
            List<Subscription> subscriptions = subscriptionsByType.get(type);
            if (subscriptions == null) {
                continue;
            }
            for (Subscription subscription : subscriptions) {
                deliver(subscription, event);
            }
        }
    }

    /** Keeps the event as the last one of its type, then posts it. */
    public void postSticky(Object event) {
        // Nothing here reads the kept event back, while the library hands it to subscribers
        // registered through registerSticky and returns it from getStickyEvent.
        stickyEvents.put(event.getClass(), event);
        post(event);
    }

    private void deliver(final Subscription subscription, final Object event) {
        boolean onMain = Looper.myLooper() == Looper.getMainLooper();
        switch (subscription.mode) {
            case MAIN:
                if (onMain) {
                    invoke(subscription, event);
                } else {
                    mainHandler.post(() -> invoke(subscription, event));
                }
                break;
            case BACKGROUND:
                if (onMain) {
                    // Each background event is a separate pool task, so two may run at once or out
                    // of order; the library runs them one after another on one background thread.
                    executor.execute(() -> invoke(subscription, event));
                } else {
                    invoke(subscription, event);
                }
                break;
            case ASYNC:
                executor.execute(() -> invoke(subscription, event));
                break;
            default:
                invoke(subscription, event);
        }
    }

    private void invoke(Subscription subscription, Object event) {
        // a subscriber unregistered after the post was queued gets nothing
        if (!typesBySubscriber.containsKey(subscription.subscriber)) {
            return;
        }
        try {
            subscription.method.invoke(subscription.subscriber, event);
        } catch (InvocationTargetException e) {
            Log.e(TAG, "Could not dispatch event: " + event.getClass() + " to " + subscription.subscriber.getClass(),
                    e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Unexpected exception", e);
        }
    }

    private static ThreadMode modeOf(Method method) {
        if (method.getParameterTypes().length != 1 || !Modifier.isPublic(method.getModifiers())
                || Modifier.isStatic(method.getModifiers()) || method.isBridge() || method.isSynthetic()) {
            return null;
        }
        switch (method.getName()) {
            case "onEvent":
                return ThreadMode.POSTING;
            case "onEventMainThread":
                return ThreadMode.MAIN;
            case "onEventBackgroundThread":
                return ThreadMode.BACKGROUND;
            case "onEventAsync":
                return ThreadMode.ASYNC;
            default:
                return null;
        }
    }

    private static Set<Class<?>> typesOf(Class<?> eventClass) {
        Set<Class<?>> types = new LinkedHashSet<>();
        for (Class<?> c = eventClass; c != null; c = c.getSuperclass()) {
            types.add(c);
            addInterfaces(types, c.getInterfaces());
        }
        return types;
    }

    private static void addInterfaces(Set<Class<?>> types, Class<?>[] interfaces) {
        for (Class<?> i : interfaces) {
            if (types.add(i)) {
                addInterfaces(types, i.getInterfaces());
            }
        }
    }
}
