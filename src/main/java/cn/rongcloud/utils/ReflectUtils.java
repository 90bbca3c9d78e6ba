/*
 * Reads a named field by reflection, walking up the class chain from the target's runtime class.
 */
package cn.rongcloud.utils;

import java.lang.reflect.Field;

/**
 * 反射读取控件的内部字段。
 */
public class ReflectUtils {

    /**
     * 从对象的类及其父类中查找并读取字段，找不到或读取失败时返回 null。
     */
    public static Object getViewInnerField(Object target, String fieldName) {
        if (target == null || fieldName == null) {
            return null;
        }
        Class<?> clazz = target.getClass();
        while (clazz != null) {
            try {
                Field field = clazz.getDeclaredField(fieldName);
                // Needed for private fields; without it field.get throws IllegalAccessException.
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                // The field is not declared at this level, so the superclass is tried next; the
                // loop ends with null after Object.
                clazz = clazz.getSuperclass();
            } catch (IllegalAccessException e) {
                return null;
            }
        }
        return null;
    }
}
