/*
 * A singleton that implements PreInflateHelper.ILayoutInflater. The async path inflates through an
 * AsyncLayoutInflater built on first use with the themed application context, and it reports only
 * through the callback. The sync path uses LayoutInflater and returns the view directly.
 */
package cn.rongcloud.common.async.preload;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.appcompat.view.ContextThemeWrapper;

import cn.rongcloud.BaseApplication;

public class DefaultLayoutInflater implements PreInflateHelper.ILayoutInflater {

  private AsyncLayoutInflater mInflater;

  private DefaultLayoutInflater() {}

  public static DefaultLayoutInflater get() {
    return InstanceHolder.sInstance;
  }

  @Override
  public void asyncInflateView(
      ViewGroup parent,
      @LayoutRes int layoutId,
      final PreInflateHelper.InflateCallback callback) {
    if (mInflater == null) {
      mInflater =
          new AsyncLayoutInflater(
              new ContextThemeWrapper(
                  BaseApplication.getContext(), BaseApplication.getContext().getTheme()));
    }
    // A layout id of 0 counts as no layout, so onInflateError runs in place of an inflate.
    if (layoutId != 0) {
      mInflater.inflate(
          layoutId,
          parent,
          (view, resId, parent1) -> {
            if (callback != null) {
              callback.onInflateFinished(resId, view);
            }
          });
    } else if (callback != null) {
      callback.onInflateError();
    }
  }

  @Override
  public View inflateView(ViewGroup viewGroup, @LayoutRes int layoutId) {
    // attachToRoot is false in both branches, so the parent only supplies layout params and the
    // caller must add the view. With no parent, the application context is used instead.
    if (viewGroup != null) {
      return LayoutInflater.from(viewGroup.getContext()).inflate(layoutId, viewGroup, false);
    } else {
      return LayoutInflater.from(BaseApplication.getContext()).inflate(layoutId, null, false);
    }
  }

  private static final class InstanceHolder {
    static final DefaultLayoutInflater sInstance = new DefaultLayoutInflater();
  }
}
