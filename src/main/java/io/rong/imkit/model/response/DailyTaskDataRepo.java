package io.rong.imkit.model.response;

import io.rong.imkit.model.DailyTaskDetailsInfo;

import java.util.List;

/**
 * Reply of the daily task details: the tasks and how long a pop-up stays (minutes).
 */
public class DailyTaskDataRepo {

    private List<DailyTaskDetailsInfo> details;
    private int effectiveTime;

    public List<DailyTaskDetailsInfo> getDetails() {
        return details;
    }

    public int getEffectiveTime() {
        return effectiveTime;
    }
}
