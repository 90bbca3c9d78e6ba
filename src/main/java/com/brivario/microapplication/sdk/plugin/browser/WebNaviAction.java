package com.brivario.microapplication.sdk.plugin.browser;

import java.util.List;

/**
 * Action bar buttons a page sets through browser.base.setActionBarButton, read from the call's
 * JSON with Gson: {"rightAction": [{"actionId", "actionType", "actionText", "actionTextColor",
 * "actionIconUrl"}]}. Type 1 is an icon button, type 2 a text button; the actionId comes back to
 * the page when the button is clicked.
 */
public class WebNaviAction {

    private List<ActionConfig> rightAction;

    public List<ActionConfig> getRightAction() {
        return rightAction;
    }

    public static class ActionConfig {
        private String actionId;
        private int actionType;
        private String actionText;
        private String actionTextColor;
        private String actionIconUrl;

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

        public String getActionIconUrl() {
            return actionIconUrl;
        }
    }
}
