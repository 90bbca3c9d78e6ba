/*
 * Tags a result with one of three states (start, error or response) and an optional untyped
 * payload. Instances come from of, ofError or ofResponse, and withData sets the payload and
 * returns the same object so the calls chain.
 */
package cn.rongcloud.common.bean;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AsyncData {

  public static final int STATE_START = 1;
  public static final int STATE_ERROR = 2;
  public static final int STATE_RESPONSE = 3;
  public static final AsyncData START = AsyncData.of(STATE_START);
  public static final AsyncData ERROR = AsyncData.ofError();

  @Retention(RetentionPolicy.SOURCE)
  @IntDef({STATE_START, STATE_ERROR, STATE_RESPONSE})
  private @interface AsyncStateDef {}

  /** 请求状态 */
  private final @AsyncStateDef int mState;

  private Object mData;

  public AsyncData(@AsyncStateDef int state) {
    this.mState = state;
  }

  public static AsyncData of(@AsyncStateDef int state) {
    return new AsyncData(state);
  }

  public static AsyncData ofError() {
    return of(STATE_ERROR);
  }

  public static AsyncData ofResponse() {
    return of(STATE_RESPONSE);
  }

  public AsyncData withData(Object data) {
    mData = data;
    return this;
  }

  public @AsyncStateDef int getState() {
    return mState;
  }

  /**
   * Unchecked cast, so the caller picks T. A wrong choice fails with ClassCastException at the
   * caller's assignment, not here.
   */
  public <T> T getData() {
    return (T) mData;
  }
}
