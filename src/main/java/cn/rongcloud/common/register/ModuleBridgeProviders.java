/*
 * Process-wide registry where modules plug in an IRemindMeetingProvider under a module key, so
 * callers can fetch meetings without depending on that module. Registrations live in a
 * ConcurrentHashMap, so register, unregister, clear and lookups may come from different threads.
 * getTodayOfflineMeetings consults only the provider stored under MODULE_RCEKIT. Providers under
 * other keys are stored but are not queried by this class.
 */
package cn.rongcloud.common.register;

import cn.rongcloud.common.bean.RemindableMeeting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ModuleBridgeProviders {

    public static final String MODULE_RCEKIT = "rcekit";

    public static ModuleBridgeProviders getInstance() {
        return Holder.INSTANCE;
    }

    private final Map<String, IRemindMeetingProvider> PROVIDERS =
            new ConcurrentHashMap<>();

    private ModuleBridgeProviders() {
    }

    /**
     * A null module or provider is ignored; registering again under the same key replaces the
     * earlier provider.
     */
    public void register(String module, IRemindMeetingProvider provider) {
        if (module != null && provider != null) {
            PROVIDERS.put(module, provider);
        }
    }

    public void unregister(String module) {
        if (module != null) {
            PROVIDERS.remove(module);
        }
    }

    public void clear() {
        PROVIDERS.clear();
    }

    /**
     * Always returns a new list. It is empty when no rcekit provider is registered or when that
     * provider returns null or an empty list; otherwise it holds that provider's meetings.
     */
    public List<RemindableMeeting> getTodayOfflineMeetings() {
        List<RemindableMeeting> results = new ArrayList<>();
        if (PROVIDERS.containsKey(MODULE_RCEKIT)) {
            IRemindMeetingProvider rcekit = PROVIDERS.get(MODULE_RCEKIT);
            // Guards against the provider being unregistered by another thread between containsKey
            // and get.
            if (rcekit != null) {
                List<RemindableMeeting> meetings = rcekit.getTodayOfflineMeetings();
                if (meetings != null && !meetings.isEmpty()) {
                    results.addAll(meetings);
                }
            }
        }
        return results;
    }

    private static final class Holder {
        private static final ModuleBridgeProviders INSTANCE = new ModuleBridgeProviders();
    }
}
