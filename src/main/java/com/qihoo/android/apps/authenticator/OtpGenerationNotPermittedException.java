package com.qihoo.android.apps.authenticator;

/** 
 * 这个类表示一个OtpSourceException的子类，当不允许产生一次性口令时抛出这个异常。 
 */
public class OtpGenerationNotPermittedException extends OtpSourceException{

	/**
	 * <p>
	 * 描述: 创建一个新OtpGenerationNotPermittedException异常.
	 * </p>
	 * 
	 * @param message 异常的消息
	 * 
	 */
	public OtpGenerationNotPermittedException(String message) {
		// Keeps only the message. No cause is recorded.
		super(message);
	}
		
}
