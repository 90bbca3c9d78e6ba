package cn.rongcloud.web;

import java.util.List;

/**
 * 网页通过 JS 下发的导航栏按钮配置（JSON），左右两侧各一组按钮。
 */
public class WebNaviActionConfig {

    private List<ActionConfig> leftAction;
    private List<ActionConfig> rightAction;

    public List<ActionConfig> getLeftAction() {
        return leftAction;
    }

    public List<ActionConfig> getRightAction() {
        return rightAction;
    }

    /**
     * 单个按钮：actionType 为 1 时显示图标（actionImageResId 为图片地址），为 2 时显示文字；
     * 点击时把 actionId 回传给网页。
     */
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
