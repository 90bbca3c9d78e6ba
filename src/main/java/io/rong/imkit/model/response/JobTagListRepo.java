package io.rong.imkit.model.response;



import java.util.List;

/**
 * A user's job tags (/rce-app/post-label/app/getUserPostLabelData/{uid}) and how many the user may
 * hold.
 */
public class JobTagListRepo {

    private int labelNumberLimit;
    private List<LabelData> labelData;

    public int getLabelNumberLimit() {
        return labelNumberLimit;
    }

    public List<LabelData> getLabelData() {
        return labelData;
    }

    public static class LabelData {
        private long id;
        private String labelName;
        /**
         * Review state of the tag; 0 and 2 are shown as not yet approved.
         */
        private int status;

        public long getId() {
            return id;
        }

        public String getLabelName() {
            return labelName;
        }

        public int getStatus() {
            return status;
        }
    }
}
