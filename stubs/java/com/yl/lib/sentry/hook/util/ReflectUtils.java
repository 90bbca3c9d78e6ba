// Stand-in for PrivacySentry's com.yl.lib.sentry.hook.util.ReflectUtils (not served): calls a method by name.
package com.yl.lib.sentry.hook.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectUtils {

    public static final class Utils {
        private Utils() {
        }

        /**
         * Calls the method with this name and parameter types, declared by the object's class or a superclass
         * (also when not public). Returns its result, or null when there is no such method or it throws.
         */
        public static Object invokeMethod(Object obj, String methodName, Class<?>[] parameterTypes, Object[] args) {
            for (Class<?> type = obj.getClass(); type != null; type = type.getSuperclass()) {
                Method method;
                try {
                    method = type.getDeclaredMethod(methodName, parameterTypes);
                } catch (NoSuchMethodException e) {
                    continue;
                }
                try {
                    method.setAccessible(true);
                    return method.invoke(obj, args);
                } catch (IllegalAccessException | InvocationTargetException | RuntimeException e) {
                    return null;
                }
            }
            return null;
        }
    }
}
