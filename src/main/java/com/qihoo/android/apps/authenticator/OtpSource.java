package com.qihoo.android.apps.authenticator;

import java.util.Collection;

/**
 * 在界面上显示的授权和生成授权码使用的信息
 */
public interface OtpSource {

    /**
     * 针对指定帐户计算对挑战值的响应。
     *
     * @param prompt 用户帐户名
     * @param challenge 挑战值
     * @return 响应值
     * @throws OtpSourceException 无法生成响应时抛出
     */
    String respondToChallenge(String prompt, String challenge)
            throws OtpSourceException;


    /**
     * 获取指定帐户的下一个验证码。
     *
     * @param user 用户帐户名
     * @return 可以显示给用户的验证码
     * @throws OtpSourceException 无法生成验证码时抛出
     */
    String getNextCode(String user) throws OtpSourceException;


    /**
     * 将所管理的帐户名加入到给定集合中。
     * @return 所管理的帐户数
     */
    int enumerateAccounts(Collection<String> accounts);


    /**
     * 返回用于计算TOTP时间步的计数器。
     */
    TotpCounter getTotpCounter();


    /**
     * 返回生成TOTP码所使用的时钟。
     */
    TotpClock getTotpClock();
}
