/*
 * Helpers for the NUI SDK: turning a numeric error code into a localized display string, and
 * making sure a directory exists. A static table, filled once when the class loads and only read
 * afterwards, maps each known code to a string resource. Codes missing from the table fall back to
 * a generic unknown-error text, still shown with their number through the display format. All
 * members are static and the private constructor blocks instances.
 */
package com.brivario.microapplication.ai;

import android.content.Context;
import android.util.SparseIntArray;

import com.brivario.microapplication.R;

import java.io.File;

/**
 * NUI SDK 工具：错误码翻译、目录创建。
 * <p>
 * 通过静态查找表将数字错误码映射为 string.xml 资源，支持国际化。
 */
final class AiRecordNuiHelper {

    /**
     * Int-to-int map that avoids boxing keys and values; 0 is the lookup default, and since no
     * Android resource id is 0, it marks an unmapped code.
     */
    private static final SparseIntArray CODE_TO_RES = new SparseIntArray();

    static {
        // Each entry pairs a code with the string resource named after the same number; supporting
        // a new code needs both its string resource and a line here, or it shows the unknown text.
        CODE_TO_RES.put(240999, R.string.rce_nui_error_240999);
        CODE_TO_RES.put(240001, R.string.rce_nui_error_240001);
        CODE_TO_RES.put(240002, R.string.rce_nui_error_240002);
        CODE_TO_RES.put(240003, R.string.rce_nui_error_240003);
        CODE_TO_RES.put(240004, R.string.rce_nui_error_240004);
        CODE_TO_RES.put(240005, R.string.rce_nui_error_240005);
        CODE_TO_RES.put(240006, R.string.rce_nui_error_240006);
        CODE_TO_RES.put(240007, R.string.rce_nui_error_240007);
        CODE_TO_RES.put(240008, R.string.rce_nui_error_240008);
        CODE_TO_RES.put(240009, R.string.rce_nui_error_240009);
        CODE_TO_RES.put(240010, R.string.rce_nui_error_240010);
        CODE_TO_RES.put(240011, R.string.rce_nui_error_240011);
        CODE_TO_RES.put(240012, R.string.rce_nui_error_240012);
        CODE_TO_RES.put(240013, R.string.rce_nui_error_240013);
        CODE_TO_RES.put(240014, R.string.rce_nui_error_240014);
        CODE_TO_RES.put(240015, R.string.rce_nui_error_240015);
        CODE_TO_RES.put(240020, R.string.rce_nui_error_240020);
        CODE_TO_RES.put(240021, R.string.rce_nui_error_240021);
        CODE_TO_RES.put(240022, R.string.rce_nui_error_240022);
        CODE_TO_RES.put(240030, R.string.rce_nui_error_240030);
        CODE_TO_RES.put(240031, R.string.rce_nui_error_240031);
        CODE_TO_RES.put(240032, R.string.rce_nui_error_240032);
        CODE_TO_RES.put(240033, R.string.rce_nui_error_240033);
        CODE_TO_RES.put(240040, R.string.rce_nui_error_240040);
        CODE_TO_RES.put(240041, R.string.rce_nui_error_240041);
        CODE_TO_RES.put(240042, R.string.rce_nui_error_240042);
        CODE_TO_RES.put(240043, R.string.rce_nui_error_240043);
        CODE_TO_RES.put(240044, R.string.rce_nui_error_240044);
        CODE_TO_RES.put(240045, R.string.rce_nui_error_240045);
        CODE_TO_RES.put(240046, R.string.rce_nui_error_240046);
        CODE_TO_RES.put(240050, R.string.rce_nui_error_240050);
        CODE_TO_RES.put(240051, R.string.rce_nui_error_240051);
        CODE_TO_RES.put(240052, R.string.rce_nui_error_240052);
        CODE_TO_RES.put(240060, R.string.rce_nui_error_240060);
        CODE_TO_RES.put(240061, R.string.rce_nui_error_240061);
        CODE_TO_RES.put(240062, R.string.rce_nui_error_240062);
        CODE_TO_RES.put(240063, R.string.rce_nui_error_240063);
        CODE_TO_RES.put(240064, R.string.rce_nui_error_240064);
        CODE_TO_RES.put(240065, R.string.rce_nui_error_240065);
        CODE_TO_RES.put(240066, R.string.rce_nui_error_240066);
        CODE_TO_RES.put(240067, R.string.rce_nui_error_240067);
        CODE_TO_RES.put(240068, R.string.rce_nui_error_240068);
        CODE_TO_RES.put(240069, R.string.rce_nui_error_240069);
        CODE_TO_RES.put(240070, R.string.rce_nui_error_240070);
        CODE_TO_RES.put(240071, R.string.rce_nui_error_240071);
        CODE_TO_RES.put(240072, R.string.rce_nui_error_240072);
        CODE_TO_RES.put(240073, R.string.rce_nui_error_240073);
        CODE_TO_RES.put(240074, R.string.rce_nui_error_240074);
        CODE_TO_RES.put(240075, R.string.rce_nui_error_240075);
        CODE_TO_RES.put(240080, R.string.rce_nui_error_240080);
        CODE_TO_RES.put(240081, R.string.rce_nui_error_240081);
        CODE_TO_RES.put(240082, R.string.rce_nui_error_240082);
        CODE_TO_RES.put(240083, R.string.rce_nui_error_240083);
        CODE_TO_RES.put(240084, R.string.rce_nui_error_240084);
        CODE_TO_RES.put(240085, R.string.rce_nui_error_240085);
        CODE_TO_RES.put(240086, R.string.rce_nui_error_240086);
        CODE_TO_RES.put(240087, R.string.rce_nui_error_240087);
        CODE_TO_RES.put(240090, R.string.rce_nui_error_240090);
        CODE_TO_RES.put(240091, R.string.rce_nui_error_240091);
        CODE_TO_RES.put(240092, R.string.rce_nui_error_240092);
        CODE_TO_RES.put(240093, R.string.rce_nui_error_240093);
        CODE_TO_RES.put(240094, R.string.rce_nui_error_240094);
        CODE_TO_RES.put(240095, R.string.rce_nui_error_240095);
        CODE_TO_RES.put(240100, R.string.rce_nui_error_240100);
        CODE_TO_RES.put(240101, R.string.rce_nui_error_240101);
    }

    private AiRecordNuiHelper() {
    }

    /**
     * mkdirs also creates any missing parent directories; an existing path, file or directory, is
     * left as is, and a failed creation is not reported to the caller.
     */
    static void createDir(String path) {
        File file = new File(path);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    static String getMsgWithErrorCode(Context ctx, int errorCode) {
        // Unmapped codes get 0 and use the unknown message. Example: 240001 uses
        // rce_nui_error_240001, while an unlisted code such as 1 uses rce_nui_error_unknown.
        int resId = CODE_TO_RES.get(errorCode, 0);
        String msg = (resId != 0)
                ? ctx.getString(resId)
                : ctx.getString(R.string.rce_nui_error_unknown);
        // The display resource is a format string, filled with the numeric code as the first
        // argument and the chosen message as the second.
        return ctx.getString(R.string.rce_nui_error_display, errorCode, msg);
    }
}
