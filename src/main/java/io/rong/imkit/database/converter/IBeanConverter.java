/*
 * Converts between a bean and its string form; by default the bean is written out as JSON with
 * Gson.
 */
package io.rong.imkit.database.converter;

import com.google.gson.Gson;

public interface IBeanConverter<T> {
    T toBean(String str);

    default String toStr(T t) {
        return new Gson().toJson(t);
    }

}
