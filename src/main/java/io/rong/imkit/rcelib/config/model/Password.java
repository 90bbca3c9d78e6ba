/*
 * Password policy: the default security level, whether forgot-password is available, the allowed
 * length range, the required number of character types, per-type switches for letters, digits and
 * symbols, and the allowed symbol set. Fields marked with @SerializedName read snake_case keys.
 * word, number and symbol have no annotation, so Gson matches them by the naming policy in use,
 * which is the field name under the default. Missing ints read 0 and a missing symbolScope reads
 * null, so validators should check for 0 and null before using a limit.
 */
package io.rong.imkit.rcelib.config.model;

import com.google.gson.annotations.SerializedName;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 密码策略，包含密码复杂度
 */
public class Password {
    /**
     * Two constants, 0 and 2, named for turning forced password change on and off; no field in
     * this class holds them, so callers compare them with a value read elsewhere.
     */
    public static final int ENABLE_FORCE_CHANGE = 0;
    public static final int DISABLE_FORCE_CHANGE = 2;
    /**
     * 密码安全级别{@link PasswordSecurityLevel}
     */
    @SerializedName("default_password_security_level")
    private int defaultPasswordSecurityLevel;
    /**
     * 是否启用忘记密码,0启用，1不启用
     */
    @SerializedName("forgot_enable")
    private boolean forgotEnable;
    /**
     * 密码长度验证使用，最小值
     */
    @SerializedName("minimum_length")
    private int minimumLength;
    /**
     * 密码长度验证使用，最大值
     */
    @SerializedName("max_length")
    private int maxLength;
    /**
     * 密码安全级别
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PasswordSecurityLevel {
    }
    /**
     * 密码复杂度最低级别-字母、数字、符号已各种组合
     * 密码复杂度中级别-必须是数字和字母组合
     * 密码复杂度最高级别—必须是数字、字母、符号三种组合
     */
    @SerializedName("min_char_type_count")
    private int minCharTypeCount;
    /**
     * 0,1,2  1表示启用，0表示不启用   必须包含字母，大写（A,B,C）小写(a,b,c)
     */
    private int word;
    /**
     * 0,1,2  1表示启用，0表示不启用  是否必须包含数字
     */
    private int number;
    /**
     * 0,1,2  1表示启用，0表示不启用  是否必须包含符号
     */
    private int symbol;
    /**
     * 所包含的符号，由后台返回 格式：/$
     */
    @SerializedName("symbol_scope")
    private String symbolScope;

    public int getDefaultPasswordSecurityLevel() {
        return defaultPasswordSecurityLevel;
    }

    public void setDefaultPasswordSecurityLevel(int defaultPasswordSecurityLevel) {
        this.defaultPasswordSecurityLevel = defaultPasswordSecurityLevel;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public int getSymbol() {
        return symbol;
    }

    public void setSymbol(int symbol) {
        this.symbol = symbol;
    }

    public boolean isForgotEnable() {
        return forgotEnable;
    }

    public void setForgotEnable(boolean forgotEnable) {
        this.forgotEnable = forgotEnable;
    }

    /**
     * Returns how many character types a password must mix; 0 when the key is missing.
     */
    public int getMinCharTypeCount() {
        return minCharTypeCount;
    }

    public void setMinCharTypeCount(int minCharTypeCount) {
        this.minCharTypeCount = minCharTypeCount;
    }

    /**
     * Returns the letter switch as a raw int; per its field note, 1 means required and 0 means
     * not.
     */
    public int getWord() {
        return word;
    }

    public void setWord(int word) {
        this.word = word;
    }

    /**
     * Null when the key is missing; otherwise a plain string of allowed symbol characters.
     */
    public String getSymbolScope() {
        return symbolScope;
    }

    public void setSymbolScope(String symbolScope) {
        this.symbolScope = symbolScope;
    }

    /**
     * Together with getMaxLength this gives the allowed length range; when both are absent both
     * read 0.
     */
    public int getMinimumLength() {
        return minimumLength;
    }

    public void setMinimumLength(int minimumLength) {
        this.minimumLength = minimumLength;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }
}
