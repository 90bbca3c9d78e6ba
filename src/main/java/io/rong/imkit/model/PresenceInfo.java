package io.rong.imkit.model;



import java.util.List;

/**
 * Reply of a presence subscription: the current values of the subscribed users' states.
 */
public class PresenceInfo {

    private List<DatasEntity> datas;

    public List<DatasEntity> getDatas() {
        return datas;
    }

    public static class DatasEntity {
        private int type;
        private String targetId;
        private String title;
        private String value;
        private long updateDt;

        public int getType() {
            return type;
        }

        public String getTargetId() {
            return targetId;
        }

        public String getTitle() {
            return title;
        }

        public String getValue() {
            return value;
        }

        public long getUpdateDt() {
            return updateDt;
        }
    }
}
