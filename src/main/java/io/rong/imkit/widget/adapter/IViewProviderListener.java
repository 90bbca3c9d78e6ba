package io.rong.imkit.widget.adapter;

import android.view.View;

import org.json.JSONObject;

/**
 * Told by a row provider when a part of its row is clicked. clickType says which part (the providers use
 * their own negative codes); extra carries what the part adds, or null.
 */
public interface IViewProviderListener<T> {

    void onViewClick(int clickType, View view, T data, JSONObject extra);

    boolean onViewLongClick(int clickType, View view, T data);
}
