/*
 * Produces a stable, short device identifier and reports the app's version name, both through a
 * Context that setDeviceUuidFactory must store first. getDeviceUuid derives a name-based UUID from
 * ANDROID_ID, encodes it with shortID into a base-58 string, and saves it in private
 * SharedPreferences so later calls and launches return the saved value. The result is also cached
 * in a static field behind a class-level lock.
 */
package com.quavetia.vpnclient.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.UUID;

/**
 * 设备id
 */
public class DeviceUuidFactory {

    protected static final String PREFS_FILE = "snow_tech_device_id.xml";
    protected static final String PREFS_DEVICE_ID = "snow_tech_device_id";

    protected static String uuid;
    private static Context mContext;

    public static String getAppVersion() {
        String version = "";
        try {
            // Falls back to the empty string when the package lookup throws NameNotFoundException.
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            version = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    public static void setDeviceUuidFactory(Context context) {
        mContext = context;
    }

    /**
     * uuid  进行 base58 编码
     *
     * @param uuid
     * @return
     */
    public static String shortID(String uuid) {
        String alphabet = "123456789abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ";
        String base_alphabet = "0123456789abcdef";


        String id = "";
        uuid = uuid.replace("-", "");
        Integer length = uuid.length();
        ArrayList<Integer> source = new ArrayList<Integer>();

        for (int i = 0; i < length; i++) {
            // Each hex character becomes one digit from 0 to 15; a non-hex character makes
            // parseInt throw NumberFormatException.
            source.add(i, Integer.parseInt(uuid.substring(i, (i + 1)), 16));
        }


        Integer base_count = base_alphabet.length();
        Integer encoded_count = alphabet.length();
        Integer count = 0;
        Integer multiplier = 0;
        // Each pass long-divides the digit list by 58, writing quotient digits back into the front
        // of source and leaving the remainder in multiplier, which is prepended to id. E.g. "ff"
        // gives digits 15,15: 15*16+15=255, quotient 4, remainder 23 ('p'); the next pass leaves
        // remainder 4 and an empty quotient, so id is "5p" (4*58+23=255).
        do {
            count = 0;
            multiplier = 0;
            for (int i = 0; i < length; i++) {
                multiplier = (multiplier * base_count) + source.get(i);
                if (multiplier >= encoded_count) {
                    source.set(count, multiplier / encoded_count);
                    count += 1;
                    multiplier = (multiplier % encoded_count);
                } else if (count > 0) {
                    source.set(count, 0);
                    count += 1;
                }
            }
            id = alphabet.substring(multiplier, multiplier + 1) + id;

            length = count;
        } while (count != 0);

        return id;
    }

    /**
     * 设备id
     *
     * @return
     */
    public static String getDeviceUuid() {
        // Lock-free path once cached; the synchronized block re-checks so racing first calls
        // compute and store the value once.
        if (uuid != null) return uuid;
        synchronized (DeviceUuidFactory.class) {
            if (uuid == null) {
                final SharedPreferences prefs = mContext.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
                final String id = prefs.getString(PREFS_DEVICE_ID, null);
                // An identifier saved by an earlier run takes precedence, so the ID stays the same
                // even if ANDROID_ID later changes.
                if (id != null) {
                    uuid = id;
                } else {
                    final String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
                    UUID u = null;
                    try {
                        // One fixed ANDROID_ID value is swapped for a random UUID; otherwise the
                        // same ANDROID_ID always maps to the same name-based UUID.
                        u = ("9774d56d682e549c".equals(androidId) ? UUID.randomUUID() : UUID.nameUUIDFromBytes(androidId.getBytes("utf8")));
                    } catch (UnsupportedEncodingException e) {
                        throw new RuntimeException(e);
                    }
                    uuid = shortID(u.toString());
                    // commit writes synchronously, so the ID is stored before it is returned.
                    prefs.edit().putString(PREFS_DEVICE_ID, uuid).commit();
                }
            }
        }
        return uuid;
    }

}
