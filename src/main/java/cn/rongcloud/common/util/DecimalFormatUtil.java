/*
 * Rounds numbers to at most two decimal places by formatting them with the ICU pattern "#.##" and
 * parsing the text back into a double. A single shared instance is handed out through getInstance.
 */
package cn.rongcloud.common.util;

import android.icu.text.DecimalFormat;
import android.icu.text.DecimalFormatSymbols;

import java.util.Locale;

public class DecimalFormatUtil {


    private DecimalFormatUtil() {
    }

    /**
     * The holder class is initialised on the first getInstance call, so the instance is created
     * lazily, and the JVM's class initialisation makes that creation thread-safe.
     */
    private static class SingletonHolder {
        static DecimalFormatUtil sInstance = new DecimalFormatUtil();
    }

    public static DecimalFormatUtil getInstance() {
        return SingletonHolder.sInstance;
    }

    /**
     * Only 0 to 100 inclusive is accepted; any other value throws IllegalArgumentException. An int
     * has no fraction, so 42 formats to "42" and comes back as 42.0.
     */
    public double intToDecimal(int num) {
        double percentage = 0d;
        if (num >= 0 && num <= 100) {
            DecimalFormat decimalFormat = new DecimalFormat("#.##");
            percentage = Double.parseDouble(decimalFormat.format(num));

        } else {
            throw new IllegalArgumentException("数值转为百分比值时，输入值必须在0到100范围内");
        }

        return percentage;
    }

    public double twoDecimal(double num) {
        // US symbols force '.' as the decimal separator, which Double.parseDouble requires; for
        // example, 3.14159 formats to "3.14" and parses to 3.14.
        DecimalFormat decimalFormat = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
        return  Double.parseDouble(decimalFormat.format(num));
    }
}
