package cn.rongcloud.web;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Left and right navigation buttons a page asks for through showNaviActionsConfig, read from its
 * JSON with Gson. Each button: actionId (sent back to the page when clicked), actionType (1 icon,
 * 2 text; others are skipped), actionText, actionTextColor ("" for the default colour) and
 * actionImageResId (the icon's URL).
 */
public class WebNaviActionConfig {

    @SerializedName(value = "left_action", alternate = {"leftAction"})
    private List<ActionConfig> leftAction;

    @SerializedName(value = "right_action", alternate = {"rightAction"})
    private List<ActionConfig> rightAction;

    public List<ActionConfig> getLeftAction() {
        return leftAction;
    }

    public List<ActionConfig> getRightAction() {
        return rightAction;
    }

    public static class ActionConfig {
        private String actionId;
        private int actionType;
        private String actionText;
        private String actionTextColor;
        private String actionImageResId;

        public String getActionId() {
            return actionId;
        }

        public int getActionType() {
            return actionType;
        }

        public String getActionText() {
            return actionText;
        }

        public String getActionTextColor() {
            return actionTextColor;
        }

        public String getActionImageResId() {
            return actionImageResId;
        }
    }
}
