package io.rong.imkit.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 机器人类型
 */
@Retention(RetentionPolicy.SOURCE)
public @interface RobotCategory{
    // 自定义机器人
    int GROUP_WEBHOOK = 0;
    // 应用机器人
    int APP_BOT = 1;
    // 企业自建机器人
    int QWORK_BOT = 2;
}
