/*
 * Keeps three in-memory LRU caches for the display cache: staff by user id, groups by group id,
 * and group members by group id and user id together. Their sizes are read from the kit's feature
 * config when the object is created, and the member cache uses the user limit. Every getter and
 * writer checks its ids for null first, so a null id returns null or changes nothing instead of
 * reaching LruCache, which rejects null keys.
 */
package io.rong.imkit.userinfo.cache;

import android.util.LruCache;

import io.rong.imkit.config.RongConfigCenter;
import io.rong.imkit.model.GroupInfo;
import io.rong.imkit.model.GroupMemberInfo;
import io.rong.imkit.model.StaffInfo;

/** The display cache's memory: the most recently used staff, groups and group members. */
class DataCacheSource {

    /**
     * The limits count entries, not bytes, since sizeOf is not overridden. A put past the limit
     * drops the least recently used entry, and a limit of 0 or less makes the LruCache constructor
     * throw.
     */
    private final LruCache<String, StaffInfo> staffCache =
            new LruCache<>(RongConfigCenter.featureConfig().getUserCacheMaxCount());
    private final LruCache<String, GroupInfo> groupCache =
            new LruCache<>(RongConfigCenter.featureConfig().getGroupCacheMaxCount());
    private final LruCache<String, GroupMemberInfo> groupMemberCache =
            new LruCache<>(RongConfigCenter.featureConfig().getUserCacheMaxCount());

    StaffInfo getStaffInfo(String userId) {
        return userId == null ? null : staffCache.get(userId);
    }

    void refreshStaffInfo(StaffInfo staffInfo) {
        if (staffInfo != null && staffInfo.getUserId() != null) {
            // A put with an id already present replaces the old entry and makes it the most
            // recently used.
            staffCache.put(staffInfo.getUserId(), staffInfo);
        }
    }

    GroupInfo getGroupInfo(String groupId) {
        return groupId == null ? null : groupCache.get(groupId);
    }

    void refreshGroupInfo(GroupInfo groupInfo) {
        if (groupInfo != null && groupInfo.getId() != null) {
            groupCache.put(groupInfo.getId(), groupInfo);
        }
    }

    void removeGroupInfoCache(String groupId) {
        if (groupId != null) {
            groupCache.remove(groupId);
        }
    }

    GroupMemberInfo getGroupMemberInfo(String groupId, String userId) {
        return groupId == null || userId == null ? null : groupMemberCache.get(memberKey(groupId, userId));
    }

    void refreshGroupMemberInfo(GroupMemberInfo memberInfo) {
        if (memberInfo != null && memberInfo.getGroupId() != null && memberInfo.getMemberId() != null) {
            groupMemberCache.put(memberKey(memberInfo.getGroupId(), memberInfo.getMemberId()), memberInfo);
        }
    }

    private static String memberKey(String groupId, String userId) {
        // The newline keeps group "a" with user "bc" apart from group "ab" with user "c", as long
        // as no id contains a newline.
        return groupId + "\n" + userId;
    }
}
