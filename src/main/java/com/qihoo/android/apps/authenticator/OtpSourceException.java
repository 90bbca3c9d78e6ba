package com.qihoo.android.apps.authenticator;

/**
 * Class representing the exception thrown when the OtpSource has encountered problems collecting
 * the information required to generate an OTP code.
 */
public class OtpSourceException extends Exception {
  /**
   * <p>描述: Creates a new OtpSourceException exception with the given error message.</p>
   *
   * 参数：{@code message}异常的消息
   */
  public OtpSourceException(String message) {
    super(message);
  }

  /**
   * <p>描述: Creates a new OtpSourceException exception with the given error message.</p>
   *
   * @param message exception message
   * @param cause reason for exception
   */
  public OtpSourceException(String message, Throwable cause) {
    // Keeps the underlying failure as the cause so callers can unwrap it. The one-argument form
    // leaves the cause unset.
    super(message, cause);
  }
}
