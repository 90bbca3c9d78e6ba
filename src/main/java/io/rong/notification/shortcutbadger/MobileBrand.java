/*
 * Holds device brand names as string constants. Letter case differs between entries, for example
 * "samsung" and "LENOVO", so exact comparisons depend on that case.
 */
package io.rong.notification.shortcutbadger;

public class MobileBrand {
    public static final String HUAWEI = "Huawei";
    public static final String MEIZU = "Meizu";
    public static final String XIAOMI = "Xiaomi";
    public static final String SONY = "Sony";
    public static final String OPPO = "OPPO";
    public static final String LENOVO = "LENOVO";
    public static final String ZTE = "ZTE";
    public static final String SAMSUNG = "samsung";
    public static final String HONOR = "Honor";
    public static final String VIVO = "vivo";
}
