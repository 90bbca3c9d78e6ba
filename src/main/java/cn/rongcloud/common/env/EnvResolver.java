package cn.rongcloud.common.env;

import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.cache.TeamsShareDataManager;
import cn.rongcloud.common.net.service.IServerAddress;

/**
 * Decides which environment this process serves.
 *
 * Debuggable builds honor the persisted env choice ("envName" in the shared teams store);
 * other builds pin prod. The persisted value is normalized to the IServerAddress.EnvCode name
 * via one tolerant mapping.
 */
public final class EnvResolver {
    private static final String TAG = "EnvResolver";

    /**
     * Not wired anywhere; always false.
     */
    private static final boolean FORCE_ALLOW_ENV_SWITCH_IN_RELEASE = false;

    /** Shared-config key holding the persisted env code name. */
    public static final String ENV_NAME_KEY = "envName";

    /**
     * Static process-wide state. Before init() runs, initialized is false and effectiveEnv is
     * prod.
     */
    private static boolean debuggableBuild;
    private static boolean initialized;
    private static IServerAddress.EnvCode effectiveEnv = IServerAddress.EnvCode.prod;

    private EnvResolver() {
    }

    /**
     * Resolve the effective env at process start-up.
     */
    public static void init(boolean debuggable) {
        // Must be assigned before resolve(), which reads it through allowEnvSwitch().
        debuggableBuild = debuggable;
        effectiveEnv = resolve();
        // Set only after effectiveEnv is assigned, so isInitialized() never reports true with an
        // unresolved env.
        initialized = true;
        android.util.Log.i(TAG, "init debuggable=" + debuggableBuild
                + " allowSwitch=" + allowEnvSwitch() + " effectiveEnv=" + effectiveEnv.name());
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static boolean isDebuggableBuild() {
        return debuggableBuild;
    }

    /**
     * Env switching is allowed only on debuggable builds.
     */
    public static boolean allowEnvSwitch() {
        return debuggableBuild;
    }

    /** The effective (post-policy) serving env. */
    public static IServerAddress.EnvCode effectiveEnv() {
        return effectiveEnv;
    }

    public static boolean isProdEnv() {
        return effectiveEnv == IServerAddress.EnvCode.prod;
    }

    /** Display label for the effective env: its enum name. */
    public static String displayEnvName() {
        return effectiveEnv.name();
    }

    /**
     * Persist an env choice under ENV_NAME_KEY, always as the normalized enum name.
     */
    public static void persistEnv(IServerAddress.EnvCode env) {
        // Every read and write of ENV_NAME_KEY uses store 3. Using another id would split the
        // setting.
        TeamsShareDataManager.getInstance().put(ENV_NAME_KEY, env.name(), 3);
    }

    private static IServerAddress.EnvCode resolve() {
        if (!allowEnvSwitch()) {
            // the persisted choice is ignored, but a non-prod value is rewritten to prod.
            if (TeamsShareDataManager.getInstance().hasKey(ENV_NAME_KEY, 3)) {
                // Only values that map to sit, dev or uat are rewritten. Unknown text and "0"
                // already map to prod and are left as stored.
                IServerAddress.EnvCode raw = mapRaw(TeamsShareDataManager.getInstance()
                        .getString(ENV_NAME_KEY, "", 3));
                if (raw != IServerAddress.EnvCode.prod) {
                    persistEnv(IServerAddress.EnvCode.prod);
                }
            }
            return IServerAddress.EnvCode.prod;
        }
        // A missing key gives prod without writing anything.
        if (!TeamsShareDataManager.getInstance().hasKey(ENV_NAME_KEY, 3)) {
            return IServerAddress.EnvCode.prod;
        }
        String storedEnv = TeamsShareDataManager.getInstance()
                .getString(ENV_NAME_KEY, "", 3);
        IServerAddress.EnvCode env = mapRaw(storedEnv);
        // Rewrites only non-empty values that are not already canonical. For example, "2" is
        // stored back as "dev" and "xyz" as "prod"; an empty string stays empty.
        if (!TextUtils.isEmpty(storedEnv) && !TextUtils.equals(storedEnv, env.name())) {
            persistEnv(env); // one-shot rewrite: legacy int/garbage → canonical name
        }
        return env;
    }

    /**
     * The single tolerant mapping: null/"" → prod; "0"/enum-name prod → prod; "1"/sit → sit;
     * "2"/dev → dev; "3"/uat → uat; unrecognized → prod.
     */
    public static IServerAddress.EnvCode mapRaw(String raw) {
        // Matching is exact and case-sensitive, so "SIT" maps to prod.
        if (TextUtils.isEmpty(raw) || "0".equals(raw)
                || TextUtils.equals(raw, IServerAddress.EnvCode.prod.name())) {
            return IServerAddress.EnvCode.prod;
        } else if (TextUtils.equals(raw, "1")
                || TextUtils.equals(raw, IServerAddress.EnvCode.sit.name())) {
            return IServerAddress.EnvCode.sit;
        } else if (TextUtils.equals(raw, "2")
                || TextUtils.equals(raw, IServerAddress.EnvCode.dev.name())) {
            return IServerAddress.EnvCode.dev;
        } else if (TextUtils.equals(raw, "3")
                || TextUtils.equals(raw, IServerAddress.EnvCode.uat.name())) {
            return IServerAddress.EnvCode.uat;
        }
        return IServerAddress.EnvCode.prod;
    }
}
