/*
 * Wraps the staff list under data; each DataBean holds one staff member's id, name, portrait,
 * executive flag and the chain of organisation nodes from org_path, all read-only after parsing.
 */
package io.rong.imkit.model.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of /staffs?duty_name=: the staff holding a duty.
 */
public class SearchStaffByPositionRepo {

    private List<DataBean> data;

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private String id;
        private String name;
        @SerializedName("portrait_url")
        private String portraitUrl;
        /**
         * 1 for an executive.
         */
        @SerializedName("is_executive")
        private int executive;
        /**
         * Each OrgPathBean is one node with only an id and a name; the nodes keep the order the
         * reply sends, nothing here sorts them.
         */
        @SerializedName("org_path")
        private List<OrgPathBean> orgPath;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getPortraitUrl() {
            return portraitUrl;
        }

        /**
         * Returns the raw int; callers compare against 1 themselves.
         */
        public int getExecutive() {
            return executive;
        }

        public List<OrgPathBean> getOrgPath() {
            return orgPath;
        }

        public static class OrgPathBean {
            private String id;
            private String name;

            public String getId() {
                return id;
            }

            public String getName() {
                return name;
            }
        }
    }
}
