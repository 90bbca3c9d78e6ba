package io.rong.imkit.model;

import java.util.List;

/**
 * The user's settings of one scope (usetting/{scope}), e.g. scope "multiclient" with the entries
 * "pc_lock_screen" and "mobile_notify", whose values are "true" or "false".
 */
public class DevicesManagerStatusInfo {

    private String scope;
    private List<DataBean> data;

    public String getScope() {
        return scope;
    }

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private String name;
        private String value;

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }
}
