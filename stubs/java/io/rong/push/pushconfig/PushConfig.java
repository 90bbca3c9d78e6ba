/*
 * Stands in for the IM client SDK's push part (not served): the push set-up: the push server's domain and the
 * channels enabled, encoded as a comma-separated list of channel names.
 */
package io.rong.push.pushconfig;

import android.text.TextUtils;

import io.rong.push.PushType;

import java.util.ArrayList;
import java.util.List;

public class PushConfig {

    private final String pushDomain;
    private final List<PushType> enabledPushTypes;

    public PushConfig(String pushDomain, List<PushType> enabledPushTypes) {
        this.pushDomain = pushDomain;
        this.enabledPushTypes = enabledPushTypes == null ? new ArrayList<>() : new ArrayList<>(enabledPushTypes);
    }

    public String getPushDomain() {
        return pushDomain;
    }

    public String getEncodedEnabledPushTypes() {
        List<String> names = new ArrayList<>();
        for (PushType type : enabledPushTypes) {
            names.add(type.getName());
        }
        return TextUtils.join(",", names);
    }

    public static PushConfig decode(String pushDomain, String encodedEnabledPushTypes) {
        List<PushType> types = new ArrayList<>();
        if (!TextUtils.isEmpty(encodedEnabledPushTypes)) {
            for (String name : encodedEnabledPushTypes.split(",")) {
                PushType type = PushType.getType(name.trim());
                if (type != null) {
                    types.add(type);
                }
            }
        }
        return new PushConfig(pushDomain, types);
    }

    /** The first channel enabled besides the IM connection's own, else RONG. */
    public PushType preferredType() {
        for (PushType type : enabledPushTypes) {
            if (type != PushType.RONG) {
                return type;
            }
        }
        return PushType.RONG;
    }
}
