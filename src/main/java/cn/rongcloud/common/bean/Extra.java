/*
 * A serializable pair of a request URL and an untyped custom payload.
 */
package cn.rongcloud.common.bean;

import java.io.Serializable;

public class Extra implements Serializable {
  public String requestUrl;
  public Object bizCustomize;
}
