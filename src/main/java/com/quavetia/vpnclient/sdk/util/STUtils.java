package com.quavetia.vpnclient.sdk.util;

import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Small helpers of the SDK.
 */
public class STUtils {

    /** Log files are named by their day, as the log's date file naming gives them. */
    private static final String LOG_FILE_DATE = "yyyy-MM-dd";

    private STUtils() {
    }

    public static boolean isMainThreadOfLooper() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** A JSON object as a map; an empty map for anything else. */
    public static Map<String, Object> jsonToMap(String json) {
        try {
            Map<String, Object> map = new Gson().fromJson(json, new TypeToken<Map<String, Object>>() {
            }.getType());
            return map == null ? new HashMap<>() : map;
        } catch (RuntimeException e) {
            return new HashMap<>();
        }
    }

    /** The time (ms) of a log file named by its day ("yyyy-MM-dd…"); 0 when the name is no date. */
    public static long dateStringToTimestamp(String name) {
        if (name == null || name.length() < LOG_FILE_DATE.length()) {
            return 0;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat(LOG_FILE_DATE, Locale.US);
            format.setLenient(false);
            return format.parse(name.substring(0, LOG_FILE_DATE.length())).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * The names ordered by their times, oldest first (selection sort; names and times are paired by
     * index). The lists given are left unchanged.
     */
    public static ArrayList<String> selectSort(ArrayList<Long> times, ArrayList<String> names) {
        ArrayList<Long> t = new ArrayList<>(times);
        ArrayList<String> n = new ArrayList<>(names);
        int size = Math.min(t.size(), n.size());
        for (int i = 0; i < size - 1; i++) {
            int min = i;
            for (int j = i + 1; j < size; j++) {
                if (t.get(j) < t.get(min)) {
                    min = j;
                }
            }
            if (min != i) {
                Long time = t.get(i);
                t.set(i, t.get(min));
                t.set(min, time);
                String name = n.get(i);
                n.set(i, n.get(min));
                n.set(min, name);
            }
        }
        return new ArrayList<>(n.subList(0, size));
    }
}
