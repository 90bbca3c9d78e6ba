package io.rong.imkit.feature.publicservice;

import io.rong.imlib.model.Conversation;
import io.rong.imlib.publicservice.model.PublicServiceProfile;

import java.util.HashMap;
import java.util.Map;

/**
 * Knows the profiles (name, portrait) of public-service and app accounts. A profile not known yet
 * is asked of the app's provider, which may answer later through
 * {@link #refreshPublicServiceProfile}.
 */
public class PublicServiceManager {

    /** Looks up an account's profile; may return null and refresh it later. */
    public interface PublicServiceProfileProvider {
        PublicServiceProfile getPublicServiceProfile(Conversation.PublicServiceType publicServiceType, String uid);
    }

    private final Map<String, PublicServiceProfile> profiles = new HashMap<>();
    private PublicServiceProfileProvider profileProvider;

    private static class Holder {
        private static final PublicServiceManager INSTANCE = new PublicServiceManager();
    }

    public static PublicServiceManager getInstance() {
        return Holder.INSTANCE;
    }

    private PublicServiceManager() {
    }

    public void setPublicServiceProfileProvider(PublicServiceProfileProvider provider) {
        this.profileProvider = provider;
    }

    /** The known profile of the account, or null while it is looked up. */
    public synchronized PublicServiceProfile getPublicServiceProfile(Conversation.PublicServiceType type, String id) {
        PublicServiceProfile profile = profiles.get(id);
        if (profile == null && profileProvider != null && id != null) {
            profile = profileProvider.getPublicServiceProfile(type, id);
            if (profile != null) {
                profiles.put(id, profile);
            }
        }
        return profile;
    }

    public synchronized void refreshPublicServiceProfile(PublicServiceProfile profile) {
        if (profile != null && profile.getTargetId() != null) {
            profiles.put(profile.getTargetId(), profile);
        }
    }
}
