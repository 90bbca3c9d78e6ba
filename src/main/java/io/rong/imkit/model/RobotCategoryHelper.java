/*
 * Maps a robot category code to the string resource that describes it, through a fixed chain of
 * checks over the three RobotCategory constants.
 */
package io.rong.imkit.model;

import io.rong.imkit.R;

public final class RobotCategoryHelper {

    private RobotCategoryHelper() {
    }

    public static int getDescResId(@RobotCategory int category) {
        if (category == RobotCategory.GROUP_WEBHOOK) {
            return R.string.robot_category_group_webhook;
        } else if (category == RobotCategory.APP_BOT) {
            return R.string.robot_category_app_bot;
        } else if (category == RobotCategory.QWORK_BOT) {
            return R.string.robot_category_qwork_bot;
        } else {
            // The annotation has source retention, so any int can arrive at runtime; any other
            // code, including -1, gives -1 instead of a resource id.
            return -1;
        }
    }
}
