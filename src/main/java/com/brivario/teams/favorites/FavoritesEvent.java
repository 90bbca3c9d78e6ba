/*
 * Groups plain event objects for favorites changes. One carries an updated UI favorite, and the
 * add and delete events carry either a single uid or a list of uids. Each constructor stores its
 * argument as given, with no checks.
 */
package com.brivario.teams.favorites;

import java.util.List;

/**
 * 收藏夹事件类
 */
public class FavoritesEvent {
    /**
     * The only event here that exposes its payload as a public field rather than through a getter.
     */
    public static class FavoritesUpdateEvent {
        public UIFavoritesInfo uiFavoritesInfo;

        public FavoritesUpdateEvent(UIFavoritesInfo uiFavoritesInfo) {
            this.uiFavoritesInfo = uiFavoritesInfo;
        }
    }

    public static class FavoritesBatchDeleteEvent {
        /**
         * Stores the caller's list reference, so later changes to that list show through
         * getUidList.
         */
        private List<String> uidList;

        public FavoritesBatchDeleteEvent(List<String> uidList) {
            this.uidList = uidList;
        }

        public List<String> getUidList() {
            return uidList;
        }
    }

    public static class FavoritesSingleDeleteEvent {
        private String uid;

        public FavoritesSingleDeleteEvent(String uid) {
            this.uid = uid;
        }

        public String getUid() {
            return uid;
        }
    }

    public static class FavoritesBatchAddEvent {
        /**
         * Same reference rule as the batch delete event: the list passed in is the one returned.
         */
        private List<String> uidList;

        public FavoritesBatchAddEvent(List<String> uidList) {
            this.uidList = uidList;
        }

        public List<String> getUidList() {
            return uidList;
        }
    }

    public static class FavoritesSingleAddEvent {
        private String uid;

        public FavoritesSingleAddEvent(String uid) {
            this.uid = uid;
        }

        public String getUid() {
            return uid;
        }
    }
}
