/*
 * Holds two permission rule sets read from JSON: contact rules under addressPerm and search rules
 * under searchPerm. Each set has an includes list, exposed as the white list, and an excludes
 * list, exposed as the black list. Both outer fields start as fresh instances, so their getters
 * return objects unless a setter or the data stores null.
 */
package io.rong.imkit.rcelib.config.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class SearchAndContactPermissionConfigInfo {

    @SerializedName("addressPerm")
    private ContactPerm contactPerm = new ContactPerm();

    @SerializedName("searchPerm")
    private SearchContactPerm searchContactPerm = new SearchContactPerm();

    public ContactPerm getContactPerm() {
        return contactPerm;
    }

    public void setContactPerm(ContactPerm contactPerm) {
        this.contactPerm = contactPerm;
    }

    public SearchContactPerm getSearchContactPerm() {
        return searchContactPerm;
    }

    public void setSearchContactPerm(SearchContactPerm searchContactPerm) {
        this.searchContactPerm = searchContactPerm;
    }

    public class ContactPerm {

        @SerializedName("includes")
        private List<String> whiteList;

        @SerializedName("excludes")
        private List<String> blackList;

        /**
         * Returns the stored list itself when there is one, so edits by the caller change this
         * object. When the field is null, a new empty list is returned but not kept, so adding to
         * it has no lasting effect. The black list getter below works the same way.
         */
        public List<String> getWhiteList() {
            if (whiteList != null) {
                return whiteList;
            }
            return new ArrayList<>();
        }

        public void setWhiteList(List<String> whiteList) {
            this.whiteList = whiteList;
        }

        public List<String> getBlackList() {
            if (blackList != null) {
                return blackList;
            }
            return new ArrayList<>();
        }

        public void setBlackList(List<String> blackList) {
            this.blackList = blackList;
        }
    }


    /**
     * Same shape and null handling as ContactPerm but a separate type, so a change to one does not
     * carry over to the other.
     */
    public class SearchContactPerm {

        @SerializedName("includes")
        private List<String> whiteList;

        @SerializedName("excludes")
        private List<String> blackList;

        public List<String> getWhiteList() {
            if (whiteList != null) {
                return whiteList;
            }
            return new ArrayList<>();
        }

        public void setWhiteList(List<String> whiteList) {
            this.whiteList = whiteList;
        }

        public List<String> getBlackList() {
            if (blackList != null) {
                return blackList;
            }
            return new ArrayList<>();
        }

        public void setBlackList(List<String> blackList) {
            this.blackList = blackList;
        }
    }
}
